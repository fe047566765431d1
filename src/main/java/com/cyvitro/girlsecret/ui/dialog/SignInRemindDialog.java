/*
 * Full-screen reminder that prompts the user's daily sign-in. onCreate wires the close and sign-in
 * buttons and records today's date in the user preferences. show posts a delayed message, and the
 * Handler callback then plays one bounce on the sign-in button. The sign-in button opens
 * SignInFragment with auto sign-in requested, logs a statistics event and dismisses. dismiss
 * cancels pending messages, releases the image resources and clears mContext.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.fragment.SignInFragment;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.UIUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignInRemindDialog extends Dialog implements View.OnClickListener {

	private Context mContext;

	private View mRootView;


	private ImageView mIVBg;
	private ImageView mIVDismiss;
	private ImageView mIVSignIn;

	/**
	 * The what code of the delayed message that triggers the button bounce.
	 */
	private int msgBtnAnim = 0;
	/**
	 * Built with no Looper argument, so it runs its callback on the thread that created the
	 * dialog. It consumes every message, but only msgBtnAnim starts the animation.
	 */
	private Handler mHandle = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == msgBtnAnim) {
				startBtnAnim();
			}
			return true;
		}
	});


	public SignInRemindDialog(Context context) {
		super(context, R.style.Dialog_Fullscreen);
		mContext = context;
		// A tap outside does not close it, but the back key can still cancel it because
		// setCancelable is left as it is.
		setCanceledOnTouchOutside(false);

		getWindow().setWindowAnimations(R.style.Dialog_Anim);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_signin_remind);
		mRootView = findViewById(R.id.rl_signin_remind);


		mIVBg = (ImageView) findViewById(R.id.iv_bg_signin_remind);

		mIVDismiss = (ImageView) findViewById(R.id.btn_dismiss_signin_remind);
		mIVDismiss.setOnClickListener(this);

		mIVSignIn = (ImageView) findViewById(R.id.btn_sign_signin_remind);
		mIVSignIn.setOnClickListener(this);
		// Dialog runs onCreate when it is first shown, so the date is saved on the first display,
		// not at construction.
		keepRemindState();


	}

	/**
	 * 记录当天的提示日期
	 */
	private void keepRemindState() {
		// Formats the date as an eight-digit year, month and day string in the default time zone,
		// overwriting any earlier value.
		SimpleDateFormat mDataFormat = new SimpleDateFormat("yyyyMMdd");
		String today = mDataFormat.format(new Date());
		Pref.getUser().put("LastSignData", today);
	}

	protected void startBtnAnim() {
		// A single 500ms bounce from 1.0 to 1.1 scale around the button's center. It is not kept,
		// so the button returns to its normal size.
		Animation anim4SignBtn = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim4SignBtn.setInterpolator(new BounceInterpolator());
		anim4SignBtn.setDuration(500);
		mIVSignIn.startAnimation(anim4SignBtn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_dismiss_signin_remind: {
				dismiss();
			}
			break;
			case R.id.btn_sign_signin_remind: {
				// The fragment opens only from a BaseActivity, but the statistics event and the
				// dismiss run either way.
				if (mContext != null && mContext instanceof BaseActivity) {
					Bundle signInBundle = new Bundle();
					signInBundle.putBoolean("NeedAutoSignIn", true);
					((BaseActivity) mContext).startFragment(SignInFragment.class, signInBundle);
				}
				StatisticsUtil.onEvent(getContext(), "home_sign_dialog_click");
				dismiss();
			}
			break;
		}
	}

	@Override
	public void show() {
		// The bounce is posted only when the dialog shows; dismiss removes it.
		if (mContext != null && mContext instanceof Activity
				&& !((Activity) mContext).isFinishing()) {
			super.show();
			// The bounce starts one second after the dialog appears.
			mHandle.sendEmptyMessageDelayed(msgBtnAnim, 1000);
		}
	}

	@Override
	public void dismiss() {
		if (mHandle != null) {
			// A null token removes every pending message, so no bounce runs after dismissal.
			mHandle.removeCallbacksAndMessages(null);
		}
		UIUtil.releaseImageViewSrcResouce(mIVBg);
		UIUtil.releaseImageViewSrcResouce(mIVDismiss);
		UIUtil.releaseImageViewSrcResouce(mIVSignIn);
		UIUtil.releaseViewBgResouce(mRootView);
		// With mContext cleared, a later show() on this instance does nothing.
		mContext = null;
		if (isShowing()) {
			super.dismiss();
		}
	}
}
