/*
 * Shows a daily sign-in page that sizes its views from the screen, embeds a calendar, shows reward
 * details and lets the user sign in. onViewCreated loads the cached sign-in dates from the user
 * preferences and starts a server sync. It then finds and sizes the views and posts a delayed
 * message that builds the calendar and, if the arguments ask for it, signs in automatically. The
 * cached string mAllSignInData is state shared by several methods: initData and sendApi treat
 * today as signed when the string contains today's yyyyMMdd, and signIn appends today and saves it
 * back. isFirst lets one fragment instance send at most one sign-in request from a tap.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.SignInModel;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.widget.diary.BaseCalendar;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.cyvitro.girlsecret.utils.XGpushTagUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class SignInFragment extends BaseFragment {
    private LinearLayout llMain, llAllMain,llShowMian,llHead,ll_signin;
    private TextView tvImage, tvLineLeft, tvYear, tvMonth,  tvTime,tvSignIn,tvGold, tvRain, tvDescriableOne, tvDescriableTwo,tvBack;
    private RelativeLayout rlAllMain,rlHead;
    private BaseCalendar baseCalendar;
    /**
     * Screen size in pixels, read once in onViewCreated; every fixed size in setParams is a
     * fraction of these two values.
     */
    private int mScreemWidth, mScreemHeight;
    /**
     * mAllSignInData is "-1" when nothing is cached, and signIn appends entries as "yyyyMMdd,".
     * today is fixed when the view is created, so it keeps the same day while the page stays open.
     */
    private String mAllSignInData = "", mUserId, today;
    private SimpleDateFormat dateFormat;
    /**
     * Cleared by signIn before its request is sent, so any later tap only shows a toast, even when
     * that request failed.
     */
    private boolean isFirst = true;

    private final int msgInitData = 0x5;
    private FrameLayout mFramlayout;
    private boolean isSignInToday;

    @Override
    public boolean isLoadingShow() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with the application context and no parent, so the XML root's layout params are
        // not applied; setParams sets the sizes in code instead.
        return View.inflate(SecretApplication.getInstance(), R.layout.signin_page, null);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScreemWidth = DeviceUtil.getScreenWidth(getContext());
        mScreemHeight = DeviceUtil.getScreenHeight(getContext());
        dateFormat = new SimpleDateFormat("yyyyMMdd");
        // dateFormat and mAllSignInData must be set before getDataFromServer, because its first
        // sendApi call uses both straight away.
        today = dateFormat.format(new Date());
        // The default "-1" marks an empty cache; getDataFromServer then sends an empty date
        // instead of one a month back.
        mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
        mUserId = UserManager.getUserId() + "";
        // Overwritten with today each time the page is opened, whether or not the user signs in.
        Pref.getUser().put("LastSignData", today);
        // The response callbacks started here write to views found by findView and call initData,
        // which uses mFramlayout.
        getDataFromServer();
        findView(view);
        setParams();

        // The calendar is built 200 ms later by the handler rather than inline; a successful sync
        // also calls initData, so the calendar can be built twice.
        mHandler.sendEmptyMessageDelayed(msgInitData, 200);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isLogin()) {
            // A successful login does not reload the page, so mUserId keeps the value read in
            // onViewCreated; a failed login closes the page.
            toLogin(new UserManager.LoginCallback() {
                @Override
                public void onLoginSuccess(UserInfo userInfo) {

                }

                @Override
                public void onLoginFailed(int errCode, String errMsg) {
                    finish();
                }
            });
        }
    }

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msgInitData == msg.what) {
                initData();
                // When the caller asks for an automatic sign-in, the request starts once the
                // calendar is built, so that its answer finds the calendar to redraw.
                if (getArguments() != null && getArguments().getBoolean("NeedAutoSignIn")) {
                    signIn();
                }
            }
            // Returning true marks every message as handled here, including ones with other codes.
            return true;
        }
    });

    /**
     * Drops the background drawables of the main views after destroy and then asks for a garbage
     * collection.
     */
    private void recycle() {
        llMain.setBackgroundResource(0);
        llShowMian.setBackgroundResource(0);
        llHead.setBackgroundResource(0);
        tvLineLeft.setBackgroundResource(0);
        tvImage.setBackgroundResource(0);
        tvBack.setBackgroundResource(0);
        System.gc();
    }

    @Override
    public void onDestroy() {
        // Removes the pending build message first, so initData cannot run on a destroyed fragment.
        mHandler.removeMessages(msgInitData);
        super.onDestroy();
        recycle();
    }

    private void getDataFromServer() {
        // Calendar.add(MONTH, -1) clamps the day, so the 31st of a month becomes the last day of a
        // shorter previous month.
        String date = "-1".equals(mAllSignInData) ? "" : getLastMonthDate();
        SecretApplication.sendApiForSign(mUserId + "", date, new SecretApplication.SendApiForSignListener() {

            @Override
            public void onResponseSucceed() {
                // On success the refreshed dates are read back from preferences; rewards are then
                // requested again and the calendar is rebuilt from the new cache.
                mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
                sendApi();
                initData();
            }
        });
        // Sent at once with the cached dates, so rewards appear before the sync finishes; after a
        // successful sync the request runs twice.
        sendApi();
    }

    private void findView(View view) {
        rlAllMain = (RelativeLayout) view.findViewById(R.id.rl_allmain);
        llAllMain = (LinearLayout) view.findViewById(R.id.ll_allmain);
        llMain = (LinearLayout) view.findViewById(R.id.ll_main);
        llShowMian = (LinearLayout) view.findViewById(R.id.ll_show_main);
        llHead = (LinearLayout) view.findViewById(R.id.ll_sign_head);
        ll_signin = (LinearLayout) view.findViewById(R.id.ll_signin);
        rlHead = (RelativeLayout) view.findViewById(R.id.rl_head);
        tvImage = (TextView) view.findViewById(R.id.tv_image);
        tvLineLeft = (TextView) view.findViewById(R.id.tv_line_left);
        tvYear = (TextView) view.findViewById(R.id.tv_year);
        tvMonth = (TextView) view.findViewById(R.id.tv_month);
        mFramlayout = (FrameLayout) view.findViewById(R.id.vp_viewpager);
        tvTime = (TextView) view.findViewById(R.id.tv_time);
        tvGold = (TextView) view.findViewById(R.id.tv_gold);
        tvRain = (TextView) view.findViewById(R.id.tv_rain);
        tvDescriableOne = (TextView) view.findViewById(R.id.tv_descriable_one);
        tvDescriableTwo = (TextView) view.findViewById(R.id.tv_descriable_two);
        tvSignIn = (TextView) view.findViewById(R.id.tv_signin);
        tvBack = (TextView) view.findViewById(R.id.tv_back);
        setColor();
    }

    /**
     * Sizes use integer division before multiplication. With 1080x1920: the back button is 108 px
     * square with 10 px right padding; the show area is 1080/10*9 = 972 by 1920/20*17 = 1632, with
     * a top margin of 1920/60 = 32.
     */
    private void setParams() {
        RelativeLayout.LayoutParams paramsBack = new RelativeLayout.LayoutParams(
                mScreemWidth / 10, mScreemWidth / 10);
        paramsBack.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsBack.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsBack.topMargin = mScreemHeight/18;
        tvBack.setPadding(0,0,mScreemWidth/100,0);
        tvBack.setLayoutParams(paramsBack);

        LinearLayout.LayoutParams paramsrlAllMian = new LinearLayout.LayoutParams(mScreemWidth, mScreemHeight);
        rlAllMain.setLayoutParams(paramsrlAllMian);

        RelativeLayout.LayoutParams paramsAllMain = new RelativeLayout.LayoutParams(mScreemWidth, mScreemHeight);
        llAllMain.setLayoutParams(paramsAllMain);

        LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(mScreemWidth, mScreemHeight);
        llMain.setGravity(Gravity.CENTER);
        llMain.setLayoutParams(paramsMain);

        LinearLayout.LayoutParams paramsShow = new LinearLayout.LayoutParams(mScreemWidth/10*9, mScreemHeight/20*17);
        paramsShow.topMargin = mScreemHeight/60*1;
        llShowMian.setLayoutParams(paramsShow);

        LinearLayout.LayoutParams paramsHead = new LinearLayout.LayoutParams(mScreemWidth/10*9, mScreemHeight/20*3);
        llHead.setLayoutParams(paramsHead);

        LinearLayout.LayoutParams paramsrlHead = new LinearLayout.LayoutParams(mScreemWidth/20*10, mScreemHeight/20*3);
        rlHead.setLayoutParams(paramsrlHead);

        RelativeLayout.LayoutParams paramsLineLeft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mScreemHeight/40*3);
        paramsLineLeft.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvLineLeft.setLayoutParams(paramsLineLeft);

        // The image is a square of height/200*24, so 1920 gives 9*24 = 216 px; the division
        // truncates first, so 1990 also gives 216.
        RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(mScreemHeight/200 * 24,mScreemHeight/200 * 24);
        paramsImage.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvImage.setLayoutParams(paramsImage);

        LinearLayout.LayoutParams paramsYear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsYear.gravity = Gravity.CENTER;
        paramsYear.bottomMargin = PosterUtil.px(getContext(),5);
        tvYear.setGravity(Gravity.CENTER);
        tvYear.setLayoutParams(paramsYear);


        LinearLayout.LayoutParams paramsMonth = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsMonth.bottomMargin = PosterUtil.px(getContext(),5);
        paramsMonth.gravity = Gravity.CENTER;
        tvMonth.setGravity(Gravity.CENTER);
        tvMonth.setLayoutParams(paramsMonth);


        // The calendar container is 30% of the height, with truncation first: 1920/100*30 = 19*30
        // = 570 px.
        LinearLayout.LayoutParams paramsFream =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mScreemHeight/100*30);
        mFramlayout.setLayoutParams(paramsFream);

        LinearLayout.LayoutParams paramsTime = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTime.gravity = Gravity.CENTER;
        paramsTime.topMargin = mScreemHeight/40;
        paramsTime.bottomMargin = mScreemHeight/40;
        tvTime.setLayoutParams(paramsTime);

        LinearLayout.LayoutParams paramsDescOne = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsDescOne.gravity = Gravity.CENTER;
        paramsDescOne.topMargin = mScreemHeight/40;
        tvDescriableOne.setLayoutParams(paramsDescOne);

        LinearLayout.LayoutParams paramsSign = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsSign.gravity = Gravity.CENTER;
        paramsSign.topMargin = mScreemHeight/35;
        ll_signin.setLayoutParams(paramsSign);

    }

    private void setColor() {
        Resources resources = getContext().getResources();
        tvYear.setTextColor(resources.getColor(R.color.usergrade_color));
        tvMonth.setTextColor(resources.getColor(R.color.usergrade_color));
        tvGold.setTextColor(resources.getColor(R.color.usergrade_color));
        tvRain.setTextColor(resources.getColor(R.color.usergrade_color));
    }

    private void initData() {
        // Each call makes a new calendar and replaces the old view; the field keeps only the
        // newest one, which signIn redraws.
        baseCalendar = new BaseCalendar(getContext(), tvYear, tvMonth);
        mFramlayout.removeAllViews();
        mFramlayout.addView(baseCalendar.view);
        // The cached string is searched as a whole, and the default "-1" never contains a date, so
        // an empty cache always leaves the button active.
        boolean isSignIn = mAllSignInData.contains(today);
        // When today is already signed, no click listener is set, so taps on the greyed button do
        // nothing.
        if (isSignIn) {
            tvSignIn.setText("今日已签到");
            tvSignIn.setBackgroundResource(R.drawable.signin_nuable_bg);
            tvTime.setText("明日签到奖励");
        } else {
            tvSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // isFirst is false after any earlier signIn, including the automatic one from
                    // the arguments.
                    if (!isFirst) {
                        ToastUtil.shortToast(getContext(),
                                R.string.signin_twice);// 再点也无效
                    } else {
                        signIn();
                    }
                }
            });
        }

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void sendApi() {
        // The date comes from the clock at call time, not from the today field.
        String date = dateFormat.format(new Date());
        isSignInToday = mAllSignInData.contains(date);
        // Once today is in the cache, the rewards are asked for tomorrow, which matches the label
        // set in initData.
        if (isSignInToday) {
            date = getTomorrowDate();
        }
        ParamBuild param = ParamBuild.create()
                .add("cmd", "Secret.getUserSign")
                .add("signDate", date)
                .add("ownerUserId", mUserId);
        BaseApi.requestApi(param, new BaseGirlListener() {

            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                setGoldAndRain(data);
            }
        });
    }

    /**
     * DAY_OF_YEAR addition rolls over month and year ends, so the last day of a year gives the
     * first of the next.
     */
    private String getTomorrowDate() {
        Calendar rightNow = Calendar.getInstance();
        rightNow.add(Calendar.DAY_OF_YEAR, 1);
        return dateFormat.format(rightNow.getTime());
    }

    private String getLastMonthDate() {
        Calendar rightNow = Calendar.getInstance();
        rightNow.add(Calendar.MONTH, -1);
        return dateFormat.format(rightNow.getTime());
    }

    /**
     * Shared by both requests: the recent and monthly counts go in red between three resource
     * strings, and tips replace the second line only when they are non-empty, so old text stays
     * otherwise. Each reward of type "money" goes to the gold view and any other type to the rain
     * view as base x reward, so base 5 and reward 2 show "5x2"; when several rewards share a view,
     * the last one wins.
     */
    public void setGoldAndRain(ApiResponse data) {
        SignInModel parseSignMoDel = SignInModel.parseSignMoDel(data.res.toString());
        String string = ResUtil.getString(R.string.signin_describle_one_one) + "<font color='red'>" + parseSignMoDel.recently + "</font>"
                + ResUtil.getString(R.string.signin_describle_one_two) + "<font color='red'>" + parseSignMoDel.monthly + "</font>"
                + ResUtil.getString(R.string.signin_describle_one_three);
        tvDescriableOne.setText(Html.fromHtml(string));
        if(!TextUtils.isEmpty(parseSignMoDel.getTips())) {
            tvDescriableTwo.setText(parseSignMoDel.getTips());
        }
        for (SignInModel.Reward reward : parseSignMoDel.reward) {
            if ("money".equals(reward.rewardType)) {
                tvGold.setText(reward.rewardBase + "x" + reward.reward);
            } else {
                tvRain.setText(reward.rewardBase + "x" + reward.reward);
            }
        }
    }

    /**
     * The flag is cleared before the request, so a failed request still blocks a second tap.
     */
    private void signIn() {
        isFirst = false;
        ParamBuild param = ParamBuild.create()
                .add("cmd", "Secret.addUserSign")
                .add("ownerUserId", mUserId);
        BaseApi.requestApi(param, new BaseGirlListener() {

            @Override
            protected void onResponseSucceed(Request<ApiResponse> request,
                                             ApiResponse data) {
                // A null response changes nothing: the button stays active but further taps are
                // blocked by isFirst.
                if (data != null) {
                    // The dialog call reports whether a dialog was shown; the success toast
                    // appears only when it was not.
                    boolean hasShow = DialogUtils.showGainRainOrGoldDialog(getMActivity(), data.getExtReward());
                    if(!hasShow) {
                        ToastUtil.shortToast(getContext(), R.string.signin_succeed);
                    }
                    tvSignIn.setText("今日已签到");
                    tvSignIn.setBackgroundResource(R.drawable.signin_nuable_bg);
                    tvTime.setText("明日签到奖励");
                    setGoldAndRain(data);
                    // With an empty cache this gives "-1" plus today plus ",", which still
                    // contains today, so a reload shows the page as signed.
                    mAllSignInData += today + ",";
                    Pref.getUser().put("AllSignInData", mAllSignInData);
                    XGpushTagUtils.setPushDateTag("signin");
                    // Redraws the calendar built by the most recent initData, so its day marks
                    // pick up the new sign-in.
                    baseCalendar.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Request<ApiResponse> request,
                                DescribableException error) {
                // On failure only a toast is shown; the cache and the button stay unchanged.
                ToastUtil.shortToast(getContext(),"网络不给力～～签到失败");
            }
        });
    }
}
