/*
 * Runs a dialog page where the user signs in once a day, with a calendar of signed days and the
 * reward for today or tomorrow. One shared instance comes from getInstance, and its constructor
 * finds the views and sizes them from the screen size. init then restores backgrounds, loads the
 * cached list of signed dates from user preferences, and calls sendApi (fetch reward info) and
 * initData (build the calendar and wire the buttons). A successful sign-in appends today to the
 * cached list and saves it back, so later checks see it. recycle clears the backgrounds that
 * initBackGround sets, so the two are used as a pair.
 */
package com.cyvitro.girlsecret.ui.page;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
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
import com.cyvitro.girlsecret.model.SignInModel;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.widget.diary.BaseCalendar;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignIn extends BasePage {

	/**
	 * Shared page instance; initmSignInPage sets it to null so the next getInstance call builds a
	 * fresh page.
	 */
	private static SignIn mSignInPage = null;
	/**
	 * Overwritten on every getInstance call, even when an existing page is returned.
	 */
	private static Context mActivity;

	private RelativeLayout rlAllMain;
	private LinearLayout llAllMain;
	private LinearLayout llMain;
	private LinearLayout llShowMian;
	private LinearLayout llHead;
	private RelativeLayout rlHead;
	private TextView tvKanjo;
	private TextView tvLineLeft;
	private TextView tvYear;
	private TextView tvMonth;
	private FrameLayout mFramlayout;
	private TextView tvTime;
	private TextView tvGold;
	private TextView tvRain;
	private TextView tvDescriableOne;
	private TextView tvDescriableTwo;
	private TextView tvSignIn;
	private TextView tvBack;

	private String mUserId;
	/**
	 * Holds dates as "yyyyMMdd," entries joined end to end, for example "20240301,20240302,"; the
	 * value "-1" means nothing was cached in preferences.
	 */
	private String mAllSignInData = "";// 所有签到的集合数据

	private BaseCalendar baseCalendar;

	/**
	 * Set by sendApi to whether today's date occurs in mAllSignInData.
	 */
	private boolean isSignInToday;//是否签到
	/**
	 * Cleared on the first click of the sign-in button, so later clicks on this instance send no
	 * further addUserSign request.
	 */
	private boolean isFirst = true;

	/**
	 * findView must run before setParams, because setParams sets layout params on the fields that
	 * findView assigns.
	 */
	public SignIn(Context mActivity, Dialog mAlertDialog) {
		super(mActivity, mAlertDialog);
		findView();
		setParams();
	}

	public static void initmSignInPage() {
		mSignInPage = null;
	}

	public static SignIn getInstance(Context mActivity, Dialog mAlertDialog) {

		SignIn.mActivity = mActivity;

		// Double-checked locking: mAlertDialog is only used when the instance is first created,
		// and later calls return the existing page with its original dialog.
		if (mSignInPage == null) {
			synchronized (SignIn.class) {
				if (mSignInPage == null) {
					mSignInPage = new SignIn(mActivity, mAlertDialog);
				}
			}
		}

		return mSignInPage;
	}

	/**
	 * Removes the six backgrounds set by initBackGround; init calls initBackGround again before
	 * the page is reused.
	 */
	public void recycle() {
		llMain.setBackgroundResource(0);
		llShowMian.setBackgroundResource(0);
		llHead.setBackgroundResource(0);
		tvLineLeft.setBackgroundResource(0);
		tvKanjo.setBackgroundResource(0);
		tvBack.setBackgroundResource(0);
		System.gc();
	}

	public void initBackGround() {
		llMain.setBackgroundResource(R.drawable.sign_bg);
		llShowMian.setBackgroundResource(R.drawable.sign_fram_bg);
		llHead.setBackgroundResource(R.drawable.sign_head_bg);
		tvLineLeft.setBackgroundResource(R.drawable.sign_line);
		tvKanjo.setBackgroundResource(R.drawable.sign_image);
		tvBack.setBackgroundResource(R.drawable.dismis_signin);
	}

	@Override
	protected void initPage() {

		view = View.inflate(SecretApplication.getInstance(), R.layout.signin_page, null);

	}

	/**
	 * 初始化界面
	 */
	public void init() {
		initBackGround();
		// Appending "" turns the id returned by UserManager into a String for the request
		// parameters.
		mUserId = UserManager.getUserId() + "";

		mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");// 全部签到数据
		// When the cache is missing, the list is fetched again and sendApi and initData run a
		// second time in the callback; the calls below still run at once with the "-1" value.
		if ("-1".equals(mAllSignInData)) {
			LogCat.L.ldq("没有获取到所有签到数据，本地签到数据丢失，重新获取数据");
			SecretApplication.sendApiForSign( mUserId + "", new SecretApplication.SendApiForSignListener() {

				@Override
				public void onResponseSucceed() {
					mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
					sendApi();
					initData();

				}
			});
		}

		sendApi();
		initData();

	}

	private void findView() {
		rlAllMain = (RelativeLayout) view.findViewById(R.id.rl_allmain);
		llAllMain = (LinearLayout) view.findViewById(R.id.ll_allmain);

		llMain = (LinearLayout) view.findViewById(R.id.ll_main);
		llShowMian = (LinearLayout) view.findViewById(R.id.ll_show_main);
		llHead = (LinearLayout) view.findViewById(R.id.ll_sign_head);
		ll_signin = (LinearLayout) view.findViewById(R.id.ll_signin);
		rlHead = (RelativeLayout) view.findViewById(R.id.rl_head);
		tvKanjo = (TextView) view.findViewById(R.id.tv_image);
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
		// Runs last, because it reads tvYear, tvMonth, tvGold and tvRain, which are assigned
		// above.
		setColor();
	}

	private void setParams() {

		// 关闭按钮
		RelativeLayout.LayoutParams back = new RelativeLayout.LayoutParams(mScreemWidth / 10, mScreemWidth / 10);
		back.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		back.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Integer division truncates before multiplying; on a 1080x1920 screen the close button is
		// 108x108 with topMargin 2*64+36 = 164, just below the panel's top margin of 128.
		back.topMargin = 2 * (mScreemHeight / 30) + mScreemWidth / 30;
		tvBack.setPadding(0, 0, mScreemWidth / 100, 0);
		tvBack.setLayoutParams(back);

		LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(mScreemWidth, mScreemHeight);
		rlAllMain.setLayoutParams(rl);
		// 总布局
		RelativeLayout.LayoutParams main = new RelativeLayout.LayoutParams(mScreemWidth, mScreemHeight);

		llAllMain.setLayoutParams(main);

		// 背景布局
		LinearLayout.LayoutParams main2 = new LinearLayout.LayoutParams(mScreemWidth, mScreemHeight);
		llMain.setGravity(Gravity.CENTER);
		llMain.setLayoutParams(main2);
		// 显示界面
		LinearLayout.LayoutParams show = new LinearLayout.LayoutParams(mScreemWidth / 10 * 9,
				mScreemHeight / 20 * 17);
		show.topMargin = 2 * (mScreemHeight / 30);

		llShowMian.setLayoutParams(show);

		// 标题布局
		LinearLayout.LayoutParams head = new LinearLayout.LayoutParams(mScreemWidth / 10 * 9, mScreemHeight / 20 * 3);
		llHead.setLayoutParams(head);

		LinearLayout.LayoutParams rlhead = new LinearLayout.LayoutParams(mScreemWidth / 20 * 10, mScreemHeight / 20 * 3);
		rlHead.setLayoutParams(rlhead);

		// 左边线
		RelativeLayout.LayoutParams line = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				mScreemHeight / 40 * 3);
		line.addRule(RelativeLayout.CENTER_IN_PARENT);

		tvLineLeft.setLayoutParams(line);

		// 图片
		RelativeLayout.LayoutParams kanjo = new RelativeLayout.LayoutParams(mScreemHeight / 200 * 24, mScreemHeight
				/ 200 * 24);

		kanjo.addRule(RelativeLayout.CENTER_IN_PARENT);

		tvKanjo.setLayoutParams(kanjo);

		// 年份
		LinearLayout.LayoutParams year = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		year.gravity = Gravity.CENTER;
		year.bottomMargin = PosterUtil.px(context, 5);
		tvYear.setGravity(Gravity.CENTER);
		tvYear.setLayoutParams(year);

		// 月份
		LinearLayout.LayoutParams month = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		month.bottomMargin = PosterUtil.px(context, 5);
		month.gravity = Gravity.CENTER;
		tvMonth.setGravity(Gravity.CENTER);
		tvMonth.setLayoutParams(month);

		// 日历
		LinearLayout.LayoutParams framlayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mScreemHeight / 100 * 32);
		mFramlayout.setLayoutParams(framlayout);

		// 奖励时间文字
		LinearLayout.LayoutParams time = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		time.gravity = Gravity.CENTER;
		time.topMargin = (mScreemHeight / 40);
		time.bottomMargin = (mScreemHeight / 40);

		tvTime.setLayoutParams(time);

		// 描述文字1
		LinearLayout.LayoutParams descOne = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		descOne.gravity = Gravity.CENTER;
		descOne.topMargin = (mScreemHeight / 40);
		tvDescriableOne.setLayoutParams(descOne);

		// 签到按钮
		LinearLayout.LayoutParams descTwo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		descTwo.gravity = Gravity.CENTER;
		descTwo.topMargin = (mScreemHeight / 35);

		ll_signin.setLayoutParams(descTwo);
	}

	private void setColor() {
		tvYear.setTextColor(context.getResources().getColor(R.color.usergrade_color));
		tvMonth.setTextColor(context.getResources().getColor(R.color.usergrade_color));
		tvGold.setTextColor(context.getResources().getColor(R.color.usergrade_color));
		tvRain.setTextColor(context.getResources().getColor(R.color.usergrade_color));
	}

	/**
	 * Assigned in findView and sized in setParams as the sign-in button row.
	 */
	private LinearLayout ll_signin;

	/**
	 * 填充数据
	 */
	private void initData() {

		// Each call builds a new calendar and replaces the one held in mFramlayout, so repeated
		// init calls do not stack calendars.
		baseCalendar = new BaseCalendar(mBaseActivity, tvYear, tvMonth);
		mFramlayout.removeAllViews();
		mFramlayout.addView(baseCalendar.view);

		String describableTwo = ResUtil.getString(R.string.signin_describle_two);
		tvDescriableTwo.setText(describableTwo);

		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
		final String today = dataFormat.format(new Date());// 今天日期

		// Plain substring test on the comma-joined list of dates.
		boolean isSignIn = mAllSignInData.contains(today);// 今天是否签到

		// On this branch no click listener is set on tvSignIn in this call.
		if (isSignIn) {
			tvSignIn.setText("今日已签到");
			tvSignIn.setBackgroundResource(R.drawable.signin_nuable_bg);
			tvTime.setText("明日签到奖励");

		} else {
			tvSignIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (isFirst) {
						isFirst = false;

						// 签到
						ParamBuild param = ParamBuild.create().add("cmd", "Secret.addUserSign")
								.add("ownerUserId", mUserId);
						BaseApi.requestApi(param, new BaseGirlListener() {

							@Override
							protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
								tvSignIn.setText("今日已签到");
								tvSignIn.setBackgroundResource(R.drawable.signin_nuable_bg);
								tvTime.setText("明日签到奖励");
								setGoldAndRain(data);

								// Appends "today," to keep the list format, so the contains checks
								// in initData and sendApi find today on later runs, and saves the
								// list to preferences.
								mAllSignInData = mAllSignInData + today + ",";
								Pref.getUser().put("AllSignInData", mAllSignInData);
								baseCalendar.notifyDataSetChanged();
								ToastUtil.toast(context, "签到成功");
							}

							@Override
							protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
								super.onResponseError(request, data);
								// The base handler runs first, then a toast tells the user the
								// sign-in failed.
								ToastUtil.toast(context, "网络不给力～～签到失败成功");
							}
						});

					}
				}
			});

		}
		tvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismisAlertDialog();
			}
		});
	}

	/**
	 * Asks the server for reward info for today, or for tomorrow once today is already signed, and
	 * shows the reply through setGoldAndRain.
	 */
	private void sendApi() {

		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
		String date = dataFormat.format(new Date());// 今天日期

		isSignInToday = mAllSignInData.contains(date);// 今天是否签到

		if (isSignInToday) {
			// 明天时间
			date = getTomorrowData(date);
		}

		// 签到结果
		ParamBuild param = ParamBuild.create().add("cmd", "Secret.getUserSign").add("signDate", date)
				.add("ownerUserId", mUserId);
		BaseApi.requestApi(param, new BaseGirlListener() {

			@Override
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
				setGoldAndRain(data);
			}

			@Override
			protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
				super.onResponseError(request, data);
			}
		});
	}

	/**
	 * 获取明天时间
	 * 
	 * @param date
	 * @return
	 */
	private String getTomorrowData(String date) {
		// Works on the fixed "yyyyMMdd" layout: the year is characters 0 to 3, the month 4 to 5
		// and the day 6 to 7. For example, 20231231 rolls over to 20240101.
		Integer yeay = Integer.parseInt(date.substring(0, 4));
		Integer month = Integer.parseInt(date.substring(4, 6));
		Integer day = Integer.parseInt(date.substring(6));

		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
			if (day == 31) {
				if (month == 12) {
					yeay++;
					month = 1;
					day = 1;
				} else {
					month++;
					day = 1;
				}
			} else {
				day++;
			}
		} else if (month == 2) {
			// Gregorian leap-year rule: 20240228 becomes 20240229, while 20230228 becomes
			// 20230301.
			if ((yeay % 4 == 0 && yeay % 100 != 0) || (yeay % 400 == 0)) {
				if (day == 29) {
					month++;
					day = 1;
				} else {
					day++;
				}
			} else {
				if (day == 28) {
					month++;
					day = 1;
				} else {
					day++;
				}
			}

		} else {
			if (day == 30) {
				month++;
				day = 1;
			} else {
				day++;
			}
		}
		// Pads the month and day to two digits, so day 1 of month 3 becomes "0301".
		String mstr = month >= 10 ? (month + "") : ("0" + month);
		String dStr = day >= 10 ? (day + "") : ("0" + day);

		return yeay + mstr + dStr;
	}

	public void setGoldAndRain(ApiResponse data) {
		// Parses data.res into the counts and reward list; this runs for both the getUserSign and
		// addUserSign replies.
		SignInModel parseSignMoDel = SignInModel.parseSignMoDel(data.res.toString());

		// Puts the recently and monthly counts in red between three string resources and renders
		// the result through Html.fromHtml.
		String describableOne = ResUtil.getString(R.string.signin_describle_one_one) + "<font color='red'>"
				+ parseSignMoDel.recently + "</font>" + ResUtil.getString(R.string.signin_describle_one_two)
				+ "<font color='red'>" + parseSignMoDel.monthly + "</font>"
				+ ResUtil.getString(R.string.signin_describle_one_three);
		tvDescriableOne.setText(Html.fromHtml(describableOne));
		// A "money" reward goes to tvGold and any other type goes to tvRain, shown as rewardBase +
		// "x" + reward; a later entry of the same kind overwrites an earlier one.
		for (SignInModel.Reward reward : parseSignMoDel.reward) {
			if ("money".equals(reward.rewardType)) {
				tvGold.setText(reward.rewardBase + "x" + reward.reward);
			} else {
				tvRain.setText(reward.rewardBase + "x" + reward.reward);
			}
		}
	}

}
