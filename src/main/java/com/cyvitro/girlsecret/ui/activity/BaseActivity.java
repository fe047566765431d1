/*
 * Shared base for the app's activities. It routes API callbacks into success and error hooks,
 * shows a pattern-lock screen after too long in the background, and reports resume and pause to
 * statistics. The lock check pairs onPause, which stores the pause time in user preferences, with
 * onResume, which compares the elapsed time against Constants.LOCK_TIME_SPACE. Splash, guide,
 * sex-choice and lock screens are exempt, matched by simple class name. Activity results go to the
 * share service's SSO handler, and fragments are launched in a reusable host activity with a slide
 * transition.
 */
package com.cyvitro.girlsecret.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.umeng.socialize.sso.UMSsoHandler;
import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.ResponseHelper;
import com.cyvitro.girlsecret.net.request.ApiListener;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.ui.lock.LockActivity;
import com.cyvitro.girlsecret.ui.lock.LockPatternUtils;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivityHelper;
import com.cyvitro.girlsecret.ui.widget.CustomShareBoard;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

/**
 * Base class of Activity
 *
 */
public abstract class BaseActivity extends FragmentActivity implements ApiListener<ApiResponse>,
        View.OnClickListener {
    /**
     * Compared with getClass().getSimpleName(), so any activity whose simple name matches one of
     * these, in any package, is treated as exempt.
     */
    private final static String SPLASH_ACTIVITY = SplashActivity.class.getSimpleName();
    private final static String GUIDE_ACTIVITY = GuideActivity.class.getSimpleName();
    private final static String CHOOSE_SEX_ACTIVITY = ChooseSexActivity.class.getSimpleName();
    private final static String LOCK_ACTIVITY = LockActivity.class.getSimpleName();

    /** 通过onResponese返回response */
    @Override
    public void onResponse(Request<ApiResponse> request, ApiResponse response) {
        // A null request skips the cancel and error checks and goes straight to the success hook,
        // so overrides of onResponseSucceed must accept a null request.
        if (request == null) {
            onResponseSucceed(request, response);
            return;
        }

        // A response to a cancelled request is dropped without calling either hook.
        if (request.isCanceled()) {
            return;
        }
        // A true result from checkAndHandleError leads to onResponseSucceed; false leads to
        // onResponseError.
        if (ResponseHelper.checkAndHandleError(request, response)) {
            onResponseSucceed(request, response);
        } else {
            onResponseError(request, response);
        }
    }

    @Override
    public void onError(Request<ApiResponse> request, DescribableException error) {

    }

    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse response) {
    }

    /** onResponse回调异常时回调 */
    protected void onResponseError(Request<ApiResponse> request, ApiResponse response) {
        // Prefers the user-facing message, then falls back to the raw error message. Nothing is
        // shown when the response is null or both messages are empty.
        if (response != null && !TextUtils.isEmpty(response.getErrUserMsg())) {
            ToastUtil.shortToast(this, response.getErrUserMsg());
        } else if (response != null && !TextUtils.isEmpty(response.getErrMsg())) {
            ToastUtil.shortToast(this, response.getErrMsg());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String currentActivity = getClass().getSimpleName();

        // 除启动页，引导页，性别选择页，手势解锁界面外，判断是否需要显示手势解锁界面
        if (!SPLASH_ACTIVITY.equals(currentActivity) && !GUIDE_ACTIVITY.equals(currentActivity)
                && !CHOOSE_SEX_ACTIVITY.equals(currentActivity)
                && !LOCK_ACTIVITY.equals(currentActivity)) {
            // Defaults to 0 when no pause has been stored, so the elapsed time becomes the whole
            // current epoch time in milliseconds.
            long lastPausedTime = Pref.getUser().getLong(Constants.Key.LAST_PAUSED_TIME, 0L);
            // Locks only when the user is logged in, a password is stored, and more than
            // LOCK_TIME_SPACE ms have passed. For example, a pause at t followed by a resume at t
            // + LOCK_TIME_SPACE + 1 opens the lock screen.
            if (isLogin()
                    && !TextUtils.isEmpty(Account.getInstance(this).getPassword())
                    && (System.currentTimeMillis() - lastPausedTime) > Constants.LOCK_TIME_SPACE) {
                LockPatternUtils.startLockActivity(this, 0);
            }
            StatisticsUtil.onUmenResume(this);
        }
    }

    @Override
    protected void onPause() {
        String currentActivity = getClass().getSimpleName();

        // 在手势解锁界面，启动页，引导页，性别选择页，不记录暂停时间
        if (!SPLASH_ACTIVITY.equals(currentActivity) && !GUIDE_ACTIVITY.equals(currentActivity)
                && !CHOOSE_SEX_ACTIVITY.equals(currentActivity)
                && !LOCK_ACTIVITY.equals(currentActivity)) {
            // Each pause of a non-exempt screen overwrites the stamp, so onResume always measures
            // from the most recent such pause.
            Pref.getUser().put(Constants.Key.LAST_PAUSED_TIME, System.currentTimeMillis());
        }

        StatisticsUtil.onUmenPause(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks up the SSO handler registered for this request code and passes the result to it,
        // so a social login that returns through onActivityResult can finish.
        UMSsoHandler ssoHandler = CustomShareBoard.getUmSocialService().getConfig()
                .getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /** 启动包含Fragment的Activity */
    public void startFragment(Class<? extends Fragment> fragmentClass, Bundle bundle) {
        // Builds an intent for the reusable host activity that carries the fragment class and its
        // arguments, then applies the slide-left transition. The three overloads differ only in
        // arguments and extra intent flags.
        super.startActivity(ReusingActivityHelper.builder(this)
                .setFragment(fragmentClass, bundle)
                .build());
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /** 启动包含Fragment的Activity */
    public void startFragment(Class<? extends Fragment> fragmentClass) {
        super.startActivity(ReusingActivityHelper.builder(this)
                .setFragment(fragmentClass, null)
                .build());
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /** 启动包含Fragment的Activity */
    public void startFragment(Class<? extends Fragment> fragmentClass, int flags) {
        super.startActivity(ReusingActivityHelper.builder(this)
                .addIntentFlags(flags)
                .setFragment(fragmentClass, null)
                .build());
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public boolean isLogin() {
        return UserManager.isLogin();
    }

    protected boolean checkLogin() {

        return UserManager.checkLogin(this);
    }

    protected void toLogin() {
        UserManager.toLogin(this);
    }

    protected void toLogin(UserManager.LoginCallback loginCallback) {
        UserManager.toLogin(this, loginCallback);
    }

    protected void logout() {
        UserManager.logout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
