/*
 * Phone-number registration screen built on the shared login layout. The user requests an SMS code
 * for an 11-character number, then passes the number and code on to SettingPhonePwd. A successful
 * code request starts a 60-second countdown on the code button, driven by mHandler, which
 * reschedules itself each second and restores the button at zero. onResume closes the activity
 * once the PHONE_LOGIN preference is true.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

public class PhoneRegist extends BaseFragment {
	private TextView mTvgetNum;
	private EditText mEtPhoneNumber;
	private EditText	mEtSmsCode;
	private TextView mTvRegist;
	private final int WAIT_TIME= 60;
	private boolean mCanGetNumber = false;
	private int mWaitTime ;
	/**
	 * Each tick shows mWaitTime, decrements it and posts the next tick after 1000 ms. At zero it
	 * restores the label, click listener and background, and resets mWaitTime to WAIT_TIME. From
	 * 60, the labels run 60s down to 1s and the reset comes on the 61st tick, about 60 s after the
	 * first.
	 */
	private Handler mHandler = new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					if (mWaitTime>0) {
						mTvgetNum.setText(mWaitTime +"s");
						mWaitTime--;
						mHandler.sendEmptyMessageDelayed(0,1000);
					}else {
						mTvgetNum.setText("获取验证码");
						mCanGetNumber = true;
						mWaitTime = WAIT_TIME;
						mTvgetNum.setOnClickListener(PhoneRegist.this);
						mTvgetNum.setBackgroundResource(R.drawable.voice_apply_commit_select);
						 
					}
				}
	};
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_by_pone, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
	}

	private void initView(View v) {
		setTitleName("手机号注册");
		// The layout is shared with login, so the quick-login link is hidden and the second field
		// and button are relabelled for registration.
		v.findViewById(R.id.tv_fast_number_login).setVisibility(View.GONE);
		mEtSmsCode = (EditText) v.findViewById(R.id.et_other);
		mTvgetNum = (TextView) v.findViewById(R.id.tv_get_number);
		mTvgetNum.setOnClickListener(this);
		mEtPhoneNumber = (EditText) v.findViewById(R.id.et_number);
		mTvRegist = (TextView) v.findViewById(R.id.tv_bt);
		mEtSmsCode.setInputType(InputType.TYPE_CLASS_PHONE);
		mEtSmsCode.setHint("输入验证码");
		mTvRegist.setText("注册");
		mTvRegist.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_get_number:
				
				handleGetNumber();
				break;
		
			case R.id.tv_bt:
				handleRegist();
				break;
				default:
					break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		boolean isPhoneLgoin = Pref.get().getBoolean(Constants.Key.PHONE_LOGIN, false);
		// Once a phone login is recorded in preferences, coming back to this screen closes its
		// activity.
		if (isPhoneLgoin) {
			getActivity().finish();
		}
	}

	private void handleGetNumber() {
		String number = mEtPhoneNumber.getText().toString();
		// Only the length is checked, so any non-empty 11-character input passes; otherwise a
		// toast reports a bad number and no request is sent.
		if (!TextUtils.isEmpty(number)&&number.length()==11) {
			BaseApi.requestApi(ParamBuild.create()
					.add("cmd","Secret.getSMSVerifyCode")
					.add("phone", mEtPhoneNumber.getText())
					.add("type", "register"),
					new BaseGirlListener() {
					@Override
					protected void onResponseSucceed(Request<ApiResponse> request,
							ApiResponse data) {
							//获取验证码
						mHandler.sendEmptyMessage(0);
						// The first tick was only queued by sendEmptyMessage above; these
						// assignments set mWaitTime to WAIT_TIME for it to read.
						mCanGetNumber = true;
						mWaitTime = WAIT_TIME;
						// Removing the listener blocks new code requests until the countdown
						// restores it.
						mTvgetNum.setOnClickListener(null);
						mTvgetNum.setBackgroundColor(ResUtil.getColor(R.color.text_second));
					}
					@Override
					protected void onResponseError(Request<ApiResponse> request,
							ApiResponse data) {
						super.onResponseError(request, data);
						// A failed response only shows a toast; the button keeps its listener for
						// another try.
						ToastUtil.shortToast(PhoneRegist.this.getContext(), "获取验证码失败");
					}
					@Override
					public void onError(Request<ApiResponse> request, DescribableException error) {
						super.onError(request, error);
					}
			});
			
		}else {
			ToastUtil.shortToast(getContext(), "手机号码不正确");
		}
	}

	private void handleRegist() {
		String number = mEtPhoneNumber.getText().toString();
		String smsCode = mEtSmsCode.getText().toString();
		// No server check happens here; the number and code are handed to SettingPhonePwd under
		// the keys SMS_CODE and PHONE_NUMBER.
		if (!TextUtils.isEmpty(number)&&number.length()==11 && !TextUtils.isEmpty(smsCode)) {
			Bundle bd = new Bundle();
			bd.putString("SMS_CODE",smsCode);
			bd.putString("PHONE_NUMBER",number);
			startFragment(SettingPhonePwd.class,bd);
		}else {
			ToastUtil.shortToast(getContext(), "请检查您的验证码和手机号");
		}
	}

	@Override
	public boolean isLoadingShow() {
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so the countdown stops touching views after the fragment is
		// destroyed.
		mHandler.removeMessages(0);
	}
}
