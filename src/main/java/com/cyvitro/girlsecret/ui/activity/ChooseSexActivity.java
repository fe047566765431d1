/*
 * First-run screen where the user picks a sex. Choosing female stores "F" and opens the main
 * screen at once; choosing male stores "M" and slides in a mobile-binding form. That form requests
 * an SMS code for an 11-digit number and runs a 60-second resend countdown, which is cancelled if
 * the request fails. A successful code check removes the stored choice and opens the main screen.
 * Text watchers enable the send and next buttons only for valid input, and back must be pressed
 * twice within two seconds to leave.
 */
package com.cyvitro.girlsecret.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.LoadingDialog;
import com.cyvitro.girlsecret.ui.widget.TextWatcherAdapter;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

public class ChooseSexActivity extends StatisticsBaseActivity {
    private EditText mMobile;
    private EditText mSmsCode;
    private TextView mChooseSexTip;
    private ImageView mImFemale;
    private ImageView mImMale;
    private TextView mBindMobileTip;
    private TextView mMaleGuarantee;
    private TextView mTitle;
    private Button mGetSmsCode;
    private Button mNext;
    private CountDownTimer mTimer;
    private LoadingDialog mLoadingDialog;
    /**
     * Times of the last two back presses, oldest first, read by onKeyDown for the double-press
     * exit.
     */
    long[] mHits = new long[2];

    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_sex);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText(R.string.choose_sex_title);
        mChooseSexTip = (TextView) findViewById(R.id.choose_sex_tip);
        // Tip texts can be overridden from preferences; an empty or missing value keeps the text
        // from the layout.
        String chooseTip = Pref.get().getString("choose_sex_tip", "");
        if (!TextUtils.isEmpty(chooseTip)) {
            mChooseSexTip.setText(chooseTip);
        }
        mImFemale = (ImageView) findViewById(R.id.choose_female);
        mImFemale.setOnClickListener(this);
        mImMale = (ImageView) findViewById(R.id.choose_male);
        mImMale.setOnClickListener(this);
        mMaleGuarantee = (TextView) findViewById(R.id.male_guarantee_text);
        String guarantee = Pref.get().getString("male_guarantee", "");
        if (!TextUtils.isEmpty(guarantee)) {
            mMaleGuarantee.setText(guarantee);
        }
        mBindMobileTip = (TextView) findViewById(R.id.bind_mobile_tip);
        String bindTip = Pref.get().getString("bind_mobile_tip", "");
        if (!TextUtils.isEmpty(bindTip)) {
            mBindMobileTip.setText(bindTip);
        }
        mMobile = (EditText) findViewById(R.id.mobile_number);
        mMobile.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                boolean getSmsCodeEnable = false;
                // Exactly 11 characters enables requesting a code; the next button also needs a
                // non-empty code.
                if (s != null && s.length() == 11) {
                    getSmsCodeEnable = true;
                }
                mGetSmsCode.setEnabled(getSmsCodeEnable);
                mNext.setEnabled(getSmsCodeEnable && !TextUtils.isEmpty(mSmsCode.getText()));
            }

        });
        mSmsCode = (EditText) findViewById(R.id.sms_code);
        mSmsCode.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the mobile watcher, so the next button reflects both fields whichever
                // one changed last.
                mNext.setEnabled(!TextUtils.isEmpty(mSmsCode.getText())
                        && !TextUtils.isEmpty(mMobile.getText()) && mMobile.getText().length() == 11);
            }
        });
        mGetSmsCode = (Button) findViewById(R.id.get_sms_code);
        mGetSmsCode.setEnabled(false);
        mGetSmsCode.setOnClickListener(this);
        mNext = (Button) findViewById(R.id.btn_next);
        mNext.setOnClickListener(this);
        mNext.setEnabled(false);
        // When UserManager reports that a male choice was already made, the screen opens directly
        // on the binding form.
        if (UserManager.isChooseMale()) {
            switchToBindMobileView();
        }

    }

    @Override
    public void onClick(View view) {
        if (view == mImFemale) {
            // 设置用户选择女生
            Pref.get().put("user_sex_choice", "F");
            startMainActivity(true);
            StatisticsUtil.onEvent(this, "choose_sex", "female");
        }else if (view == mImMale) {
            // 设置用户选择男生
            Pref.get().put("user_sex_choice", "M");
            switchToBindMobileView();
            StatisticsUtil.onEvent(this, "choose_sex", "male");
        }else if (view == mGetSmsCode) {
            // 获取验证码
            getSmsCode();
            StatisticsUtil.onEvent(this, "choose_get_sms_code");
        }else if (view == mNext) {
            // The button is normally disabled while the code is empty, but the check is repeated
            // before any request is sent.
            if (!TextUtils.isEmpty(mSmsCode.getText())) {
                checkSmsCode();
            } else {
                ToastUtil.shortToast(ChooseSexActivity.this, R.string.pls_input_sms_code);
            }
            StatisticsUtil.onEvent(this, "chatchoose_check_sms_code_time");
        }
    }

    private void getSmsCode() {
        // Any running countdown is cancelled first so two timers never write to the button at
        // once.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mGetSmsCode.setEnabled(false);
        // Runs 60 s and ticks every second. Integer division makes 45999 ms remaining show "45",
        // and onFinish re-enables the button with its original label.
        mTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mGetSmsCode.setText(getString(R.string.resend_tip, String.valueOf(millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                mGetSmsCode.setEnabled(true);
                mGetSmsCode.setText(R.string.get_sms_code);
            }

        };
        mTimer.start();
        // The countdown starts before the request is sent, so the button is already locked while
        // the request is in flight.
        ParamBuild param = ParamBuild.create().add("cmd", "Secret.getSMSVerifyCode").add("phone", mMobile.getText().toString());
        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse response) {
                ToastUtil.shortToast(ChooseSexActivity.this, R.string.sms_code_sent);
            }

            @Override
            protected void onResponseError(Request<ApiResponse> request, ApiResponse response) {
                // Both failure paths stop the countdown and restore the button at once, so the
                // user can retry without waiting out the minute.
                super.onResponseError(request, response);
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                mGetSmsCode.setEnabled(true);
                mGetSmsCode.setText(R.string.get_sms_code);
            }

            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                super.onError(request, error);
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                mGetSmsCode.setEnabled(true);
                mGetSmsCode.setText(R.string.get_sms_code);
            }

        });
    }

    private void checkSmsCode() {
        showLoadingDialog();
        // Sends the number and the code together; the loading dialog stays up until one of the
        // three callbacks dismisses it.
        ParamBuild param = ParamBuild.create().add("cmd", "Secret.checkSMSVerifyCode").add("phone", mMobile.getText().toString())
                .add("code", mSmsCode.getText().toString());

        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse response) {
                dismissLoadingDialog();
                Pref.get().remove("user_sex_choice");
                startMainActivity(false);
            }

            @Override
            protected void onResponseError(Request<ApiResponse> request, ApiResponse response) {
                dismissLoadingDialog();
                super.onResponseError(request, response);
            }

            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                dismissLoadingDialog();
                super.onError(request, error);
            }
        });
    }

    private void switchToBindMobileView() {
        // Besides swapping the choice panel for the binding panel with slide animations, this also
        // retitles the screen.
        mTitle.setText(R.string.male_guarantee_title);
        View chooseLayout = findViewById(R.id.choose_sex_layout);
        View bindLayout = findViewById(R.id.bind_mobile_layout);
        Animation leftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        Animation leftInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        chooseLayout.startAnimation(leftOutAnimation);
        bindLayout.startAnimation(leftInAnimation);
        bindLayout.setVisibility(View.VISIBLE);
        chooseLayout.setVisibility(View.GONE);
    }

    private void startMainActivity(boolean isUploadYouth){
        // Records that the first run is done before leaving. CLEAR_TOP removes activities stacked
        // above an existing main screen, and finish takes this screen off the back stack.
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        Intent it = new Intent(ChooseSexActivity.this, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("fromSplashActivity", true);
        it.putExtra("fromImageSplashActivity", true);
        startActivity(it);
        finish();
    }
    
    private void showLoadingDialog() {
        // Any earlier dialog is dismissed first, so at most one is referenced.
        dismissLoadingDialog();

        mLoadingDialog = DialogUtils.getLoadingDialog(ChooseSexActivity.this);
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            // The reference is cleared even if the dialog was already hidden, so later calls do
            // nothing.
            mLoadingDialog = null;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ToastUtil.shortToast(ChooseSexActivity.this, R.string.exit_remind);
            // Shifts the history left and records this press last. For example, presses at 1000 ms
            // and 2500 ms leave mHits[0]=1000, which is not below 2500 - 2000 = 500. The second
            // press therefore falls through to the default back handling and closes the screen.
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            // A first press, or one more than two seconds after the previous press, is consumed,
            // and only the toast is shown.
            if (mHits[0] < (SystemClock.uptimeMillis() - 2000)) { 
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so its callbacks stop touching the buttons once the screen is
        // gone, and dismisses the dialog so its window is not leaked.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        dismissLoadingDialog();
        super.onDestroy();
    }
}
