/*
 * Shows a login screen with four login buttons, each passing the host activity and this fragment
 * as the callback to the matching UserManager login method. A successful login closes the screen,
 * and a failed one shows a toast. The tip line shows the bind text with the stored nickname when
 * UserManager.isSdidUsed() is true, and the plain tip otherwise. Pressing back reports a
 * cancellation to UserManager before the press is handed on.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.utils.ToastUtil;

public class LoginFragment extends BaseFragment implements UserManager.LoginCallback {


    private Button mQQLogin;
    private Button mSinaLogin;
    private Button mWeixinLogin;
    private Button mPhoneLogin;
    private TextView mLoginTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, container, false);
        // setAlpha takes 0 to 255, so 242 leaves the background about 95% opaque (242 / 255 ≈
        // 0.949).
        view.getBackground().setAlpha(242);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleName(getString(R.string.login));

        mQQLogin = (Button) view.findViewById(R.id.btn_login_qq);
        mQQLogin.setOnClickListener(this);
        mSinaLogin = (Button) view.findViewById(R.id.btn_login_sina);
        mSinaLogin.setOnClickListener(this);
        mWeixinLogin = (Button) view.findViewById(R.id.btn_login_weixin);
        mWeixinLogin.setOnClickListener(this);
        mPhoneLogin = (Button) view.findViewById(R.id.btn_login_phone);
        mPhoneLogin.setOnClickListener(this);
        // The scan button in the shared layout is hidden, so only the four wired buttons show.
        view.findViewById(R.id.btn_login_scan).setVisibility(View.GONE);
        mLoginTip = (TextView) view.findViewById(R.id.btn_login_tip);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onViewCreated, so mLoginTip is already assigned when the tip text is
        // chosen here.
        if (UserManager.isSdidUsed()) {
            mLoginTip.setText(getString(R.string.login_tip_bind, UserManager.getNickName()));
        } else {
            mLoginTip.setText(R.string.login_tip);
        }
    }

    @Override
    public boolean interceptOnBackPressed() {
        // Leaving the screen counts as a failed login with code -2 and the canceled message.
        // Returning false hands the press back to the base back handling.
        UserManager.onLoginFailed(-2, getString(R.string.login_canceled), true);
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks on ids other than the four login buttons do nothing here.
        switch (v.getId()) {
            case R.id.btn_login_qq:
                UserManager.loginByQQ(getActivity(), this);
                break;
            case R.id.btn_login_sina:
                UserManager.loginBySina(getActivity(), this);
                break;
            case R.id.btn_login_weixin:
                UserManager.loginByWeiXin(getActivity(), this);
                break;
            case R.id.btn_login_phone:
                UserManager.LoginByPhone(getActivity(), this);
                break;
        }
    }

    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        // The screen closes once any of the four login routes succeeds.
        finish();
    }

    @Override
    public void onLoginFailed(final int errCode, final String errMsg) {
        // An empty or null message falls back to the generic login-failed text.
        ToastUtil.shortToast(getActivity(), TextUtils.isEmpty(errMsg) ? getString(R.string.login_failed) : errMsg);
    }

    @Override
    public boolean isLoadingShow() {
        return false;
    }
}
