package com.cyvitro.girlsecret;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state shared between screens.
 */
public class Global {

    /** App values by name, e.g. "version", "mainVer", "minorVer". */
    public static Map<String, String> AppMap = new HashMap<String, String>();

    /** Values by number; 1 is today's topic subject id. */
    public static Map<Integer, String> AppIntMap = new HashMap<Integer, String>();

    /** Whether API answers may be served from the disk cache. */
    private static boolean cache = true;

    /**
     * The field is private and nothing here assigns it, so this always returns true.
     */
    public static boolean isCache() {
        return cache;
    }
}
