package com.cyvitro.girlsecret.record;

/**
 * Plays one Play at a time and reports to its PlayerEngineListener.
 */
public interface PlayerEngine {

    /**
     * True from play() until the track is paused, stopped, ends or fails.
     */
    boolean isPlaying();

    /**
     * The item of the last openPlay; in RadioPlayerEngineImpl it stays current after stop().
     */
    Play getPlay();

    /**
     * Makes play the current item; whatever was playing stops.
     */
    void openPlay(Play play);

    void pause();

    /**
     * Starts the current item, or resumes it after pause().
     */
    void play();

    void setListener(PlayerEngineListener playerEngineListener);

    /**
     * In RadioPlayerEngineImpl, play() after stop() prepares the same item again from the start.
     */
    void stop();
}
