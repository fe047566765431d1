package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.record.Play;
import com.cyvitro.girlsecret.record.PlayerEngine;
import com.cyvitro.girlsecret.record.PlayerEngineListener;
import com.cyvitro.girlsecret.record.RadioPlayerEngineImpl;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.StringUtil;

public class PlayAudio extends DialogFragment implements View.OnClickListener {
	private PlayerEngine mEngine;
	private ImageView mImage;
	private final int PAUSE = 1;
	private final int PALYING = 2;
	private final int STOP = 3;
	/**
	 * Starts as STOP, so the first tap on the image goes through playAudio.
	 */
	private int mCurrentStatus = STOP;
	private Play mPlay;
	public static final String AUDIO_URL = "AUDIO_URL";
	private String mAudioUrl;
	private volatile boolean mStopped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioUrl = getArguments().getString(AUDIO_URL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopAudio();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return View.inflate(getActivity(), R.layout.play_audio_item, container);
	}

	@Override
	public void onStart() {
		super.onStart();
		getDialog().getWindow().setLayout(DeviceUtil.getScreenWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mImage = (ImageView) view.findViewById(R.id.image);
		mImage.setOnClickListener(this);
		if (StringUtil.isEmpty(mAudioUrl) || mAudioUrl == null) {
			dismiss();
			return;
		} else if (mAudioUrl.startsWith("http://") || mAudioUrl.startsWith("https://")) {
			
		} else {
			dismiss();
			return;
		}
		playAudio();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		stopAudio();
	}

	/**
	 * Synchronized together with the block in playAudio's thread, so a stop either lands before
	 * that thread checks mStopped or after it has called play().
	 */
	private synchronized void stopAudio() {
		mStopped = true;
		if (mEngine != null) {
			mEngine.stop();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.image:
				// pauseAudio leaves mCurrentStatus unchanged; it becomes PAUSE only when the
				// engine calls onTrackPause.
				if (mCurrentStatus == STOP) {
					playAudio();
				}else if (mCurrentStatus == PALYING) {
					pauseAudio();
				}else if (mCurrentStatus == PAUSE) {
					playPauseAudio();
				}
				break;
		}
	}

	private void playPauseAudio() {
		if (mEngine != null) {
			mEngine.play();
		}
		mImage.setImageResource(R.drawable.voice_apply_pause);
		mCurrentStatus = PALYING;
	}

	private void playAudio() {
		if (mEngine == null) {
			mEngine = new RadioPlayerEngineImpl();
		}
		if (mPlay == null) {
			mPlay = new Play();
		}
		mPlay.setStream(Uri.parse(mAudioUrl));
		// Cleared before the thread starts, so an earlier stop does not suppress this new
		// playback.
		mStopped = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				mEngine.openPlay(mPlay);
				// The listener is attached only after openPlay returns, on the worker thread.
				mEngine.setListener(new MyPlayerEngineListener());
				synchronized (PlayAudio.this) {
					if (!mStopped) {
						mEngine.play();
					}
				}
				
			}
		}).start();
		// Set at once, while the worker thread may still be opening the stream.
		mCurrentStatus = PALYING;
	}

	private void pauseAudio() {
		if (mEngine != null) {
			mEngine.pause();
			mImage.setImageResource(R.drawable.voice_apply_play);
		}
	}

	/**
	 * Buffering, progress and stream errors are ignored; only pause and stop change the state.
	 */
	private class MyPlayerEngineListener implements PlayerEngineListener {

		@Override
		public void onTrackBuffering(int percentage) {
		}

		@Override
		public boolean onTrackStart() {
			return true;

		}

		@Override
		public void onTrackPause() {
			mCurrentStatus = PAUSE;
		}

		@Override
		public void onTrackStop() {
			mCurrentStatus = STOP;
		}

		@Override
		public void onTrackProgress(int percentage, int loudness) {
		}

		@Override
		public void onTrackStreamError() {
		}

	}

}
