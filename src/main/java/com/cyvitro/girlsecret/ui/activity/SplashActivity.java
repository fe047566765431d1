/*
 * Plays an animated splash and then opens MainActivity, while a login-info request runs alongside
 * and saves the returned user. Listeners chain the animation: circle, then girl, then arm, and 200
 * ms after the arm starts a handler message starts the bubbles and the slogan. The main screen
 * opens on whichever comes first, the end of the slogan or a 3500 ms fallback message posted in
 * onCreate; the handler removes the other pending jump, so the main screen opens once. onDestroy
 * drops all pending messages and releases the images.
 */
package com.cyvitro.girlsecret.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.UIUtil;

/**
 * 闪屏页
 */
public class SplashActivity extends StatisticsBaseActivity {
    /**
     * Fallback delay in milliseconds after which the main screen opens even if the animation has
     * not finished.
     */
    private final long MIN_STAY_TIME = 3500;
    private final int DURA_CIRCLE = 500;
    private final int DURA_GIRL = 500;
    private final int DURA_ARM = 1200;
    private final int DURA_BUBBLES = 2200;
    private final int DURA_SLOGAN = 1300;
    /**
     * Milliseconds after the arm starts before the bubbles and slogan begin, so they overlap the
     * arm's 1200 ms swing.
     */
    private final int DELAY_AFTER_ARM = 200;

    private final int MSG_ANIM_AFTER_ARM =  0;
    private final int MSG_JUMP_IN_MAIN = 5;

    private RelativeLayout mRootView;
    private ImageView mIVSlogan;
    private ImageView mIVCircle;
    private ImageView mIVBubbles;
    private RelativeLayout mRLGirl;
    private ImageView mIVGirl;
    private ImageView mIVArm;
    /**
     * Created during activity construction, so it runs on the main thread's looper and can touch
     * the views directly.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 runs the second animation stage; message 5 opens the main screen.
            if (msg.what == MSG_ANIM_AFTER_ARM) {
                // 气泡动画
                Animation anim4Bubbles = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -4.0f
                );
                // Moves the bubbles up by four times their own height, and fill-after keeps them
                // at the end position.
                anim4Bubbles.setDuration(DURA_BUBBLES);
                anim4Bubbles.setFillAfter(true);
                mIVBubbles.startAnimation(anim4Bubbles);
                mIVBubbles.setVisibility(View.VISIBLE);

                // 文字
                Animation anim4Slogan = new ScaleAnimation(
                        0f, 1.0f, 0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                );
                anim4Slogan.setDuration(DURA_SLOGAN);
                anim4Slogan.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The slogan's end is the usual trigger for leaving: about 2500 ms into
                        // the animation (500 circle + 500 girl + 200 delay + 1300 slogan), before
                        // the 3500 ms fallback.
                        mHandler.sendEmptyMessage(MSG_JUMP_IN_MAIN);
                    }
                });
                mIVSlogan.startAnimation(anim4Slogan);
                mIVSlogan.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_JUMP_IN_MAIN) {
                // Removes the other pending jump message, so the fallback and the slogan's end do
                // not both open the main screen.
                mHandler.removeMessages(MSG_JUMP_IN_MAIN);
                jumpToMainActivity();
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Makes sure the main screen opens even if the animation chain never finishes.
        mHandler.sendEmptyMessageDelayed(MSG_JUMP_IN_MAIN, MIN_STAY_TIME);
        // The response is not awaited; it may arrive after the jump and only saves user data.
        BaseApi.requestApi(
                ParamBuild.create()
                        .add("cmd", "UserQQ.getLoginInfo")
                        .add("sdid", UserManager.getSdid(this)),
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        Item<UserInfo> ui = ResultParser.parse(data.jsonString(), new TypeToken<Item<UserInfo>>() {}.getType());
                        // Saves only when the ext part carries a login user. The res flags are
                        // copied onto it, and the SPSSID is replaced only when the response holds
                        // a non-empty one.
                        if (ui != null && ui.ext != null && ui.ext.getLogin() != null) {
                            UserInfo info = ui.ext.getLogin();
                            if (ui.res != null) {
                                info.setSdidUsed(ui.res.isSdidUsed());
                                info.setLogin(ui.res.isLogin());
                                if (!TextUtils.isEmpty(ui.res.getSPSSID())) {
                                    info.setSPSSID(ui.res.getSPSSID());
                                }
                            }
                            UserManager.saveUserInfo(info);
                        }
                    }

                    @Override
                    protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                        super.onResponseError(request, data);
                    }

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {
                        super.onError(request, error);
                    }
                }
        );

        initView();
    }

    private void initView() {
        mRootView = (RelativeLayout) findViewById(R.id.root_splash);
        mIVSlogan = (ImageView) findViewById(R.id.iv_splash_slogan);
        mIVCircle = (ImageView) findViewById(R.id.iv_splash_circle);
        mIVBubbles = (ImageView) findViewById(R.id.iv_splash_bubbles);
        mIVGirl = (ImageView) findViewById(R.id.iv_splash_girl);
        mIVArm = (ImageView) findViewById(R.id.iv_splash_arm);
        mRLGirl = (RelativeLayout) findViewById(R.id.rl_splash_gril);
    }

    /**
     * Each stage starts in the end callback of the stage before it, so the order is fixed: circle,
     * girl, arm, then the handler-driven bubbles and slogan.
     */
    private void startAnimation() {
        /**
         * 球形动画
         */
        Animation anim4Circle = new ScaleAnimation(
                0f, 1.0f, 0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        anim4Circle.setDuration(DURA_CIRCLE);
        anim4Circle.setInterpolator(new AccelerateInterpolator());
        anim4Circle.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                /**
                 * 女生动画
                 */
                Animation anim4Girl = new ScaleAnimation(
                        0.0f, 1.0f, 0.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.6f
                );
                // The girl scales up from zero around a point 60% down its height, with a bounce
                // at the end.
                anim4Girl.setDuration(DURA_GIRL);
                anim4Girl.setInterpolator(new BounceInterpolator());
                anim4Girl.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        /**
                         * 手臂动画，挥动
                         */
                        Animation anim4Arm = new RotateAnimation(
                                -120.0f, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.9f
                        );
                        // The arm swings from -120 degrees to rest around a pivot near its
                        // lower-left corner (10% across, 90% down).
                        anim4Arm.setDuration(DURA_ARM);
                        anim4Arm.setFillAfter(true);
                        // Posted before the arm starts, so the second stage begins 200 ms into the
                        // swing rather than after it.
                        mHandler.sendEmptyMessageDelayed(MSG_ANIM_AFTER_ARM, DELAY_AFTER_ARM);
                        mIVArm.startAnimation(anim4Arm);
                    }
                });
                mRLGirl.startAnimation(anim4Girl);
                mRLGirl.setVisibility(View.VISIBLE);
            }
        });
        mIVCircle.startAnimation(anim4Circle);
        mIVCircle.setVisibility(View.VISIBLE);
    }

    private void jumpToMainActivity() {
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task instead of
        // stacking a new one on top.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromSplashActivity", true);
        bundle.putBoolean("fromImageSplashActivity", true);
        mainActivityIntent.putExtras(bundle);

        // 启动应用的入口URL Schema
        Uri uri = getIntent().getData();
        // Passes on the data URI this activity was launched with, so a link that opened the app
        // reaches the main screen.
        if (uri != null) {
            mainActivityIntent.setData(uri);
        }

        startActivity(mainActivityIntent);
        // Finished so that back from the main screen does not return to the splash.
        finish();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so coming back to this screen replays the animation.
        startAnimation();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if(mHandler != null) {
            // Drops both kinds of message, so no jump or second-stage animation runs after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        // Releases the image resources of the splash views before the activity goes away.
        UIUtil.releaseImageViewSrcResouce(mIVSlogan);
        UIUtil.releaseImageViewSrcResouce(mIVBubbles);
        UIUtil.releaseImageViewSrcResouce(mIVArm);
        UIUtil.releaseImageViewSrcResouce(mIVGirl);
        UIUtil.releaseImageViewSrcResouce(mIVCircle);
        UIUtil.releaseViewBgResouce(mRootView);
        System.gc();
        super.onDestroy();
    }
}
