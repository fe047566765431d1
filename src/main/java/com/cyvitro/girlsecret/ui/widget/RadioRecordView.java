/*
 * Turns touches on a record button into listener callbacks according to a three-state status. A
 * press while ready calls onRecordStart, and a release or cancel while recording calls
 * onRecordStop. In listen state, a press held 900 ms calls onRecordRestart through a delayed
 * handler message, while a quicker release cancels that message and calls onRecordListen. Touches
 * never change the status themselves; the owner must call the changeTo methods, for example
 * changeToRecording after onRecordStart, or a stop is never reported.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.ResUtil;

/**
 * 铃音录制按钮
 */
@SuppressLint("ClickableViewAccessibility")
public class RadioRecordView extends LinearLayout implements View.OnTouchListener{

	/**
	 * 录制准备状态
	 */
	private static final int STATUS_READY = 1;
	/**
	 *  录制状态
	 */
	private static final int STATUS_RECORDING = 2;
	/**
	 * 播放状态
	 */
	private static final int STATUS_LISTEN = 3;
	
	private static final int MSG_RESTART_RECORD = 1;
	private static final long RESTART_RECORD_DELAY = 900;

	private int mStatus = STATUS_READY;

	private TextView mTextView;
	private OnRecordListener mListener;
	private ImageView mImageView;
	/**
	 * Set by a press in listen state and cleared either by the release or by the delayed restart,
	 * so a release after a restart has fired does not also call onRecordListen. E.g. press at 0
	 * ms, the restart at 900 ms clears it, and a release at 1200 ms calls nothing.
	 */
	private boolean mListenerClicked;
	
    public RadioRecordView(Context context) {
        super(context);
        init();
    }

    public RadioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RadioRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.radio_record_view, this);
        mImageView = (ImageView)findViewById(R.id.image);
        setOnTouchListener(this);
        mTextView = (TextView)findViewById(R.id.text);
        mTextView.setTextColor(ResUtil.getColor(R.color.content_text_color));
    }

    public void setOnRecordListener(OnRecordListener listener){
    	mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	int action = event.getAction();
    	if (action == MotionEvent.ACTION_DOWN) {
    		if(mStatus == STATUS_LISTEN){
    			mListenerClicked = true;
    			mHandler.sendEmptyMessageDelayed(MSG_RESTART_RECORD, RESTART_RECORD_DELAY);
    		}else if(mStatus == STATUS_READY){
    			if(mListener!=null)	mListener.onRecordStart();
    		}

    	}else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
    		if(mStatus == STATUS_RECORDING){
    			if(mListener!=null)	mListener.onRecordStop();
    		}else{
    			// A release before the 900 ms delay removes the pending restart, so only
    			// onRecordListen is called.
    			if(mListenerClicked && mStatus == STATUS_LISTEN) {
    				mListenerClicked = false;
    				mHandler.removeMessages(MSG_RESTART_RECORD);
    				if(mListener!=null)	mListener.onRecordListen();
    			}
    		}

    	} 
    	// Consuming the down event is what makes the later up and cancel events of the same
    	// gesture arrive here.
    	return true;
    }
    
    /**
     * 切换为录制状态
     */
    public void changeToRecording() {
    	mImageView.setImageResource(R.drawable.right_play_bg);
    	mTextView.setText(R.string.ring_record_btn_recording);
    	mStatus = STATUS_RECORDING;
    }

    /**
     * 切换为准备状态
     */
    public void changeToReady() {
    	mImageView.setImageResource(R.drawable.right_apply_starting);
    	mTextView.setText(R.string.ring_record_btn_record);
    	mStatus = STATUS_READY;
    }

    /**
     * 切换为试听状态
     */
    public void changeToListen(){
    	mImageView.setImageResource(R.drawable.right_apply_btn_radio_listen_stop_focused);
    	mTextView.setText(R.string.right_apply_info);
    	mStatus = STATUS_LISTEN;
    }
    
    /**
     * Changes only the image; mStatus stays as it was, unlike the changeTo methods above.
     */
    public  void changeToListenStart(){
    	mImageView.setImageResource(R.drawable.right_apply_btn_radio_listen_stop_focused);
    }
    
    public void changeToListenStop(){
    	mImageView.setImageResource(R.drawable.right_play_bg);
    }

    public interface OnRecordListener{
    	void onRecordStart();
    	void onRecordStop();
    	void onRecordListen();
    	void onRecordRestart();
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this view.
     */
    private RadioRecordAmplitudeView.SafeHandler mHandler = new RadioRecordAmplitudeView.SafeHandler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_RESTART_RECORD){
				mListenerClicked = false;
				if(mListener != null ) mListener.onRecordRestart();
			}
		}
	};

}
