/*
 * Shows a single record button whose touches become OnRecordListener callbacks, while its look and
 * its ready, recording or listen state change only when the owner calls the changeTo methods. A
 * press in the ready state asks to start, and releasing while recording asks to stop. In the
 * listen state a quick tap asks to play back, but holding for RESTART_RECORD_DELAY asks to record
 * again. While recording, a handler loop reads the elapsed time from the RadioRecorder and
 * refreshes the label every DURATION_TIME milliseconds.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.record.RadioRecorder;

@SuppressLint("ClickableViewAccessibility")
public class ApplyFirendRadioRecordView extends LinearLayout implements View.OnTouchListener {
    /**
     * onTouch never changes mStatus itself, so after each callback the owner must call a changeTo
     * method or the button stays in its old state.
     */
    private static final int STATUS_READY = 1;
    private static final int STATUS_RECORDING = 2;
    private static final int STATUS_LISTEN = 3;
    /**
     * A press held this long in the listen state counts as a re-record request; a shorter one
     * counts as a listen tap.
     */
    private static final long RESTART_RECORD_DELAY = 900;
    private static final int MSG_RESTART_RECORD = 0x1;
    private static final int MSG_RECORDING = 0x2;

    private int mStatus = STATUS_READY;

    private ImageView mImageView;
    private TextView mTextView;
    private OnRecordListener mListener;
    /**
     * Set on press in the listen state and cleared once the restart message fires, so a release
     * after a restart does not also trigger onRecordListen.
     */
    private boolean mListenerClicked;
    private final long DURATION_TIME = 250;
    /**
     * Must be set before changeToRecording, because the first tick reads its duration.
     */
    private RadioRecorder mRadioRecorder;

    public interface OnRecordListener {
        void onRecordStart();

        void onRecordStop();

        void onRecordRestart();

        void onRecordListen();
    }

    private RadioRecordAmplitudeView.SafeHandler mHandler = new RadioRecordAmplitudeView.SafeHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESTART_RECORD) {
                mListenerClicked = false;
                if (mListener != null) {
                    mListener.onRecordRestart();
                }
            } else if (msg.what == MSG_RECORDING) {
                // The elapsed milliseconds are cut to whole seconds, so 7300 ms shows "00:07" and
                // 12000 ms shows "00:12".
                int second = (int) (mRadioRecorder.getDurationTime() / 1000);
                if (second < 10) {
                    mTextView.setText("00:0" + second);
                } else {
                    mTextView.setText("00:" + second);
                }
                // 定时刷新录音时长
                sendEmptyMessageDelayed(MSG_RECORDING, DURATION_TIME);
            }
        }
    };

    @TargetApi(11)
    public ApplyFirendRadioRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ApplyFirendRadioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ApplyFirendRadioRecordView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.voice_apply_status_bt, this);
        mImageView = (ImageView) findViewById(R.id.image);
        // The listener is this view itself, and onTouch returns true so that the release after a
        // press is delivered here.
        setOnTouchListener(this);
        mTextView = (TextView) findViewById(R.id.text);
    }

    public void setOnRecordListener(OnRecordListener l) {
        mListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // A press while recording does nothing; only the release matters in that state.
        if (action == MotionEvent.ACTION_DOWN) {
            if (mStatus == STATUS_LISTEN) {
                mListenerClicked = true;
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_RECORD, RESTART_RECORD_DELAY);
            } else if (mStatus == STATUS_READY) {
                if (mListener != null) {
                    mListener.onRecordStart();
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mStatus == STATUS_RECORDING) {
                if (mListener != null) {
                    mListener.onRecordStop();
                }
            } else if (mListenerClicked && mStatus == STATUS_LISTEN) {
                mListenerClicked = false;
                mHandler.removeMessages(MSG_RESTART_RECORD);
                if (mListener != null) {
                    mListener.onRecordListen();
                }
            }
        }
        return true;
    }

    public void changeToRecording() {
        mImageView.setImageResource(R.drawable.voice_apply_recording);
        mImageView.setBackgroundResource(R.drawable.apply_firend_bt_focus);
        // The time is an absolute uptime value that has already passed, so the first tick runs as
        // soon as the queue reaches it.
        mHandler.sendEmptyMessageAtTime(MSG_RECORDING, DURATION_TIME);
        mStatus = STATUS_RECORDING;
    }

    public void changeToReady() {
        mImageView.setBackgroundResource(R.drawable.apply_firend_bt);
        mImageView.setImageResource(R.drawable.voice_apply_start);
        mTextView.setText(R.string.ring_record_btn_record);
        mStatus = STATUS_READY;
        // Removing the pending tick ends the self-rescheduling loop in the handler.
        mHandler.removeMessages(MSG_RECORDING);
    }

    public void changeToListen() {
        mImageView.setBackgroundResource(R.drawable.apply_firend_bt);
        mImageView.setImageResource(R.drawable.voice_apply_play);
        mTextView.setText(R.string.right_apply_info);
        mStatus = STATUS_LISTEN;
        mHandler.removeMessages(MSG_RECORDING);
    }

    /**
     * Unlike changeToListen, this leaves the label text unchanged.
     */
    public void changeToListenStart() {
        mImageView.setBackgroundResource(R.drawable.apply_firend_bt);
        mImageView.setImageResource(R.drawable.voice_apply_pause);
        mStatus = STATUS_LISTEN;
        mHandler.removeMessages(MSG_RECORDING);
    }

    /**
     * Only the icon changes here; mStatus stays as it was.
     */
    public void changeToListenStop() {
        mImageView.setBackgroundResource(R.drawable.apply_firend_bt);
        mImageView.setImageResource(R.drawable.voice_apply_play);
    }

    public void setRadioRecorder(RadioRecorder mRadioRecorder) {
        this.mRadioRecorder = mRadioRecorder;
    }

}
