/*
 * Plays one short double pulse on the system vibrator from a lazily created singleton. It uses the
 * application context, so callers need no Context of their own.
 */
package com.cyvitro.girlsecret.ccp.tools;

import android.content.Context;
import android.os.Vibrator;

import com.cyvitro.girlsecret.SecretApplication;

/**
 * Vibrates for a new chat message that arrives while no chat screen is in front.
 */
public class CCPVibrateUtil {

    /**
     * Alternating off/on durations in milliseconds: wait 0, vibrate 200, pause 100, vibrate 200.
     */
    private static final long[] NEW_MESSAGE_PATTERN = {0, 200, 100, 200};

    private static CCPVibrateUtil mInstance;

    private CCPVibrateUtil() {
    }

    public static synchronized CCPVibrateUtil getInstace() {
        if (mInstance == null) {
            mInstance = new CCPVibrateUtil();
        }
        return mInstance;
    }

    public void doVibrate() {
        Vibrator vibrator = (Vibrator) SecretApplication.getInstance()
                .getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(NEW_MESSAGE_PATTERN, -1);
        }
    }
}
