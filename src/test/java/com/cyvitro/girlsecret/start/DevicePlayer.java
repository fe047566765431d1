package com.cyvitro.girlsecret.start;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The device's media player for the sources the app gives it by path or URL: it reads the AMR-NB
 * voice there (a file, or a download) and plays it for as long as its frames last.
 */
@Implements(MediaPlayer.class)
public class DevicePlayer extends ShadowMediaPlayer {
    /** Bytes of an AMR-NB frame, its header included, by the frame type in the header. */
    private static final int[] FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        byte[] data;
        // A source containing "://" is downloaded; anything else is read as a file path. The whole
        // voice is held in memory.
        try (InputStream in = path.contains("://") ? new URL(path).openStream() : new FileInputStream(path)) {
            data = in.readAllBytes();
        }
        // The first six bytes must be the AMR-NB magic. Shorter data gives a shorter string and is
        // refused.
        if (!new String(data, 0, Math.min(6, data.length), "US-ASCII").equals("#!AMR\n")) {
            throw new IOException("not an AMR-NB voice: " + path);
        }
        int millis = 0;
        // Every frame adds 20 ms. The next frame starts FRAME[type] bytes later, where the type is
        // bits 3 to 6 of the frame's header byte. Example: 50 frames give 1000 ms.
        for (int i = 6; i < data.length; i += FRAME[(data[i] >> 3) & 15]) millis += 20;
        // The shadow player reports this length as the source's duration.
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(millis, 0));
        super.setDataSource(path);
    }
}
