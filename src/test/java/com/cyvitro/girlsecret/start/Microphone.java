package com.cyvitro.girlsecret.start;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** The device's microphone for MediaRecorder: what it records is AMR-NB silence for as long as it ran. */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    /** The file of the last recording started. */
    public static volatile String path;
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        // Taken after super.start() so the length counts from the recorder running.
        started = SystemClock.uptimeMillis();
        path = getOutputPath();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // The file is written at stop. Only whole 20 ms spans give a frame, so 55 ms gives 2
        // frames and under 20 ms only the header.
        try (FileOutputStream f = new FileOutputStream(getOutputPath())) {
            f.write("#!AMR\n".getBytes());
            // one 12.2 kbit/s frame (header 0x3C and 31 bytes) each 20 ms
            for (long t = started; t + 20 <= SystemClock.uptimeMillis(); t += 20) f.write(new byte[] {0x3C, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
