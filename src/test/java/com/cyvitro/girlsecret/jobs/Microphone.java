package com.cyvitro.girlsecret.jobs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** The device's microphone for MediaRecorder: once recording starts, AMR data is in the output file. */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    @Override
    @Implementation
    protected void start() {
        super.start();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes());
            out.write(new byte[3200]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
