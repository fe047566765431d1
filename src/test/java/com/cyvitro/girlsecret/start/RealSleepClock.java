package com.cyvitro.girlsecret.start;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * SystemClock as a device has it for a background thread: SystemClock.sleep blocks that thread for
 * the time asked, instead of moving the whole app's clock ahead at once (Robolectric's default,
 * which turns the Friends tab's endless bubble loop into a busy loop that races the main looper).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        // The main thread keeps Robolectric's behaviour: the app's clock jumps ahead by millis
        // without waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so the sleeping thread's loop can see it; the sleep is
            // only cut short.
            Thread.currentThread().interrupt();
        }
    }
}
