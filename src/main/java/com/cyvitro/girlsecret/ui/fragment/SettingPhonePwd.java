/*
 * Sets the password for a phone-number account after SMS verification, reusing the phone login
 * layout. onCreate reads the number and SMS code from the arguments, and initView hides the
 * unrelated views and turns the two input fields into masked password and confirmation fields. The
 * confirm button calls handleLogin, which registers through UserManager when both entries match.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ToastUtil;

/**
 * 设置密码
 * */
public class SettingPhonePwd extends BaseFragment {

	/**
	 * Argument keys. onCreate reads them from getArguments() without a null check, so the fragment
	 * must be created with an arguments bundle.
	 */
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String SMS_CODE = "SMS_CODE";

	private EditText mEtPwd; // 输入密码
	private EditText mEtRePwd; // 重新输入密码
	private TextView mTvSet; // 确定按钮
	private String mPhoneNumber; // 手机号码
	private String mSmsCode; // 短信验证码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSmsCode = getArguments().getString(SMS_CODE);
		mPhoneNumber = getArguments().getString(PHONE_NUMBER);
	}

	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_by_pone, container, false);
	}

	@Override
	public void onViewCreated( View view,  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
	}

	/**
	 * et_number and et_other of the login layout become the password and repeat fields, and the
	 * input type variation masks both entries.
	 */
	private void initView( View v) {
		setTitleName("设置密码");
		v.findViewById(R.id.tv_get_number).setVisibility(View.GONE);
		v.findViewById(R.id.tv_info).setVisibility(View.GONE);
		v.findViewById(R.id.tv_fast_number_login).setVisibility(View.GONE);
		v.findViewById(R.id.tv_domain).setVisibility(View.GONE);

		mEtPwd = (EditText) v.findViewById(R.id.et_number);
		mEtRePwd = (EditText) v.findViewById(R.id.et_other);
		mTvSet = (TextView) v.findViewById(R.id.tv_bt);
		mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEtPwd.setHint("请输入密码");
		mEtRePwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEtRePwd.setHint("再次输入密码");

		mTvSet.setText("确定");
		mTvSet.setOnClickListener(this);
	}

	@Override
	public void onClick( View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_bt:
			handleLogin();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击登录
	 * */
	private void handleLogin() {
		// Only equality is checked, so two empty fields also pass.
		String pws = mEtPwd.getText().toString();
		String rePws = mEtRePwd.getText().toString();
		if (pws.equals(rePws)) {
			// Calls loginWithServer in "register" mode with the stored number and SMS code. It
			// then marks the account as a phone login in Pref and finishes the activity once the
			// call returns.
			UserManager.loginWithServer(getActivity(), SHARE_MEDIA.SMS, "", "", mPhoneNumber, pws, mSmsCode, "register");
			Pref.get().put(Constants.Key.PHONE_LOGIN, true);
			getActivity().finish();
		} else {
			ToastUtil.shortToast(getContext(), "两次密码不一致");
		}
	}

	@Override
	public boolean isLoadingShow() {
		return false;
	}
}
