/*
 * Screen for checking or setting the gesture lock pattern, driven by intent flags read in onStart.
 * Each finished gesture goes to one listener that branches on those flags. Reset mode first
 * verifies the old pattern and then switches to set mode. Set mode stores a new pattern and needs
 * it drawn again to match, and any other mode just verifies. On success it updates user
 * preferences and finishes. The back key is swallowed, and the application's passwordOn flag is
 * true between onStart and onStop.
 */
package com.selrelio.locus;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StringUtil;

/**
 * 验证/设置手势
 */
public class UsePasswordActivity extends Activity {
    private LocusPassWordView lpwv;
    private TextView tvToast;

    /**
     * Mode flags taken from the intent; repeat stays true until the first entry of a new pattern
     * has been drawn.
     */
    private boolean on, off, set, reset, repeat;

    private Toast toast;

    /**
     * Reuses one Toast, so quick messages replace its text instead of stacking.
     */
    private void showToast(CharSequence message) {
        if (null == toast) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);

        } else {
            toast.setText(message);

        }
        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.use_password);
        lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        tvToast = (TextView) findViewById(R.id.login_toast);
        lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String mPassword) {
                // An empty pattern is rejected and cleared, and the mode stays the same.
                if (StringUtil.isEmpty(mPassword)) {
                    showToast("密码太短请重新输入");
                    lpwv.clearPassword();
                    return;
                }
                if (reset) {
                    // A correct old pattern turns on set and repeat, so the next two gestures
                    // define the new pattern. A wrong one keeps reset mode.
                    if (lpwv.verifyPassword(mPassword)) {
                        set = repeat = true;
                        reset = false;
                        showToast("验证成功");
                        tvToast.setText("设置新的手势密码");
                    } else {
                        tvToast.setText("手势错误请重新输入");
                    }
                    lpwv.clearPassword();
                    return;
                }
                if (set && repeat) {
                    // The first entry is stored as the new pattern at once; the next gesture is
                    // then checked against it by the verify branch below.
                    lpwv.resetPassWord(mPassword);
                    lpwv.clearPassword();
                    tvToast.setText("重复锁屏手势");
                    repeat = false;
                } else if (lpwv.verifyPassword(mPassword)) {
                    lpwv.clearPassword();
                    if (set) {
                        showToast("设置成功");
                        // Reached only on the second, matching entry in set mode.
                        Pref.getUser().put("usePassword", true);
                    } else {
                        showToast("验证成功");
                        // When turning the lock off, a correct pattern clears usePassword; plain
                        // verification leaves it as it was.
                        if (off) {
                            Pref.getUser().put("usePassword", false);
                        }
                    }
                    // Unlock time is stored in whole seconds; for example, 12,345 ms stores 12.
                    Pref.getUser().put("unLockTime", System.currentTimeMillis() / 1000);
                    finish();
                } else {
                    tvToast.setText("手势错误请重新输入");
                    lpwv.clearPassword();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read in onStart rather than onCreate, so the mode is reset from the intent each time the
        // screen becomes visible.
        on = getIntent().getBooleanExtra("on", false);
        off = getIntent().getBooleanExtra("off", false);
        set = getIntent().getBooleanExtra("set", false);
        reset = getIntent().getBooleanExtra("reset", false);
        // In set mode the first gesture defines a new pattern instead of being checked.
        repeat = set;
        SecretApplication.getInstance().passwordOn = true;
        if (on || set) {
            tvToast.setText("设置锁屏手势");
        } else {
            tvToast.setText("输入锁屏手势");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecretApplication.getInstance().passwordOn = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so only a successful gesture closes the screen; other keys are handled
        // normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Success and failure callbacks, which this class neither implements nor calls.
     */
    interface onCompleteListener {
        /**
         * 当验证成功
         */
        public void onSuccess();

        /**
         * 当验证失败
         */
        public void onFail();
    }

}
