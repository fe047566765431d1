/*
 * Logs in with a phone number and an SMS verification code. Tapping "get code" with an
 * 11-character number asks the server for a login code. On success the button is disabled and a
 * Handler counts down from WAIT_TIME once per second, re-enabling the button at zero. Tapping
 * login hands the phone number and code to UserManager.loginWithServer as an SMS login, sets the
 * phone-login preference and finishes the hosting activity right after that call.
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
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

public class FastPhoneLogin extends BaseFragment {

    private EditText mEtNumber;
    private EditText mEtPwd;
    private TextView tvRegist, mTvgetNum;
    /**
     * Countdown length in seconds before a new code can be requested.
     */
    private final int WAIT_TIME = 60;
    private int mWaitTime;
    private boolean mCanGetNumber = false;

    /**
     * Each message shows the remaining seconds, decrements and posts itself again after 1000 ms.
     * Starting at 60, the button shows "60s" down to "1s", and the next message restores the
     * label, resets the counter and reattaches the click listener.
     */
    private Handler mHandler=new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (mWaitTime>0) {
                mTvgetNum.setText(mWaitTime + "s");
                mWaitTime--;
                mHandler.sendEmptyMessageDelayed(0,1000);
            }else {
                mTvgetNum.setText("获取验证码");
                mCanGetNumber=true;
                mWaitTime=WAIT_TIME;
                mTvgetNum.setOnClickListener(FastPhoneLogin.this);
                mTvgetNum.setBackgroundResource(R.drawable.voice_apply_commit_select);
            }
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_by_pone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View v) {
        setTitleName("手机号快速登陆");
        v.findViewById(R.id.tv_get_number).setOnClickListener(this);
        v.findViewById(R.id.tv_info).setVisibility(View.GONE);
        v.findViewById(R.id.tv_fast_number_login).setVisibility(View.GONE);
        mTvgetNum = (TextView) v.findViewById(R.id.tv_get_number);
        mTvgetNum.setOnClickListener(this);

        // The second input field is reused for the verification code, so it is switched to numeric
        // input.
        mEtPwd = (EditText) v.findViewById(R.id.et_other);
        tvRegist = (TextView) v.findViewById(R.id.tv_bt);
        mEtNumber = (EditText) v.findViewById(R.id.et_number);
        mEtPwd.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEtPwd.setHint("输入验证码");
        tvRegist.setText("登陆");
        tvRegist.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_bt:
                handleLogin();
                break;
            case R.id.tv_get_number:
                handleGetNumber();
                break;
            default:
                break;
        }
    }

    private void handleGetNumber() {
        String number = mEtNumber.getText().toString();
        // Only length is checked: any non-empty string of exactly 11 characters is sent as the
        // phone number.
        if (!TextUtils.isEmpty(number)&&number.length()==11) {
            BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getSMSVerifyCode")
                            .add("phone", mEtNumber.getText())
                            .add("type","login")
                    , new BaseGirlListener() {
                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            // The message is posted before mWaitTime is set, but it is handled
                            // later on the main thread, so the first tick already sees 60.
                            // Removing the listener blocks repeat requests until the countdown
                            // ends.
                            mHandler.sendEmptyMessage(0);
                            mCanGetNumber = true;
                            mWaitTime=WAIT_TIME;
                            mTvgetNum.setOnClickListener(null);
                            mTvgetNum.setBackgroundColor(ResUtil.getColor(R.color.text_second));
                        }

                        @Override
                        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                            super.onResponseError(request, data);
                            ToastUtil.shortToast(getContext(), "获取验证码失败");
                        }

                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException error) {
                            super.onError(request, error);
                        }
                    });
                } else {
                    ToastUtil.shortToast(getContext(), "手机号码不正确");
                }
    }

    private void handleLogin() {
        String number = mEtPwd.getText().toString();
        String phoneNumber = mEtNumber.getText().toString();
        // Both the code and an 11-character phone number must be present; otherwise only a toast
        // is shown.
        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11) {
            UserManager.loginWithServer(getContext(), SHARE_MEDIA.SMS, "", "", phoneNumber, "", number);
            // The flag is written right after loginWithServer is called, without waiting for the
            // login outcome.
            Pref.get().put(Constants.Key.PHONE_LOGIN, true);
            getActivity().finish();
        }else {
            ToastUtil.shortToast(getContext(), "请检查您的输入");
        }
    }

    @Override
    public boolean isLoadingShow() {
        return false;
    }

}
