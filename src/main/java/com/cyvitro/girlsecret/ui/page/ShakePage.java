/*
 * Runs a shake screen inside a dialog: an animation, a sound and a vibration play while a
 * random-friend or similarity-list request runs. The first result is passed to
 * PageUtils.similarDiaLog. The request and the animation race each other. AipEnd and animIsEnd
 * record which finished first, and whichever ends second either opens the result dialog or, when
 * the result is empty or an error occurred, shows a network-error toast via endDialog. One
 * instance is kept statically, made by getInstance and cleared by initmmShakePage. recycle resets
 * per-show state when the dialog closes.
 */
package com.cyvitro.girlsecret.ui.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.model.UserDetail;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.fragment.Friend;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShakePage extends BasePage {

    /**
     * Static singleton and activity; getInstance and setActivity replace the activity, which
     * startSimilarDiaLog hands to the result dialog.
     */
    private static ShakePage mShakePage = null;
    private static Activity mActivity = null;

    /**
     * 是否允许点击摇一摇
     */
    private boolean mIsHaveShakeListener = true;
    private String mUserId;
    private LinearLayout llMian, llMianImage, llDescribleBg;
    private ImageView mShakeImage;

    private boolean mIsRandom = true;

    private Animation shakeAnim;
    private Vibrator mVibrator;

    private ProgressBar mProgressBar;
    /**
     * Set when the animation ends before the request has finished, telling the response handler to
     * finish the flow.
     */
    private boolean animIsEnd = false;
    /**
     * Set when the response (or failure) arrives before the animation ends, telling onAnimationEnd
     * to finish the flow.
     */
    private boolean AipEnd = false;
    /**
     * Cleared when a shake starts and set again when the animation ends, so taps during a running
     * shake are ignored.
     */
    private boolean mIsOnly = true;
    private List<UserDetail> mUserDetailList;

    private SoundPool sp;// 声明一个SoundPool
    private HashMap<Integer, Integer> spMap;// 定义一个HashMap，用于存放音频流的ＩＤ

    private float audioMaxVolumn;// 音频最大音量
    private float volumnCurrent;// 当前音量
    private float volumnRatio;// 音量的相对比例

    private SoundPool soundPool;

    /**
     * findView must run before addOnclick and init because both use the views it looks up;
     * getInstance passes a null user id, so the init call here returns without changes.
     */
    private ShakePage(Activity activity, Dialog mAlertDialog, String p_mUserID,
                      boolean IsHaveShakeListener, boolean IsRandom) {
        super(activity, mAlertDialog);
        mActivity = activity;
        shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shake);// 摇一摇晃动的动画
        mVibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        findView();
        addOnclick();
        InitSound();
        init(p_mUserID, IsRandom, IsHaveShakeListener);
    }

    public static void initmmShakePage() {
        mShakePage = null;
    }

    /**
     * Double-checked creation of the singleton; the activity is updated on every call, even when
     * the instance already exists.
     */
    public static ShakePage getInstance(Activity activity, Dialog mAlertDialog) {
        mActivity = activity;
        if (mShakePage == null) {
            synchronized (ShakePage.class) {
                if (mShakePage == null) {
                    mShakePage = new ShakePage(mActivity, mAlertDialog, null,
                            false, false);
                }
            }
        }
        return mShakePage;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Restores the defaults, hides the progress bar, clears the race flags and the result list,
     * and removes the background and image resources while hidden; initBackGround sets them again
     * on the next init.
     */
    public void recycle() {
        mIsHaveShakeListener = true;
        mIsRandom = true;

        mProgressBar.setVisibility(View.GONE);

        AipEnd = false;
        animIsEnd = false;
        mUserDetailList = null;
        llDescribleBg.setBackgroundResource(0);
        mShakeImage.setImageResource(0);
        System.gc();
    }

    /**
     * 设置背景图片
     */
    public void initBackGround() {
        llDescribleBg.setBackgroundResource(R.drawable.shake_textview_bg);
        mShakeImage.setImageResource(R.drawable.shake);
    }

    /**
     * 初始化控件
     */
    private void findView() {
        mShakeImage = (ImageView) view.findViewById(R.id.ib_shake);

        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_shake_progressbar);
        llMian = (LinearLayout) view.findViewById(R.id.ll_shake_main);
        llMianImage = (LinearLayout) view.findViewById(R.id.ll_shake_image);
        llDescribleBg = (LinearLayout) view.findViewById(R.id.ll_describle);
        // Sizes the root layout to the full screen, so taps outside the image land on llMian and
        // can close the dialog.
        LinearLayout.LayoutParams paramsLlmain = new LinearLayout.LayoutParams(DeviceUtil
                .getScreenWidth(SecretApplication.getInstance()
                        .getApplicationContext()), DeviceUtil
                .getScreenHeight(SecretApplication.getInstance()
                        .getApplicationContext()));
        llMian.setLayoutParams(paramsLlmain);

    }

    /**
     * 初始化
     *
     * @param p_mUserID
     */
    public void init(String p_mUserID, boolean IsHaveShakeListener,
                     boolean IsRandom) {
        // A null user id leaves the page unchanged. In tap mode it marks the pref flag and waits
        // for a tap on the image; otherwise the shake starts at once.
        if (p_mUserID != null) {
            mUserId = p_mUserID;
            mIsRandom = IsRandom;
            mIsHaveShakeListener = IsHaveShakeListener;
            initBackGround();

            if (IsHaveShakeListener) {
                Pref.getUserFriend().put(
                        "IsMiYuanShakeListener",
                        true);
            } else {
                startAnimAndVibratoAndGetData();
            }
        }
    }

    /**
     * 添加点击事件
     */
    private void addOnclick() {
        // Taps outside the image close the dialog only in tap mode; in auto-start mode they are
        // ignored.
        llMian.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mIsHaveShakeListener) {
                    dismisAlertDialog();
                }
            }
        });
        llMianImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mIsHaveShakeListener) {
                    // Friend.endmShakeListener is called before the shake starts; the various
                    // failure paths later call Friend.startmShakeListener.
                    Friend.endmShakeListener();
                    startAnimAndVibratoAndGetData();
                }
            }
        });

    }

    /**
     * 加载音频对象
     */
    public void InitSound() {
        // Key 1 holds the shake sound and key 2 the confirm sound; playSound looks ids up by these
        // keys.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);// 创建一个SoundPool对象，该对象可容纳5个音频流
        spMap = new HashMap<Integer, Integer>();
        spMap.put(1, sp.load(context, R.raw.yaoyiyao, 1));// 通过load将音频资源加载到SoundPool中
        spMap.put(2, sp.load(context, R.raw.affirm, 1));

        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);// 实例化AudioManager对象
        audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的最大音量值
        volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的音量值
        // The ratio is taken once, at construction; for example, a current volume of 6 out of a
        // maximum of 15 gives 0.4 for both channels, and later volume changes are not picked up.
        volumnRatio = volumnCurrent / audioMaxVolumn;// 要注意一下，这里，我们获得的是音量比！！！

    }

    /**
     * 释放音频对象
     */
    public void releaseSound() {
        if (sp != null) {
            sp.release();
        }
    }

    /**
     * 播放音频
     *
     * @param mediaId
     * @param loop
     */
    public void playSound(int mediaId, int loop) {
        // mediaId must be 1 or 2; any other key yields null from the map, and unboxing it throws
        // NullPointerException. A loop of 0 plays once at normal rate.
        sp.play(spMap.get(mediaId), volumnRatio, volumnRatio, 1, loop, 1);// 播放音频
    }

    @Override
    protected void initPage() {
        // Inflated only once, so repeated calls keep the same view.
        if (view == null) {
            view = View.inflate(context, R.layout.shake_fragment, null);// 实例化写摇一摇的View
        }
    }

    /**
     * 开始动画
     */
    public void startAnimAndVibratoAndGetData() {
        // Starts the request, the animation and the vibration together; the race flags decide
        // which one's end completes the flow.
        if (mIsOnly) {
            mIsOnly = false;
            getDataFromNet(mUserId);
            startShakeAnim(mShakeImage);
            startVibrato();
        }
    }

    /**
     * 获取网络数据
     *
     * @param p_userId
     */
    public void getDataFromNet(String p_userId) {

        ParamBuild param;
        // mIsRandom selects Friend.getRandom; otherwise Friend.getSimilarityList is requested for
        // the same owner.
        if (mIsRandom) {
            param = ParamBuild.create().add("cmd", "Friend.getRandom")
                    .add("ownerUserId", p_userId);
        } else {
            param = ParamBuild.create()
                    .add("cmd", "Friend.getSimilarityList")
                    .add("ownerUserId", p_userId);
        }

        BaseApi.requestApi(param, new BaseGirlListener() {

            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                mUserDetailList = UserDetail.parseList(data);

                // A null or empty list counts as finished with no result; if the animation already
                // ended, the error path runs now.
                if (mUserDetailList == null
                        || mUserDetailList.size() == 0) {
                    AipEnd = true;
                    if (animIsEnd) {
                        endDialog(true);
                    }
                    return;
                }

                // The requested image size is a string of the form N*N, where N is
                // PosterUtil.widthPercentageCeil(context, 164) cast to int.
                int ImageSize = (int) PosterUtil.widthPercentageCeil(context, 164);
                UserDetail.getBitmap(mUserDetailList, 0, context, ImageSize
                        + "*" + ImageSize, new UserDetail.OnGetBitmapListener() {
                    @Override
                    public void onGetBitmapSucceed() {
                        // If the animation already ended, the result dialog is posted to handler
                        // now; otherwise AipEnd lets onAnimationEnd open it.
                        if (animIsEnd) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startSimilarDiaLog();
                                }
                            });
                        } else {
                            AipEnd = true;
                        }
                    }

                    @Override
                    public void onGetBitmapError() {
                        if (animIsEnd) {
                            endDialog(true);
                        } else {
                            AipEnd = true;
                        }
                    }
                });
            }

            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                // A failure follows the same race rule as an empty result.
                super.onError(request, error);
                if (animIsEnd) {
                    endDialog(true);
                } else {
                    AipEnd = true;
                }
            }

        });
    }

    /**
     * 请求失败时提示网络错误并关闭弹窗
     *
     * @param isStartShakeListener
     */
    protected void endDialog(boolean isStartShakeListener) {
        // The isStartShakeListener argument is not read; the shake listener is restarted, a
        // bad_net toast runs on the UI thread when mBaseActivity exists, and the dialog is
        // dismissed.
        Friend.startmShakeListener();
        if (!(mBaseActivity == null)) {
            mBaseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.shortToast(mBaseActivity, ResUtil
                            .getString(R.string.bad_net));
                }
            });
        }
        dismisAlertDialog();
    }

    /**
     * 摇一摇晃动的动画
     *
     * @param view
     */
    protected void startShakeAnim(View view) {
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                // The confirm sound plays when the animation ends; mIsOnly then allows a new
                // shake.
                playSound(2, 0);

                mIsOnly = true;
                // If the response is already in, the flow ends here with the result dialog or an
                // error. Otherwise the progress bar is shown while the request finishes, and
                // animIsEnd lets the response handler end the flow.
                if (AipEnd) {
                    if (mUserDetailList == null
                            || mUserDetailList.size() == 0) {
                        endDialog(true);
                        return;
                    }
                    startSimilarDiaLog();
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    animIsEnd = true;
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                // The shake sound is posted 10 ms after the animation starts.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        playSound(1, 0);
                    }
                }, 10);

            }
        });
        view.startAnimation(shakeAnim);
    }

    /**
     * 请求到服务器后，弹出速配Dialog
     */
    public void startSimilarDiaLog() {
        if (mUserDetailList != null) {
            if (mUserDetailList.get(0) != null) {
                // When the first user has no features, it is given eight Feature entries with
                // fixed text, so the result dialog always has labels to show.
                if (mUserDetailList.get(0).feature == null
                        || mUserDetailList.get(0).feature.size() == 0
                        ) {
                    if (mUserDetailList.get(0).feature == null) {
                        mUserDetailList.get(0).feature = new ArrayList<Feature>();
                    }
                    for (int i = 0; i < 8; i++) {
                        Feature label = new Feature();
                        label.feature = "女妹子";
                        mUserDetailList.get(0).feature.add(label);
                    }
                }
            }
        }
        // Without a user id, only a toast is shown and this dialog stays open.
        if (mUserId == null) {
            ToastUtil.shortToast(context, "服务器错误，重新摇一摇试下吧");
            return;
        }

        if (mUserDetailList.get(0).bitmap == null) {
            LogCat.d("mUserDetailList.get(0).bitmap==null");
        }

        // Opens the result dialog with the first user, then closes this one;
        // PageUtils.similarDiaLog is passed true for IsRandom regardless of mIsRandom.
        PageUtils.similarDiaLog(mActivity, mUserDetailList.get(0), mUserId,
                true);
        dismisAlertDialog();
    }

    /**
     * 震动
     */
    public void startVibrato() {
        // The pattern alternates off and on periods starting with off (500 off, 200 on, 500 off,
        // 200 on, 500 off), giving two 200 ms pulses over 1.9 s; -1 means it does not repeat.
        mVibrator.vibrate(new long[]{500, 200, 500, 200, 500}, -1);
    }
}
