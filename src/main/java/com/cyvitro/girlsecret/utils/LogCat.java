package com.cyvitro.girlsecret.utils;

import android.util.Log;

import com.cyvitro.girlsecret.BuildConfig;

/**
 * App logging under one tag; the parts of a message are joined in order. Debug and info lines are
 * written only in debug builds. utils.MyLog logs through here with its own tags.
 */
public class LogCat {

    private static final String TAG = "GirlSecret";

    static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * Writes one line; Log.DEBUG and below are dropped outside debug builds.
     */
    static void log(int priority, String tag, String msg, Throwable tr) {
        // VERBOSE is below DEBUG, so it is dropped in release builds as well.
        if (priority <= Log.DEBUG && !isDebug()) {
            return;
        }
        // Log.println does not take a null message, so null is logged as the text "null".
        String text = msg == null ? "null" : msg;
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, text);
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // append(Object) writes a null part as "null", e.g. join("code ", 5) gives "code 5".
            sb.append(part);
        }
        return sb.toString();
    }

    public static void d(String msg) {
        log(Log.DEBUG, TAG, msg, null);
    }

    public static void i(String... parts) {
        log(Log.INFO, TAG, join((Object[]) parts), null);
    }

    public static void w(String msg) {
        log(Log.WARN, TAG, msg, null);
    }

    public static void w(String msg, String more) {
        log(Log.WARN, TAG, join(msg, more), null);
    }

    public static void e(String msg) {
        log(Log.ERROR, TAG, msg, null);
    }

    public static void e(String msg, String more) {
        log(Log.ERROR, TAG, join(msg, more), null);
    }

    public static void e(String msg, Throwable tr) {
        log(Log.ERROR, TAG, msg, tr);
    }

    public static void e(String msg, String more, Throwable tr) {
        log(Log.ERROR, TAG, join(msg, more), tr);
    }

    public static void e(Throwable tr) {
        // The message is the throwable's toString(), followed by its stack trace.
        log(Log.ERROR, TAG, String.valueOf(tr), tr);
    }

    public static void e(String msg, int code, String sep, String more) {
        // E.g. e("http ", 404, ": ", "not found") logs "http 404: not found".
        log(Log.ERROR, TAG, join(msg, code, sep, more), null);
    }

    /**
     * Debug lines of one developer, under their own tag.
     */
    public static class L {
        public static void ldq(String msg) {
            // Written at DEBUG, so these lines appear only in debug builds.
            log(Log.DEBUG, "ldq", msg, null);
        }
    }
}
