/*
 * Logs under a tag the caller gives, through LogCat.log. That method adds a throwable's stack
 * trace to the message and drops verbose and debug lines outside debug builds. The Throwable-only
 * forms use the throwable's text as the message.
 */
package com.cyvitro.girlsecret.utils;

import android.util.Log;

/**
 * Tag-first logging used by the cache and download code; writes through {@link LogCat}.
 */
public class MyLog {

    public static boolean isLoggableD() {
        return LogCat.isDebug();
    }

    public static void logV(String tag, String msg) {
        // Log.VERBOSE ranks below Log.DEBUG, so these lines also appear only in debug builds.
        LogCat.log(Log.VERBOSE, tag, msg, null);
    }

    public static void logD(String tag, String msg) {
        LogCat.log(Log.DEBUG, tag, msg, null);
    }

    public static void logW(String tag, String msg) {
        LogCat.log(Log.WARN, tag, msg, null);
    }

    public static void logW(String tag, Throwable tr) {
        LogCat.log(Log.WARN, tag, String.valueOf(tr), tr);
    }

    public static void logW(String tag, String msg, Throwable tr) {
        LogCat.log(Log.WARN, tag, msg, tr);
    }

    public static void logE(String tag, String msg) {
        LogCat.log(Log.ERROR, tag, msg, null);
    }

    public static void logE(String tag, Throwable tr) {
        LogCat.log(Log.ERROR, tag, String.valueOf(tr), tr);
    }

    public static void logE(String tag, String msg, Throwable tr) {
        LogCat.log(Log.ERROR, tag, msg, tr);
    }
}
