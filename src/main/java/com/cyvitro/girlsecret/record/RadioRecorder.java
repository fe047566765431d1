package com.cyvitro.girlsecret.record;

import android.media.MediaRecorder;

import com.cyvitro.girlsecret.SecretApplication;

import java.io.File;

/**
 * Records the microphone with MediaRecorder into an AMR file under the app's cache dir
 * ("record/"), at most 30 seconds. stop() reports the file and its length in ms to the
 * OnRecordCompleteListener.
 */
public class RadioRecorder {

    public interface OnRecordCompleteListener {
        /**
         * Recording could not start or broke off; nothing was kept.
         */
        void onError();

        /**
         * @param time the length of the recording in ms
         */
        void onComplete(File recordFile, long time);

        /**
         * MediaRecorder's info, e.g. MEDIA_RECORDER_INFO_MAX_DURATION_REACHED after 30 s (the
         * recorder has then stopped writing; call stop() to get the file).
         */
        void onInfo(int what, int extra);
    }

    /**
     * 30 s in ms; also the cap on the reported duration.
     */
    private static final int MAX_DURATION = 30 * 1000;

    private MediaRecorder mRecorder;
    private File mRecordFile;
    private long mStartTime;
    private long mDuration;
    private OnRecordCompleteListener mListener;

    public RadioRecorder() {
    }

    public void setOnRecordCompleteListener(OnRecordCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Starts a new recording; one still running is stopped (and reported) first.
     */
    public void start() {
        // The running recording is reported through onComplete before the new one starts.
        if (mRecorder != null) {
            stop();
        }
        // Under the cache dir, which the system may clear when storage runs low.
        File dir = new File(SecretApplication.getInstance().getCacheDir(), "record");
        dir.mkdirs();
        mRecordFile = new File(dir, "record_" + System.currentTimeMillis() + ".amr");
        // Reset so a failed start does not report the previous length.
        mDuration = 0;
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setMaxDuration(MAX_DURATION);
            recorder.setOutputFile(mRecordFile.getAbsolutePath());
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // After MAX_DURATION the recorder stops writing but stays set until stop() is
                    // called.
                    if (mListener != null) {
                        mListener.onInfo(what, extra);
                    }
                }
            });
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // Only the stored recorder counts; it is stored only after start succeeds, so
                    // errors before that are ignored.
                    if (mr == mRecorder) {
                        fail();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // IOException from prepare, RuntimeException when the microphone is busy or missing
            recorder.release();
            mRecorder = null;
            deleteRecordFile();
            if (mListener != null) {
                mListener.onError();
            }
            return;
        }
        // Stored only after start succeeded, so stop() and getMaxAmplitude never see a recorder
        // that is not recording.
        mRecorder = recorder;
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Ends the recording and reports it with onComplete, unless deleteRecordFile() was called
     * meanwhile.
     * Does nothing when not recording.
     */
    public void stop() {
        MediaRecorder recorder = mRecorder;
        if (recorder == null) {
            return;
        }
        // Cleared first, so a second stop() or an error callback does nothing.
        mRecorder = null;
        // Capped, e.g. stopping 31200 ms after start, when the recorder stopped itself at 30 s,
        // gives 30000.
        mDuration = Math.min(System.currentTimeMillis() - mStartTime, MAX_DURATION);
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() has no valid data
            ok = false;
        }
        recorder.release();
        if (!ok) {
            deleteRecordFile();
            if (mListener != null) {
                mListener.onError();
            }
            return;
        }
        // A file deleted during recording gives neither onComplete nor onError.
        if (mRecordFile != null && mListener != null) {
            mListener.onComplete(mRecordFile, mDuration);
        }
    }

    private void fail() {
        MediaRecorder recorder = mRecorder;
        // Cleared first, so a later stop() does nothing.
        mRecorder = null;
        if (recorder != null) {
            recorder.release();
        }
        deleteRecordFile();
        if (mListener != null) {
            mListener.onError();
        }
    }

    /**
     * Deletes the file of the current or last recording.
     */
    public void deleteRecordFile() {
        if (mRecordFile != null) {
            mRecordFile.delete();
            // Cleared, so a following stop() reports nothing.
            mRecordFile = null;
        }
    }

    /**
     * Length in ms: so far while recording, else of the last recording.
     */
    public long getDurationTime() {
        if (mRecorder != null) {
            // Not capped: after the recorder stops itself this keeps growing until stop().
            return System.currentTimeMillis() - mStartTime;
        }
        return mDuration;
    }

    /**
     * Highest amplitude (0..32767) since the last call while recording, else 0.
     */
    public int getMaxAmplitude() {
        if (mRecorder == null) {
            return 0;
        }
        try {
            // A RuntimeException from the recorder reads as silence.
            return mRecorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
