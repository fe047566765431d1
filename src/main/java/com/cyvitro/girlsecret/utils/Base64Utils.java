package com.cyvitro.girlsecret.utils;

import android.util.Base64;

/**
 * Base64 for message text on the wire and in the chat database.
 */
public class Base64Utils {

    /**
     * Accepts padded text with or without line breaks.
     */
    public static byte[] decode(String s) {
        // Malformed input throws IllegalArgumentException, which EncodeUtil.decode relies on.
        return Base64.decode(s, Base64.DEFAULT);
    }

    /**
     * One line, padded, no line breaks.
     */
    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
