package com.cyvitro.girlsecret.record;

/**
 * Events of a PlayerEngine. They may come on any thread.
 */
public interface PlayerEngineListener {

    /**
     * How much of a stream is loaded, in percent.
     */
    void onTrackBuffering(int percent);

    /**
     * The track is ready; return false to keep it from starting.
     */
    boolean onTrackStart();

    /**
     * Only sent when pause() stopped a track that was playing.
     */
    void onTrackPause();

    /**
     * Stopped by stop(), by opening another item, or at the end of the track.
     */
    void onTrackStop();

    /**
     * About once a second while playing: the position in whole seconds and in percent of the
     * track.
     */
    void onTrackProgress(int seconds, int percent);

    /**
     * The item could not be opened or played.
     */
    void onTrackStreamError();
}
