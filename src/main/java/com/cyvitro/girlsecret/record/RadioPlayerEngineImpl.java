/*
 * Drives a small state machine guarded by this object's monitor. play() moves it from idle to
 * preparing, onPlayerPrepared to playing once the listener agrees, pause() and play() switch
 * between playing and paused, and release() returns it to idle from any state. Every MediaPlayer
 * callback first checks isCurrent, so late events from a player already released are ignored.
 * Listener calls are made after leaving the lock, and onTrackStop is sent only when release()
 * reports that something was active.
 */
package com.cyvitro.girlsecret.record;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * PlayerEngine on android.media.MediaPlayer. The item is prepared asynchronously on play(), so
 * play() may be called from any thread; progress is reported once a second from the main thread.
 */
public class RadioPlayerEngineImpl implements PlayerEngine {

    /**
     * isPlaying() counts STATE_PREPARING as playing too, so a second play() while the stream loads
     * does nothing.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;

    private static final long PROGRESS_INTERVAL = 1000;

    /**
     * Bound to the main looper, so mProgressTask runs on the main thread whichever thread posts
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer;
    private int mState = STATE_IDLE;
    private Play mPlay;
    private PlayerEngineListener mListener;

    /**
     * Reads the position under the lock and reports it after leaving it; it stops rescheduling
     * once the state is no longer playing.
     */
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            int seconds;
            int percent;
            synchronized (RadioPlayerEngineImpl.this) {
                if (mState != STATE_PLAYING || mMediaPlayer == null) {
                    return;
                }
                int position = mMediaPlayer.getCurrentPosition();
                int duration = mMediaPlayer.getDuration();
                // Truncates, e.g. 1999 ms gives 1 second.
                seconds = position / 1000;
                // The long multiply avoids int overflow on long tracks; e.g. 45000 ms of 180000
                // gives 4500000 / 180000 = 25. An unknown duration (0 or negative) reports 0.
                percent = duration > 0 ? (int) (position * 100L / duration) : 0;
            }
            PlayerEngineListener listener = mListener;
            if (listener != null) {
                listener.onTrackProgress(seconds, percent);
            }
            // pause() and release() remove this task, which ends the loop.
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public RadioPlayerEngineImpl() {
    }

    @Override
    public synchronized boolean isPlaying() {
        return mState == STATE_PREPARING || mState == STATE_PLAYING;
    }

    @Override
    public synchronized Play getPlay() {
        return mPlay;
    }

    @Override
    public void openPlay(Play play) {
        boolean wasActive;
        synchronized (this) {
            // A new item always starts idle; the old player is dropped even if it was only paused.
            wasActive = release();
            mPlay = play;
        }
        if (wasActive) {
            notifyStop();
        }
    }

    @Override
    public void pause() {
        synchronized (this) {
            // Pausing while still preparing is ignored; the prepare then goes on and may start
            // playback.
            if (mState != STATE_PLAYING) {
                return;
            }
            mMediaPlayer.pause();
            mState = STATE_PAUSED;
            mHandler.removeCallbacks(mProgressTask);
        }
        PlayerEngineListener listener = mListener;
        if (listener != null) {
            listener.onTrackPause();
        }
    }

    @Override
    public void play() {
        synchronized (this) {
            if (mState == STATE_PLAYING || mState == STATE_PREPARING) {
                return;
            }
            // Resume reuses the paused player and restarts progress reporting.
            if (mState == STATE_PAUSED) {
                mMediaPlayer.start();
                mState = STATE_PLAYING;
                mHandler.post(mProgressTask);
                return;
            }
            // From idle, a new player is prepared; no item, no stream or a rejected source falls
            // through to notifyError.
            if (mPlay != null && mPlay.getStream() != null && prepare(mPlay.getStream())) {
                return;
            }
        }
        notifyError();
    }

    @Override
    public void setListener(PlayerEngineListener playerEngineListener) {
        // Each reader copies mListener to a local before the null check, so the check and the call
        // use the same reference.
        mListener = playerEngineListener;
    }

    @Override
    public void stop() {
        boolean wasActive;
        synchronized (this) {
            wasActive = release();
        }
        if (wasActive) {
            notifyStop();
        }
    }

    /**
     * Starts preparing stream; false if the player would not take it.
     */
    private boolean prepare(Uri stream) {
        // A fresh player for each prepare; the callbacks capture it so isCurrent can tell it from
        // a newer one.
        final MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared(player);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                PlayerEngineListener listener = mListener;
                if (listener != null && isCurrent(player)) {
                    listener.onTrackBuffering(percent);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                boolean current;
                synchronized (RadioPlayerEngineImpl.this) {
                    // Only the current player's completion releases the engine and reports a stop.
                    current = isCurrent(player) && release();
                }
                if (current) {
                    notifyStop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                boolean current;
                synchronized (RadioPlayerEngineImpl.this) {
                    current = isCurrent(player) && release();
                }
                if (current) {
                    notifyError();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            String scheme = stream.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                player.setDataSource(stream.getPath());
            } else {
                player.setDataSource(stream.toString());
            }
            // Set before prepareAsync so that onPrepared finds this player current and preparing.
            mMediaPlayer = player;
            mState = STATE_PREPARING;
            player.prepareAsync();
            return true;
        } catch (Exception e) {
            // IOException, IllegalArgumentException, IllegalStateException, SecurityException
            player.release();
            mMediaPlayer = null;
            mState = STATE_IDLE;
            return false;
        }
    }

    private void onPlayerPrepared(MediaPlayer player) {
        synchronized (this) {
            // onTrackStart runs outside the lock, so stop() or openPlay() may release the player
            // meanwhile; the state is checked again after the call.
            if (!isCurrent(player) || mState != STATE_PREPARING) {
                return;
            }
        }
        PlayerEngineListener listener = mListener;
        // With no listener, playback starts at once.
        boolean start = listener == null || listener.onTrackStart();
        synchronized (this) {
            if (!isCurrent(player) || mState != STATE_PREPARING) {
                return;
            }
            if (start) {
                player.start();
                mState = STATE_PLAYING;
                mHandler.post(mProgressTask);
                return;
            }
            // The listener declined, so the prepared player is dropped and a stop is reported.
            release();
        }
        notifyStop();
    }

    private boolean isCurrent(MediaPlayer player) {
        return player == mMediaPlayer;
    }

    /**
     * Drops the player; true if something was preparing, playing or paused.
     */
    private boolean release() {
        mHandler.removeCallbacks(mProgressTask);
        // Taken before the state is reset to idle.
        boolean wasActive = mState != STATE_IDLE;
        if (mMediaPlayer != null) {
            // release() is allowed in every state, also while preparing
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = STATE_IDLE;
        return wasActive;
    }

    private void notifyStop() {
        PlayerEngineListener listener = mListener;
        if (listener != null) {
            listener.onTrackStop();
        }
    }

    private void notifyError() {
        PlayerEngineListener listener = mListener;
        if (listener != null) {
            listener.onTrackStreamError();
        }
    }
}
