/*
 * Builds an empty HashMap whose types are inferred from the caller.
 */
package com.cyvitro.girlsecret.utils;

import java.util.HashMap;

/**
 * Map factories.
 */
public class Maps {

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
