/*
 * Hosts one radio playback engine inside an Android service so that playback runs apart from any
 * screen. onCreate builds the engine and attaches a relaying listener to it. It then publishes the
 * engine on the application object, fetches the UI listener and subscribes to call-state changes.
 * onStart handles each start intent in one of three ways: it stops the service, re-reads the UI
 * listener from the application, or syncs the selected station and plays. Engine events reach the
 * UI only through mLocalEngineListener, and onDestroy unpublishes the engine before stopping it.
 */
package com.cyvitro.girlsecret.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.record.PlayerEngine;
import com.cyvitro.girlsecret.record.PlayerEngineListener;
import com.cyvitro.girlsecret.record.RadioPlayerEngineImpl;

/**
 * Runs the radio player engine in a service, separate from the UI.
 */

public class RadioPlayerService extends Service {
    private static final String TAG = RadioPlayerService.class.getSimpleName();
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_BIND_LISTENER = "bind_listener";
    private PlayerEngine mPlayerEngine;
    /**
     * UI-side listener, fetched from the application in onCreate and again on
     * ACTION_BIND_LISTENER; while it is null, engine events are silently dropped.
     */
    private PlayerEngineListener mRemoteEngineListener;

    /**
     * Listener given to the engine once in onCreate; only its forwarding target
     * mRemoteEngineListener is swapped on rebinding, so the engine itself never needs a new
     * listener.
     */
    private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {
        @Override
        public void onTrackBuffering(int percent) {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackBuffering(percent);
            }
        }

        @Override
        public void onTrackProgress(int currentPosition, int precent) {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackProgress(currentPosition, precent);
            }
        }

        @Override
        public void onTrackStop() {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStop();
            }
        }

        @Override
        public boolean onTrackStart() {
            // With no UI listener attached the start is allowed (true); otherwise the UI's answer
            // decides.
            if (mRemoteEngineListener == null){
                return true;
            }else{
                return mRemoteEngineListener.onTrackStart();
            }
        }

        @Override
        public void onTrackPause() {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackPause();
            }
        }

        @Override
        public void onTrackStreamError() {
            if (mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStreamError();
            }
        }
    };
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    public RadioPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mPlayerEngine = new RadioPlayerEngineImpl();
        mPlayerEngine.setListener(mLocalEngineListener);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String ifNumber) {
                // Any non-idle state, ringing or off-hook, pauses playback, and nothing here
                // resumes it when the call ends. The null check covers a callback arriving after
                // onDestroy has cleared the engine.
                if (state != TelephonyManager.CALL_STATE_IDLE && mPlayerEngine != null) {
                    mPlayerEngine.pause();
                }
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Publishes the engine so other code can reach it through the application; onDestroy sets
        // this back to null.
        SecretApplication.getInstance().setServiceRadioPlayerEngine(mPlayerEngine);
        mRemoteEngineListener = SecretApplication.getInstance().fetchRadioPlayerEngineListener();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The system can deliver a null intent, for example when it restarts the service; such a
        // start is ignored.
        if (null == intent) {
            return;
        }

        String action = intent.getAction();
        if (action.equals(ACTION_STOP)) {
            stopSelfResult(startId);
            return;
        } else if (action.equals(ACTION_BIND_LISTENER)) {
            mRemoteEngineListener = SecretApplication.getInstance().fetchRadioPlayerEngineListener();
            return;
        }

        // Every action other than stop or bind first aligns the engine with the station currently
        // held by the application; only ACTION_PLAY then starts playback.
        updatePlay();
        if (action.equals(ACTION_PLAY)) {
            mPlayerEngine.play();
        }
    }

    /**
     * Compares by reference (!=), so openPlay runs only when the application's selection is a
     * different object from what the engine holds.
     */
    private void updatePlay() {
        if (mPlayerEngine.getPlay() != SecretApplication.getInstance().fetchRadioPlay()) {
            mPlayerEngine.openPlay(SecretApplication.getInstance().fetchRadioPlay());
        }
    }

    @Override
    public void onDestroy() {
        // The engine is unpublished before it is stopped so the application stops handing out an
        // instance being torn down. Call-state events are then unsubscribed with LISTEN_NONE.
        SecretApplication.getInstance().setServiceRadioPlayerEngine(null);
        mPlayerEngine.stop();
        mPlayerEngine = null;
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }
}
