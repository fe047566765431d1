package com.cyvitro.girlsecret.utils;

import android.os.Handler;
import android.os.Message;

/**
 * A Handler on the creating thread's looper that logs an exception thrown while handling a
 * message instead of letting it end the thread.
 */
public class SafeHandler extends Handler {

    public SafeHandler() {
        super();
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (RuntimeException e) {
            LogCat.e("message " + msg.what + " failed", e);
        }
    }
}
