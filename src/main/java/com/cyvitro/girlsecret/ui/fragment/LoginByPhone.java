/*
 * Phone-and-password login screen built on a shared layout: it hides two views and turns the
 * "other" field into a password field. Clicks go to fast phone login, to registration through
 * tv_ext, or to the login handler. The login handler checks the input, hands the credentials to
 * UserManager.loginWithServer under SHARE_MEDIA.SMS, and closes the activity straight away.
 * onResume also closes the activity once the phone-login preference is true.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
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

public class LoginByPhone extends BaseFragment {

    private EditText mEtPwd;
    private EditText mEtNumber;
    private TextView tvLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_by_pone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);

    }

    private void initView(View v) {
        setTitleName("手机号登陆");
        setTitleRightName("注册");
        // The shared layout's number button and info text are not used for password login, so they
        // are hidden.
        v.findViewById(R.id.tv_get_number).setVisibility(View.GONE);
        v.findViewById(R.id.tv_info).setVisibility(View.GONE);
        v.findViewById(R.id.tv_fast_number_login).setOnClickListener(this);
        mEtPwd = (EditText) v.findViewById(R.id.et_other);
        mEtNumber = (EditText) v.findViewById(R.id.et_number);
        tvLogin = (TextView) v.findViewById(R.id.tv_bt);
        // Combining TYPE_CLASS_TEXT with the password variation makes the field mask its
        // characters.
        mEtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mEtPwd.setHint("密码");
        tvLogin.setText("登陆");
        tvLogin.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // isPhoneLgoin=true时候，直接finish
        boolean isPhoneLgoin = Pref.get().getBoolean(Constants.Key.PHONE_LOGIN, false);
        // The PHONE_LOGIN preference defaults to false, so only an explicitly stored true closes
        // the screen.
        if (isPhoneLgoin){
            getActivity().finish();
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_fast_number_login:
                startFragment(FastPhoneLogin.class);
                break;
            case R.id.tv_ext:
                startFragment(PhoneRegist.class);
                break;
            case R.id.tv_bt:
                handleLogin();
                break;
        }

    }

    // 用户登陆
    private void handleLogin() {
        String pwd = mEtPwd.getText().toString();
        String phoneNumber = mEtNumber.getText().toString();
        // The number must be exactly 11 characters (length is checked, not that they are digits),
        // and neither field may be empty. For example, a 10-character entry gets the toast instead
        // of a login.
        if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11) {
            UserManager.loginWithServer(getContext(), SHARE_MEDIA.SMS, "", "", phoneNumber, pwd, "");
            // The activity finishes right after the call, without waiting for any login result.
            getActivity().finish();
        } else {
            ToastUtil.shortToast(getContext(), "请检查您的输入");
        }
    }
    @Override
    public boolean isLoadingShow() {
        return false;
    }
}
