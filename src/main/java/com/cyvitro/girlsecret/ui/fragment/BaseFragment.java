/*
 * Base fragment that adds a shared title bar (back button, title, right-hand text or image), a
 * loading overlay and an error page to whatever layout a subclass inflates, and sends API
 * responses to success and error hooks. onAttach stores the host activity as a fallback context.
 * onViewCreated looks up the title views by id and may add the loading overlay. onResponse chooses
 * between onResponseSucceed and onResponseError. The class also reports page start and end to
 * statistics, opens other fragments inside a reusing activity with slide animations, and passes
 * login calls to UserManager.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.ResponseHelper;
import com.cyvitro.girlsecret.net.request.ApiListener;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.ui.reuse.FragmentAnimation;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivityHelper;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

public abstract class BaseFragment extends Fragment implements ApiListener<ApiResponse>, View.OnClickListener, FragmentAnimation {


    /**
     * Codes accepted by setRightShow: 0 hides both right-hand views, 1 shows only the text, and 2
     * shows only the image.
     */
    private final static short NavRightShowText = 1;
    final static short NavRightShowImage = 2;
    private final static short NavRightShowNone = 0;
    private ImageView mIvExt;
    private TextView mTvExt;
    private TextView mTvTitle;
    private View mTitleBack;
    private View mParent;
    private View mLoadingView;
    private View errorView;

    /**
     * Set in onAttach and never cleared. getContext falls back to it, and the login helpers pass
     * it to UserManager.
     */
    private Activity mActivity;

    /**
     * Checked once in onViewCreated. Returning true adds the loading overlay as soon as the view
     * exists, and it stays until hideLoading is called.
     */
    public abstract boolean isLoadingShow();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public Activity getMActivity() {
        return mActivity;
    }

    /**
     * Resolves a context in three steps: the attached activity, then the activity kept from
     * onAttach, then the application context. Toasts and statistics therefore still get a context
     * after the fragment is detached.
     */
    public Context getContext() {
        Context context = getActivity();
        if (context == null) {
            context = mActivity;
        }

        if (context == null) {
            context = SecretApplication.getInstance().getApplicationContext();
        }

        return context;
    }

    public void onPause() {
        super.onPause();
        // The page name must match the one sent by onResume so that start and end pair up. It is
        // the simple class name plus getTagName(), so "HomeFragment" plus "" gives "HomeFragment".
        StatisticsUtil.onPageEnd(getContext(), getClass().getSimpleName() + getTagName());
    }

    public void onResume() {
        super.onResume();
        StatisticsUtil.onPageStart(getContext(), getClass().getSimpleName() + getTagName());
    }

    /**
     * 页面统计 页面名称
     */
    public String getTagName() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root view is kept so showLoading and showError can add their overlays to it, so it
        // must be a ViewGroup whenever those are called.
        this.mParent = view;
        // Each title-bar view is optional. A missing id leaves its field null, and most later uses
        // check for that.
        mTitleBack = view.findViewById(R.id.iv_back);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvExt = (TextView) view.findViewById(R.id.tv_ext);
        if (mTvExt != null) {
            // The right-hand text and image start out hidden. They share this fragment as click
            // listener, but onClick here reacts only to the back button, so a subclass must
            // override onClick to handle them.
            mTvExt.setVisibility(View.INVISIBLE);
            mTvExt.setOnClickListener(this);
        }

        mIvExt = (ImageView) view.findViewById(R.id.iv_ext);
        if (mIvExt != null) {
            mIvExt.setVisibility(View.INVISIBLE);
            mIvExt.setOnClickListener(this);
        }

        if (mTitleBack != null) {
            mTitleBack.setOnClickListener(this);
        }

        // Runs before super.onViewCreated, and the overlay is appended after the layout's existing
        // children.
        if (isLoadingShow()) {
            showLoading();
        }

        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * 设置那一个view显示
     *
     * @param showType NavRightShowNone: 全部隐藏  NavRightShowText: 文字显示      NavRightShowImage: 图片显示 其他: 不变
     */
    public void setRightShow(int showType) {
        // Any value other than 0, 1 or 2 leaves both views unchanged. Hidden views use INVISIBLE,
        // so they keep their space in the bar.
        switch (showType) {
            case NavRightShowNone:
                if (mTvExt != null) {
                    mTvExt.setVisibility(View.INVISIBLE);
                }
                if (mIvExt != null) {
                    mIvExt.setVisibility(View.INVISIBLE);
                }
                break;
            case NavRightShowText:
                if (mTvExt != null) {
                    mTvExt.setVisibility(View.VISIBLE);
                }
                if (mIvExt != null) {
                    mIvExt.setVisibility(View.INVISIBLE);
                }
                break;
            case NavRightShowImage:
                if (mTvExt != null) {
                    mTvExt.setVisibility(View.INVISIBLE);
                }
                if (mIvExt != null) {
                    mIvExt.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置右边的图片
     *
     * @param res
     */
    public void setRightImgRes(int res) {
        // Needs the layout to contain iv_ext, because mIvExt is used here without a null check.
        // The text view's visibility is left unchanged.
        mIvExt.setImageResource(res);
        mIvExt.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(Request<ApiResponse> request, ApiResponse data) {
        // A null request cannot be checked for cancellation, so its data goes straight to
        // onResponseSucceed without the error check.
        if (request == null) {
            onResponseSucceed(request, data);
            return;
        }
        if (request.isCanceled()) {
            return;
        }
        // ResponseHelper decides from the request and the payload whether the response counts as
        // success. True goes to onResponseSucceed; false goes to onResponseError, and cancelled
        // requests reach neither.
        if (ResponseHelper.checkAndHandleError(request, data)) {
            onResponseSucceed(request, data);
        } else {
            onResponseError(request, data);
        }
    }

    @Override
    public void onError(Request<ApiResponse> request, DescribableException error) {
        // Connection failures reach neither response hook. Subclasses that must reset their UI, as
        // BaseGridFragment does, override this method.
        ResponseHelper.handleConnectError(request, error);
    }

    /**
     * 错误的响应
     *
     * @param request
     * @param data
     */
    protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
        // The user-facing message takes priority over the plain error message. If both are empty,
        // or data is null, nothing is shown.
        if (data != null && !TextUtils.isEmpty(data.getErrUserMsg())) {
            ToastUtil.shortToast(getContext(), data.getErrUserMsg());
        } else if (data != null && !TextUtils.isEmpty(data.getErrMsg())) {
            ToastUtil.shortToast(getContext(), data.getErrMsg());
        }
    }

    public void setTitleName(String name) {
        if (mTvTitle != null) {
            mTvTitle.setText(StringUtil.ellipStr(name, 8));
            mTvTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setTitleRightName(String name) {
        if (mTvExt != null) {
            mTvExt.setText(name);
            mTvExt.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses GONE, so a hidden back button gives up its space, unlike the right-hand views.
     */
    protected void setTitleBackImgVisible(boolean visible) {
        if (mTitleBack != null) {
            mTitleBack.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {

    }

    public void showLoading() {
        if (mLoadingView == null) {
            // The overlay is inflated and added once. Later calls only make it visible again, so
            // repeated calls never stack overlays.
            mLoadingView = View.inflate(getContext(), R.layout.loading_dialog, null);
            ViewGroup vg = (ViewGroup) mParent;
            vg.addView(mLoadingView);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void showError() {
        if (errorView == null) {
            // Uses the same inflate-once pattern as showLoading. The loading overlay is hidden
            // only on calls made after the error view already exists.
            errorView = View.inflate(getContext(), R.layout.error_pager, null);
            ViewGroup vg = (ViewGroup) mParent;
            vg.addView(errorView);
        } else {
            errorView.setVisibility(View.VISIBLE);
            hideLoading();
        }
    }

    public void hideError() {
        if (errorView != null)
            errorView.setVisibility(View.GONE);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;

            default:
                break;
        }
    }

    public void startFragment(Class<? extends Fragment> clzz, Bundle bundle) {
        // The target fragment is wrapped in an intent built by ReusingActivityHelper, so it opens
        // in its own activity. The slide-in transition is set immediately after starting it.
        super.startActivity(ReusingActivityHelper.builder(this).setFragment(clzz, bundle).build()
        );
        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public void startFragment(Class<? extends Fragment> clzz) {

        super.startActivity(ReusingActivityHelper.builder(this).setFragment(clzz, null).build());
        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

    }

    public void startFragmentForResult(Class<? extends Fragment> clzz, int requestCode) {
        // The result returns through this fragment's onActivityResult with requestCode, because
        // the fragment's own startActivityForResult is used.
        super.startActivityForResult(ReusingActivityHelper.builder(this).setFragment(clzz, null).build(), requestCode);

        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public void startFragmentForResult(Class<? extends Fragment> clzz, Bundle bundle, int requestCode) {
        super.startActivityForResult(ReusingActivityHelper.builder(this).setFragment(clzz, bundle).build(), requestCode);

        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void onFinish() {
        Activity activity = getActivity();
        if (activity != null) {
            // Applies the slide-out pair, which is the reverse of the push-left pair used when
            // fragments are started.
            activity.overridePendingTransition(R.anim.push_out, R.anim.push_right_out);
        }

    }

    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }

    }

    /**
     * The bundle must be non-null. A String value is parsed, so "42" gives 42 and a non-numeric
     * string throws NumberFormatException. An Integer is unboxed. A missing key or any other type
     * gives 0.
     */
    public int bundleSafeGetInt(Bundle bundle, String str) {
        if (bundle.containsKey(str)) {
            Object obj = bundle.get(str);
            if (obj instanceof String) {
                return Integer.parseInt((String) obj);
            } else if (obj instanceof Integer) {
                return ((Integer) obj).intValue();
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Mirrors bundleSafeGetInt: a String is returned as is, an Integer is converted so 42 gives
     * "42", and a missing key or any other type gives an empty string. The bundle must be
     * non-null.
     */
    public String bundleSafeGetStr(Bundle bundle, String str) {
        if (bundle.containsKey(str)) {
            Object obj = bundle.get(str);
            if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof Integer) {
                return String.valueOf(obj);
            } else {
                return "";
            }
        }
        return "";
    }


    /**
     * 是否拦截返回
     *
     * @return
     */
    public boolean interceptOnBackPressed() {
        return false;
    }

    /// user
    public boolean isLogin() {
        return UserManager.isLogin();
    }

    protected boolean checkLogin() {
        // These helpers pass the activity kept from onAttach, so they rely on the fragment having
        // been attached at least once.
        return UserManager.checkLogin(mActivity);
    }

    protected void toLogin() {
        UserManager.toLogin(mActivity);
    }

    protected void toLogin(UserManager.LoginCallback callback) {
        UserManager.toLogin(mActivity, callback);
    }

    protected void logout() {
        UserManager.logout();
    }

}
