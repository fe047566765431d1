/*
 * Base for pages built in code. The constructor falls back to the application context when given
 * null and keeps the context as a BaseActivity when it is one. It then computes a screen size and
 * finally calls initPage, where subclasses inflate their view. Because initPage runs inside this
 * constructor, subclass field initializers and constructor bodies have not run yet when it is
 * called.
 */
package com.cyvitro.girlsecret.ui.page;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.LogCat;

public abstract class BasePage implements View.OnClickListener {

    public View view;
    public BaseActivity mBaseActivity;
    private Dialog mAlertDialog;
    public Context context;
    int mScreemWidth, mScreemHeight;
    Handler handler = new Handler();
    private View rootView;

    public BasePage(Context context, Dialog dialog) {
        this.context = context;
        if (context==null){
            context= SecretApplication.getInstance().getApplicationContext();
            this.context = context;
        }
        try {
            if (context instanceof BaseActivity) {
                mBaseActivity = (BaseActivity) context;
            }
        } catch (Exception e) {
            LogCat.d("  mBaseActivity = (BaseActivity) context;  类型转换异常");
        }

        this.mAlertDialog = dialog;
        mScreemWidth = DeviceUtil.getScreenWidth(context);
        // These device-based values stay in use only when the context is not a BaseActivity.
        mScreemHeight = DeviceUtil.getScreenHeight(context) - 46;
        if (mBaseActivity != null) {
            rootView = mBaseActivity.getWindow().findViewById(android.R.id.content);
            // Replaced with the activity's content view size, which is 0 if that view has not been
            // laid out yet.
            mScreemWidth = rootView.getWidth();
            mScreemHeight = rootView.getHeight();
        }
        // Called last, so subclasses can already use context, mBaseActivity and the sizes inside
        // initPage.
        initPage();
    }

    //初始化控件
    protected abstract void initPage();

    /**
     * Does nothing for pages created without a dialog.
     */
    void dismisAlertDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Empty default, so subclasses override only if they register this page as a listener.
     */
    @Override
    public void onClick(View v) {

    }
}
