/*
 * Shows one matched user in a dialog page: avatar and feature labels, a title and detail line
 * chosen by match type, an animated text bubble built from the user's track list, and buttons to
 * message them or send a friend request. One instance is kept in a static field and reused.
 * getInstance builds it once with no user, init fills it for each user, and initmSimilarFriendPage
 * drops it so the next getInstance builds a new one. recycle clears backgrounds and the user;
 * initBackGround restores the backgrounds, and init runs it before each user. Showing a user
 * restarts the Friend shake listener, and starting a chat or friend request stops it.
 */
package com.cyvitro.girlsecret.ui.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.tools.CcpChatController;
import com.cyvitro.girlsecret.model.UserDetail;
import com.cyvitro.girlsecret.ui.dialog.VoiceApplyDialog;
import com.cyvitro.girlsecret.ui.fragment.Friend;
import com.cyvitro.girlsecret.ui.widget.CoolLabelView;
import com.cyvitro.girlsecret.ui.widget.ShakeListener;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

public class SimilarFriendPage extends BasePage {

    private CoolLabelView mCoolLable;

    private UserDetail mUserDetail;
    private LinearLayout llSimilar, llSimilarBg, mLiearBubble;
    private TextView mDismis, tvTitle, mTvSimilar;
    /**
     * Static, so every getInstance call and every setActivity call overwrite it for the shared
     * instance. It is used for the chat screen and the throttle toast.
     */
    private static Context mActivity;
    private boolean mIsRandom;
    private String title, similar;
    private Button mAddFriend, mSendMesg;
    private int screenWidth, screenHeight;
    private TextViewAnimationPage mTextAnim;


    private static SimilarFriendPage mSimilarFriendPage = null;

    public static void initmSimilarFriendPage() {
        mSimilarFriendPage = null;
    }

    /**
     * Double-checked creation under the class lock. The dialog argument is used only when the
     * instance is first built, but the context is replaced on every call.
     */
    public static SimilarFriendPage getInstance(Context context,
            Dialog mAlertDialog) {
        mActivity = context;
        if (mSimilarFriendPage == null) {
            synchronized (SimilarFriendPage.class) {
                if (mSimilarFriendPage == null) {
                    mSimilarFriendPage = new SimilarFriendPage(context,
                            mAlertDialog, null, null, false);
                }
            }
        }
        return mSimilarFriendPage;
    }

    /**
     * findView must run first, because setParams and addOnClick use the views it looks up. The
     * trailing init with a null user only starts the shake listener.
     */
    private SimilarFriendPage(Context context, Dialog mAlertDialog,
            ShakeListener shakeListener, UserDetail userDetail,
            boolean IsRandom) {
        super(context, mAlertDialog);
        findView();
        setParams();
        addOnClick();
        init(userDetail, IsRandom);
    }

    /**
     * The user reference is dropped only when its bitmap is non-null; otherwise mUserDetail stays
     * set.
     */
    public void recycle() {
        llSimilarBg.setBackgroundResource(0);
        tvTitle.setBackgroundResource(0);
        mSendMesg.setBackgroundResource(0);
        mAddFriend.setBackgroundResource(0);
        mDismis.setBackgroundResource(0);
        if (mUserDetail != null && mUserDetail.bitmap != null) {
            mUserDetail.bitmap = null;
            mUserDetail = null;
        }
        mTextAnim.endAnimation();
        System.gc();
    }

    /**
     * Reapplies the drawables that recycle cleared; init calls it before showing each user.
     */
    public void initBackGround() {
        llSimilarBg.setBackgroundResource(R.drawable.similar_bg);
        tvTitle.setBackgroundResource(R.drawable.similar_title_bg);
        mSendMesg.setBackgroundResource(R.drawable.button_bg);
        mAddFriend.setBackgroundResource(R.drawable.button_bg);
        mDismis.setBackgroundResource(R.drawable.back_buttton);
    }

    /**
     * Sizes come from the base page's mScreemWidth and mScreemHeight. The main layout is shrunk by
     * scaled 12 and 77 and shifted by a scaled left margin of 6.
     */
    private void setParams() {
        screenWidth = mScreemWidth;
        screenHeight = mScreemHeight;
        RelativeLayout mainRela = (RelativeLayout) view
                .findViewById(R.id.ll_rel);
        LinearLayout.LayoutParams mParmas = new LinearLayout.LayoutParams(
                (screenWidth - ScaleCalculator.getInstance().scaleHeightDip(12)),
                (screenHeight - ScaleCalculator.getInstance().scaleHeightDip(77)));
        mParmas.leftMargin = ScaleCalculator.getInstance().scaleHeightDip(6);
        mainRela.setLayoutParams(mParmas);

        LinearLayout.LayoutParams mParmasllSimilar = new LinearLayout.LayoutParams(
                screenWidth, screenHeight);
        llSimilar.setLayoutParams(mParmasllSimilar);

        if (mCoolLable == null) {
            mCoolLable = (CoolLabelView) view.findViewById(R.id.clv_coollalbel);
        }
        LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(
                screenWidth / 5 * 4, screenHeight / 5 * 3);
        // Integer division runs first: with a height of 1920, 1920/100 = 19 and 19*13 = 247. The
        // view itself is 864x1152 on 1080x1920.
        relParams.topMargin = screenHeight / 100 * 13;

        mCoolLable.setLayoutParams(relParams);
        title = "";
        similar = "";
    }

    private void findView() {
        llSimilar = (LinearLayout) view.findViewById(R.id.ll_similar);
        llSimilarBg = (LinearLayout) view.findViewById(R.id.ll_similar_bg);
        mAddFriend = (Button) view.findViewById(R.id.but_addfriend);
        mSendMesg = (Button) view.findViewById(R.id.but_sendmesg);
        mDismis = (TextView) view.findViewById(R.id.tv_dismis);
        mTvSimilar = (TextView) view.findViewById(R.id.tv_similar);
        mLiearBubble = (LinearLayout) view.findViewById(R.id.ll_bubble);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
    }

    private void addOnClick() {
        mDismis.setOnClickListener(this);
        mAddFriend.setOnClickListener(this);
        mSendMesg.setOnClickListener(this);
    }

    /**
     * A null user leaves the previous content in place and only restarts the shake listener.
     */
    public void init(UserDetail userDetail, boolean IsRandom) {
        if (userDetail == null) {
            startShakeListener();
        } else {
            initBackGround();
            mIsRandom = IsRandom;
            mUserDetail = userDetail;
            initData();
        }
    }

    @SuppressWarnings("deprecation")
    private void initData() {

        // setIsGril is called again further down with mUser.isGirl(), and that later call runs
        // last.
        mCoolLable.setIsGril(mUserDetail.isGirl());
        if (mUserDetail.bitmap == null) {
            LogCat.d("1111111111mUserDetail.bitmap==null");
        }
        mCoolLable.setBitmap(mUserDetail.bitmap);
        mCoolLable.setLableName(mUserDetail.feature);
        mCoolLable.setMainName(mUserDetail.nickName);
        mCoolLable.setUserGrade(mUserDetail.level);
        // Screens wider than a 0.562 width/height ratio shrink both radii. On 1080x1920 the ratio
        // is 0.5625, so scal2 = 0.0005 and the radii truncate to 28 and 99. On a 3:4 screen, scal2
        // = 0.188, giving 18 and 62.
        double scal1 = DeviceUtil.getScreenWidth(context) * 1.0
                / DeviceUtil.getScreenHeight(context);
        double scal2 = scal1 - 0.562;
        if (scal2 > 0) {
            mCoolLable.setRadius(ScaleCalculator.getInstance().scaleWidthDip(
                    (int) (29 - 29 * scal2 * 2)));
            mCoolLable.setOutRadius(ScaleCalculator.getInstance()
                    .scaleWidthDip((int) (100 - 100 * scal2 * 2)));
        } else {
            mCoolLable.setRadius(ScaleCalculator.getInstance().scaleWidthDip(
                    29));
            mCoolLable.setOutRadius(ScaleCalculator.getInstance()
                    .scaleWidthDip(100));
        }

        mCoolLable.setUserId(mUserDetail.userId);
        mCoolLable.setIsGril(mUserDetail.mUser.isGirl());
        mCoolLable.setIsTalent(mUserDetail.mUser.isTalent());
        mCoolLable.setBaseActivity(mBaseActivity);
        mCoolLable.startAnimation();
        // An unmatched type leaves title and similar holding the previous user's text, because the
        // fields persist across init calls.
        if (mUserDetail.type.equals("similarity")) {
            if (mIsRandom) {
                title = "相似的闺蜜";
            } else {
                title = "最相似的闺蜜";
            }
            similar = PosterUtil.verboseSimilarity(mUserDetail.similarity);
        } else if (mUserDetail.type.equals("online")) {
            title = "在线的闺蜜";
            // loginTime is parsed as an int, so a non-numeric value throws NumberFormatException.
            similar = PosterUtil.verboseTime(Integer
                    .parseInt(mUserDetail.loginTime));

        } else if (mUserDetail.type.equals("distance")) {
            title = "附近的闺蜜";
            similar = PosterUtil.verboseDistance(mUserDetail.distance);
        }
        tvTitle.setText(title);
        mTvSimilar.setText(similar);
        // The bubble view is created and attached only once. For later users the running animation
        // is stopped and new data is fed to the same view.
        if (mTextAnim == null) {
            mTextAnim = new TextViewAnimationPage(context, null, null);
            mTextAnim.setGravity(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mTextAnim.setTextColor(context.getResources()
                    .getColor(R.color.white));
            // ViewGroup.addView throws IllegalStateException for a child that already has a
            // parent.
            ViewGroup parentView = (ViewGroup) mTextAnim.view.getParent();
            // 如果该view有父view，先将view从父view中remove出去
            if (parentView != null) {
                parentView.removeView(mTextAnim.view);
            }
            mLiearBubble.addView(mTextAnim.view);
        } else {
            mTextAnim.endAnimation();
        }

        // With no track entries, the bubble gets no new data after the previous animation has
        // ended.
        if (mUserDetail.mUser.track != null
                && mUserDetail.mUser.track.size() != 0) {
            mTextAnim.initData(mUserDetail.mUser.track);
        }
        startShakeListener();
    }

    public void startShakeListener() {
        Friend.startmShakeListener();
    }

    public void endShakeListener() {
        Friend.endmShakeListener();
    }

    /**
     * Writes the static field, so it affects the shared instance for every later caller.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    protected void initPage() {
        if (view == null) {
            view = View.inflate(context, R.layout.similar_page, null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tv_dismis:
            dismisAlertDialog();
            break;
        case R.id.but_sendmesg:
            // Users without a chat account get a toast. Otherwise a chat opens and shaking stops.
            if (mUserDetail.mUser.ccpAccount == null) {
                ToastUtil.shortToast(context, "对方还是旧版，还没有新版私信账号哦");
            } else {
                CcpChatController.toChatWith(mActivity, mUserDetail.mUser);
                endShakeListener();
            }
            break;
        case R.id.but_addfriend:
            // Friend requests are limited to one per user per day (86,400,000 ms). Example: a
            // stored time 23 hours ago shows the toast. A missing key reads as 0, so the request
            // is allowed. This code only reads the timestamp.
            long BeforTime = Pref.getUserFriend().getLong(
                    "addFriend" + mUserDetail.userId, 0);
            long currentTimeMillis = System.currentTimeMillis();
            if ((currentTimeMillis - BeforTime) < 1000 * 60 * 60 * 24) {
                ToastUtil.shortToast(mActivity,
                        ResUtil.getString(R.string.addfriend_end));
            } else {
                Bundle bundle = new Bundle();
                // The application dialog receives the other user's id under "OTHER_USER_ID" and is
                // shown with the tag "voice"; shaking stops while it is open.
                VoiceApplyDialog voiceApplyDialog = new VoiceApplyDialog();
                bundle.putString("OTHER_USER_ID",
                        mUserDetail.userId);
                voiceApplyDialog.setArguments(bundle);
                voiceApplyDialog.show(mBaseActivity.getSupportFragmentManager(),
                        "voice");
                endShakeListener();
            }
            break;
        default:
            break;
        }
    }

}
