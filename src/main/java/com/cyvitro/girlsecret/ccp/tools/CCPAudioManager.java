package com.cyvitro.girlsecret.ccp.tools;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes voice-message playback to the earpiece or the speaker, and puts the audio state back
 * as it was once playback ends.
 */
public class CCPAudioManager {

    private static CCPAudioManager mInstance;

    private boolean mSwitched = false;
    private int mSavedMode;
    private boolean mSavedSpeakerOn;

    private CCPAudioManager() {
    }

    public static synchronized CCPAudioManager getInstance() {
        if (mInstance == null) {
            mInstance = new CCPAudioManager();
        }
        return mInstance;
    }

    /**
     * Earpiece plays in communication mode with the speaker off; otherwise normal mode with the
     * speaker on. The state before the first switch is kept for resetSpeakerState.
     */
    public void switchSpeakerEarpiece(Context context, boolean isEarpiece) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service nothing is saved or changed.
        if (am == null) {
            return;
        }
        // Only the first switch saves the state. Switching back and forth several times still
        // restores what was set before playback.
        if (!mSwitched) {
            mSavedMode = am.getMode();
            mSavedSpeakerOn = am.isSpeakerphoneOn();
            mSwitched = true;
        }
        if (isEarpiece) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(false);
        } else {
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
        }
    }

    /**
     * Does nothing unless a switch happened since the last reset. Clearing the flag lets the next
     * switch save the state afresh.
     */
    public void resetSpeakerState(Context context) {
        if (!mSwitched) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setMode(mSavedMode);
            am.setSpeakerphoneOn(mSavedSpeakerOn);
        }
        mSwitched = false;
    }
}
