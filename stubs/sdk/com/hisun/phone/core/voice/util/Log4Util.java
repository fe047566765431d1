// Stand-in for the CCP IM/voice SDK's Log4Util: the SDK's logger, writing to android.util.Log.
package com.hisun.phone.core.voice.util;

import android.util.Log;

public final class Log4Util {

    private static final String TAG = "CCP_SDK";

    private static volatile boolean enabled = true;

    private Log4Util() {
    }

    /** Turns the SDK's logging on or off. */
    public static void init(boolean enable) {
        enabled = enable;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void v(String msg) {
        if (enabled) {
            Log.v(TAG, String.valueOf(msg));
        }
    }
}
