/*
 * Shows a recording or playback indicator: a seconds counter and an amplitude image that a
 * self-rescheduling handler refreshes every 250 ms. show() posts the first message: kind 1 while
 * recording, which reads time and peak amplitude from the attached RadioRecorder, or kind 2
 * otherwise, which picks a random level. Each handled message posts the next one of its kind, and
 * hide() removes both kinds to stop the loop. setRadioRecorder must be called before show(true),
 * because a kind 1 message reads the recorder without a null check.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.record.RadioRecorder;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.RandomUtil;

public class RadioRecordAmplitudeView extends FrameLayout{

	private final long DURATION_TIME = 250;
	private RadioRecorder mRadioRecorder;
	private ImageView mImageView;
	private TextView mTimeTextView;
	private SafeHandler mHandler = new SafeHandler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1 ){
				// The recorder's duration divided by 1000 truncates, so 4900 gives 4; single
				// digits get a leading zero, e.g. 7 shows 00:07 and 42 shows 00:42.
				int time = (int)(mRadioRecorder.getDurationTime()/1000);
				if(time < 10)mTimeTextView.setText("00:0" + time);
				else mTimeTextView.setText("00:"+time); 
				this.sendEmptyMessageDelayed(1, DURATION_TIME);
				// The peak amplitude is divided by 600 before the level mapping, e.g. 6000 becomes
				// 10, which maps to radio_power_3.
				mImageView.setImageResource(getAmplitudeImageResource(mRadioRecorder.getMaxAmplitude()/600));
			}else{
				// A kind 2 message reads no recorder; a random value drives the image and the next
				// kind 2 message is posted.
				mImageView.setImageResource(getAmplitudeImageResource(RandomUtil.randomPositiveInt(10)));
				this.sendEmptyMessageDelayed(2, DURATION_TIME);
			}
		}

	};

	public RadioRecordAmplitudeView(Context context) {
		super(context);
		init();
	}

	public RadioRecordAmplitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadioRecordAmplitudeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.radio_record_amplitude_view, this);
		mImageView = (ImageView)findViewById(R.id.image);
		mTimeTextView = (TextView) findViewById(R.id.time_txt);
	}

	public void show(boolean isRecord){
		this.setVisibility(View.VISIBLE);
		mTimeTextView.setText("00:00");
		if(isRecord){
			((TextView)findViewById(R.id.state_txt)).setText("录音中...");
			mHandler.sendEmptyMessageDelayed(1, DURATION_TIME);
		}else{
			((TextView)findViewById(R.id.state_txt)).setText("播放中...");
			mHandler.sendEmptyMessageDelayed(2, DURATION_TIME);
		}
	}

	public void setTimeText(int time){
		if(time < 10)mTimeTextView.setText("00:0" + time);
		else mTimeTextView.setText("00:"+time); 
	}

	public void setRadioRecorder(RadioRecorder rr){
		mRadioRecorder = rr;
	}

	public void hide(){
		this.setVisibility(View.GONE);
		// Removing both kinds is what ends the loops, since each handled message posts its
		// successor.
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
	}

	/**
	 * Values above 1 become 20 times log10 of the value, while 0 or 1 pass through unchanged; that
	 * result divided by 4 picks one of four images. E.g. 3 gives 9, bucket 2, radio_power_2; 100
	 * gives 40, bucket 10, radio_power_4.
	 */
	private int getAmplitudeImageResource(int ma){
		int db = ma;
		if(ma > 1){
			db = (int)(20*Math.log10(ma));
		}
		int res;
		switch (db/4) {
		case 0:
		case 1:
			res = R.drawable.radio_power_1;
			break;
		case 2:
		case 3:
			res = R.drawable.radio_power_2;
			break;
		case 4:
		case 5:
			res = R.drawable.radio_power_3;
			break;
		default:
			res = R.drawable.radio_power_4;
			break;
		}	
		return res;
	}
	static class SafeHandler extends Handler{

        /**
         * Shared by every SafeHandler; when true, exceptions thrown while handling are not caught
         * and propagate.
         */
        private static boolean sDebugMode = false;

        /**
         * Cleared by destroy(); afterwards sends return false and queued messages are skipped
         * without handling.
         */
        private boolean isAlive = true;

        public static void setDebugMode(boolean isDebug){
            sDebugMode = isDebug;
        }

        public SafeHandler() {
        }

        public SafeHandler(Callback callback) {
            super(callback);
        }

        public SafeHandler(Looper looper) {
            super(looper);
        }

        public SafeHandler(Looper looper, Callback callback) {
            super(looper, callback);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (!isAlive){
                return false;
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (isAlive){
                if (sDebugMode){
                    super.dispatchMessage(msg);
                }else{
                    try {
                        super.dispatchMessage(msg);
                    } catch (Exception e) {
                        LogCat.e(e.getMessage(), e);
                    }
                }

                clearMessage(msg);
            }
        }

        public void clearMessage(Message msg){
            msg.what = 0;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = null;
            msg.replyTo = null;
            msg.setTarget(null);
        }

        public void destroy(){
            isAlive = false;
        }

    }

}
