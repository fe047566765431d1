package com.cyvitro.girlsecret.record;

import android.net.Uri;

/**
 * An audio item for a PlayerEngine: a local file (file://) or a stream URL (http/https).
 */
public class Play {

    /**
     * Null until setStream; RadioPlayerEngineImpl.play() then reports a stream error.
     */
    private Uri mStream;

    public Play() {
    }

    public Uri getStream() {
        return mStream;
    }

    public void setStream(Uri stream) {
        mStream = stream;
    }
}
