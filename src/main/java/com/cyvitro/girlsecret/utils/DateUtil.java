package com.cyvitro.girlsecret.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting in local time.
 */
public class DateUtil {

    public static String format(Date date, String pattern) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. A bad
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * millis are milliseconds since the epoch.
     */
    public static String format(long millis, String pattern) {
        return format(new Date(millis), pattern);
    }
}
