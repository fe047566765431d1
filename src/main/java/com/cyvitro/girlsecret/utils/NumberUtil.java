package com.cyvitro.girlsecret.utils;

/**
 * Number parsing.
 */
public class NumberUtil {

    /**
     * s as a long, or def when it is null or not a number.
     */
    public static long toLong(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
