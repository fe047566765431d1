/*
 * Runs a flower-fairy progress screen. Each resume sends two server requests: one for reward and
 * level data, and one for the number of pending upgrade tasks. The interface is built only after
 * both have succeeded. Building sizes views from the screen dimensions, adds a title bar with a
 * menu popup, and fills the level display. It also loads a level-specific HTML animation into a
 * web view and, when the status is unlocked, draws a dew progress bar and the daily task list. The
 * isShowStask flag is shared by the click handler, the delayed post in init and showEveryDayTask,
 * and switches between the progress strip and the task panel with scale animations.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.FlowerFaeryModel;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.net.NetCode;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.FlowerFaeryTitle;
import com.cyvitro.girlsecret.ui.page.FlowerLevelDisplalyPage;
import com.cyvitro.girlsecret.ui.page.FlowerTaskItemPage;
import com.cyvitro.girlsecret.ui.widget.NoTouchWebView;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

/**
 * 花仙子养成记的主页
 */
public class FlowerFaery extends BaseFragment
{

	/** 根布局 */
	private View mParent;

	/** 屏幕宽度 */
	private int mScreemWidth;

	/** 屏幕高度 */
	private int mScreemHeight;

	/** 等级模块的最外层布局 */
	private LinearLayout llMain;

	/** 等级显示的区域 */
	private LinearLayout llLeverShow;

	/** 雨滴进度条模块的最外层布局 */
	private LinearLayout llRainShowStask;

	/** 雨滴进度条模块的内部最外层的布局 */
	private LinearLayout llRainShowStaskMain;

	/** 雨滴进度条模块的最外层布局 */
	private RelativeLayout rlRain;

	/** 雨滴的TextView */
	private TextView tvRainRain;

	/** 雨滴进度条Layout */
	private LinearLayout llRainImage;

	/** 雨滴锁 */
	private TextView tvRainLock;

	/** 雨滴进度条上面的进度提示 */
	private TextView tvRainProgress;

	/** 改变后的雨滴进度条的params */
	private RelativeLayout.LayoutParams paramsrLlRainImage;

	/** 改变后的雨滴进度条的最外层布局的params */
	private LinearLayout.LayoutParams paramsrLlRainShowStask;

	/** 点击雨滴后显示每日任务的缩放动画 */
	private ScaleAnimation mScaleAnimationStaskShow;

	/** 每日任务隐藏后重新显示雨滴进度条的缩放动画 */
	private ScaleAnimation mScaleAnimationShow;

	/** 隐藏每日任务的缩放动画 */
	private ScaleAnimation mScaleAnimationHeid;

	/** 雨滴进度条上面的提示文本语 */
	private TextView tvRainDescrable;

	/** 雨滴进度条的高度 */
	private int mLlRainImageHeight;

	/** 是否显示每日任务 */
	private boolean isShowStask = false;

	/** 每日任务的最外层Layout */
	private LinearLayout llTaskOut;

	/** 每日任务的Title */
	private TextView tvTaskTitle;

	/** 每日任务Item的Layout */
	private LinearLayout llTask;

	/** 花仙子进度条上的动画显示 */
	private LinearLayout llFlower;

	/** 花仙子进度条上的按钮 */
	private Button btnButton;

	/** handle 延迟变化和跳转 */
	private Handler handler = new Handler() ;

	/** 是否是等待加载中的显示 */
	@Override
	public boolean isLoadingShow()
	{
		// Returns true unconditionally; the loading layout is later hidden by startInit once both
		// requests have succeeded.
		return true;
	}

	/** PopuWindow */
	private PopupWindow pop;

	/** PopuWindow的Layout */
	private LinearLayout lLPopupWindow;

	/** PopuWindow上的任务栏 */
	private LinearLayout lLPoWTask;

	/** PopuWindow上的排行 */
	private LinearLayout lLPoWRank;

	/** PopuWindow上的规则 */
	private LinearLayout lLPoWRule;

	/** PopuWindow上的任务栏文本 */
	private TextView tVPoWTask;

	/** PopuWindow上的排行文本 */
	private TextView tVPoWRank;

	/** PopuWindow上的规则文本 */
	private TextView tVPoWRule;

	/** PopuWindow的Layout的Params */
	private LinearLayout.LayoutParams paramsrRlPopuWindow;

	/** 花仙子等级模块下的动画 */
	private NoTouchWebView webview;

	/** 进度条的高度 */
	private int potHeight;

	/** 进度条下的动画的高度 */
	private int gifImageHeight;

	/** 花仙子等级模块下的动画的Params */
	private LinearLayout.LayoutParams paramsrRlFlower;
	/** 动画需要跳转的URL */
	private String[] urlArrays;

	/** 花仙子的主界面加载及数据缓存 */
	private FlowerFaeryModel parseFlowerFaeryModel;

	/** 自己的信息 */
	private User extUser;

	/** 本地的用户Id */
	private String mUserId;

	/** 服务器定义的未解锁的标签 */
	private String Lock = "L";

	/** 服务器定义的已解锁的标签 */
	private String Nulock = "U";

	/** 判断是否有升级任务 */
	private String isHaveUpGradeTask = null;

	/** 花仙子Title */
	private FlowerFaeryTitle mTilte;

	/** Title的容器 */
	private LinearLayout llMainTitle;

	/** 主模块的View */
	private View mianView;

	/** 请求次数 */
	private int ApiNumber = 0;

	/** 是否是第一次进入花仙子 */
	private boolean First = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The root is kept in mParent, so it is inflated once per fragment instance and reused
		// when the view is recreated.
		if (mParent == null)
		{
			mParent = View.inflate(getContext(), R.layout.flowerfaery, null);
		}
		// A reused root may still be attached to its previous container, and adding a view that
		// already has a parent throws, so it is detached first.
		ViewGroup view = (ViewGroup) mParent.getParent();
		if (view != null)
		{
			view.removeView(mParent);
		}
		llLoad = (LinearLayout) mParent.findViewById(R.id.ll_load);
		// Both requests read this id, so it must be set before onResume sends them.
		mUserId = String.valueOf(UserManager.getUserId());
		return mParent;
	}

	/** 保存主模块的View并查找控件 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Kept because init runs later from the network callbacks and needs the root to find the
		// title container.
		mianView = view;
		findView(view);
	}

	/** 加载中的布局 */
	private LinearLayout llLoad;

	/** 申请服务器数据 */
	private void sendApi()
	{
		ParamBuild param = ParamBuild.create().add("cmd", "Secret.getFlowerFairyReward").add("ownerUserId", mUserId);
		BaseApi.requestApi(param, new BaseGirlListener()
		{
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data)
			{
				// extUser is looked up by the owner id from the parsed model, so parsing must come
				// first.
				parseFlowerFaeryModel = FlowerFaeryModel.parseFlowerFaeryModel(data);
				extUser = data.getExtUser(parseFlowerFaeryModel.ownerUserId);
				// The server time from this response is written into the friend preferences under
				// "isFlowerFearyTime".
				Pref.getUserFriend().put("isFlowerFearyTime", parseFlowerFaeryModel.serverTime);
				startInit();
			}
		});
	}

	/** onResume申请服务器数据 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Resetting the counter means every resume waits for two fresh successes. For example, 0
		// after reset, 1 after the first reply and 2 after the second, which triggers init.
		ApiNumber = 0;
		sendApi();
		sendApiForTask();
	}

	/** 申请服务器数据,判断是否有升级任务 */
	private void sendApiForTask()
	{

		ParamBuild param = ParamBuild.create().add("cmd", "Secret.checkValidTaskByUser").add("taskType", "upgrade")
				.add("userId", mUserId);

		BaseApi.requestApi(param, new BaseGirlListener()
		{
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data)
			{
				// JsonElement.toString gives the JSON text, so a numeric zero becomes "0", the
				// value that addTitle, the popup dismiss listener and the menu click compare
				// against.
				isHaveUpGradeTask = data.res.getAsJsonObject().get("count").toString();
				startInit();
			}

			// Only delegates to the base handler and never calls startInit, so a failure here
			// leaves the counter below 2 for this resume.
			@Override
			public void onError(Request<ApiResponse> request, DescribableException error)
			{
				super.onError(request, error);
			}
		});

	}

	/** 两个请求都返回后才初始化界面 */
	protected void startInit()
	{
		// Both sendApi and sendApiForTask call this on success. The interface is built only when
		// the count reaches 2, so init runs once both answers have arrived, in either order. If
		// either request never succeeds, init does not run from that resume, nor once the page has
		// been left.
		ApiNumber++;
		// getActivity is null once the fragment is detached, so a late reply builds nothing.
		if (ApiNumber >= 2 && getActivity() != null)
		{
			hideLoading();
			llLoad.setVisibility(View.GONE);
			init(mianView);
		}
	}

	/** 初始化界面 */
	private void init(View view)
	{
		mScreemWidth = DeviceUtil.getScreenWidth(getContext());
		mScreemHeight = DeviceUtil.getScreenHeight(getContext());
		// Order matters here. The animations use mScreemWidth as a pivot. addPopupWindow must run
		// before addTitle, because startFlash and endFlash touch lLPoWTask and
		// paramsrRlPopuWindow. setParams must run before initData, because changeLlRainProgress
		// edits paramsrLlRainImage and reads mLlRainImageHeight.
		createAnimation();
		addPopupWindow();
		addTitle(view);
		setParams();
		initData();
		// One second after the interface is built, the task panel opens through showEveryDayTask,
		// which does nothing unless the status is "U". If the panel is already marked shown, it is
		// only made visible, with no animation.
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				if (!isShowStask)
				{
					showEveryDayTask();
				} else
				{
					llRainShowStask.setVisibility(View.GONE);
					isShowStask = true;
					llTaskOut.setVisibility(View.VISIBLE);
				}
			}
		}, 1000);
	}

	/** 创建动画 */
	private void createAnimation()
	{
		// Pivots are absolute pixels from integer division. With a width of 1080, 1080 / 10 * 2 =
		// 216, and the pivot y is 0, so the panel grows from a point near the top left.
		mScaleAnimationStaskShow = new ScaleAnimation(0, 1.0f, 0, 1.0f, mScreemWidth / 10 * 2, 0);
		mScaleAnimationStaskShow.setDuration(500);

		// With a width of 1080, the pivot is 1080 / 20 * 5 = 270.
		mScaleAnimationShow = new ScaleAnimation(0, 1.0f, 0, 1.0f, mScreemWidth / 20 * 5, 0);
		mScaleAnimationShow.setDuration(200);

		// Runs the show animation in reverse around the same pivot, so the panel shrinks toward
		// the point it grew from.
		mScaleAnimationHeid = new ScaleAnimation(1.0f, 0, 1.0f, 0, mScreemWidth / 10 * 2, 0);
		mScaleAnimationHeid.setDuration(500);
		mScaleAnimationHeid.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Hiding the panel brings the rain strip back only after the shrink ends, and the
				// strip scales in over 200 ms.
				llRainShowStask.setVisibility(View.VISIBLE);
				llRainShowStask.startAnimation(mScaleAnimationShow);
			}
		});
	}

	/** addTitle */
	private void addTitle(View view)
	{
		mTilte = new FlowerFaeryTitle(getContext());

		// The title height, like every other size on this screen, goes through PosterUtil.px
		// before use.
		mTilte.paramsLlTitle.height = PosterUtil.px(getContext(), 120);

		mTilte.llTitle.setBackgroundResource(R.color.transparent);
		mTilte.tvLeft.setBackgroundResource(R.drawable.back);
		mTilte.tvMain.setText("花仙子养成记");
		mTilte.tvMain.setTextColor(Color.parseColor("#535353"));
		llMainTitle = (LinearLayout) view.findViewById(R.id.ll_flowerfa_mian);
		llMainTitle.removeAllViews();
		llMainTitle.addView(mTilte.view);

		mTilte.setRightBackGround(R.drawable.flowerfae_menu);

		// The right text acts as the menu icon, so its text is cleared and only its background
		// shows.
		mTilte.getRightText().setText("");

		// Any value other than "0", null included, counts as having an upgrade task and starts the
		// flashing icon.
		if (!"0".equals(isHaveUpGradeTask))
		{
			startFlash();
		} else
		{
			endFlash();
		}

		mTilte.getRightText().setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The menu icon toggles the popup. The popup's dismiss listener restarts the flash
				// when tasks exist.
				if (pop.isShowing())
				{
					pop.dismiss();
				} else
				{
					// The flash stops before the popup opens, and the popup is anchored under the
					// right text after a 100 ms delay.
					if (!isHaveUpGradeTask.equals("0"))
						endFlash();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							pop.showAsDropDown(mTilte.getRightText());
						}
					}, 100);
				}
			}
		});
	}

	/** 停止点击升级页面的动画 */
	private void endFlash()
	{
		// Swaps the animated background back to the static menu icon and restores the smaller
		// sizes: a 72 square, a 28 right margin, and a title width of the screen less px(200).
		mTilte.getRightText().setBackgroundResource(R.drawable.flowerfae_menu);

		int witdh = 72;
		int leftMarg = 28;
		paramsrRlPopuWindow.topMargin = PosterUtil.px(getContext(), 10);
		mTilte.paramsTvLeft.rightMargin = PosterUtil.px(getContext(), 0);
		mTilte.paramsTvRight.width = PosterUtil.px(getContext(), witdh);
		mTilte.paramsTvRight.height = PosterUtil.px(getContext(), witdh);
		mTilte.paramsTvRight.rightMargin = PosterUtil.px(getContext(), leftMarg);

		mTilte.paramsTvMain.width = mScreemWidth - PosterUtil.px(getContext(), 200);
	}

	/** 升级页面的动画 */
	private void startFlash()
	{

		lLPoWTask.setBackgroundResource(R.anim.flower_task_prompt_item_anim);
		// The cast holds only if the resource is an animation-list, whose background is an
		// AnimationDrawable. The same holds for the title icon below.
		AnimationDrawable animDraItem = (AnimationDrawable) lLPoWTask.getBackground();
		animDraItem.start();

		mTilte.getRightText().setBackgroundResource(R.anim.flower_task_prompt_anim);
		AnimationDrawable animDra = (AnimationDrawable) mTilte.getRightText().getBackground();
		animDra.start();

		// The flashing icon is larger, a 120 square with no margin, so the main title narrows to
		// the screen less px(240) and the left view gains a 20 right margin.
		int witdh = 120;
		int leftMarg = 0;
		mTilte.paramsTvLeft.rightMargin = PosterUtil.px(getContext(), 20);
		paramsrRlPopuWindow.topMargin = PosterUtil.px(getContext(), 0);
		mTilte.paramsTvRight.width = PosterUtil.px(getContext(), witdh);
		mTilte.paramsTvRight.height = PosterUtil.px(getContext(), witdh);
		mTilte.paramsTvRight.rightMargin = PosterUtil.px(getContext(), leftMarg);
		mTilte.paramsTvMain.width = mScreemWidth - PosterUtil.px(getContext(), 240);
	}

	/** addPopupWindow */
	private void addPopupWindow()
	{
		View view = View.inflate(getContext(), R.layout.flower_popupwindow, null);
		lLPopupWindow = (LinearLayout) view.findViewById(R.id.ll_flowerfae_popupwindow);
		// The popup body is fixed at px(264) by px(255). endFlash and startFlash later change only
		// its top margin.
		paramsrRlPopuWindow = new LinearLayout.LayoutParams(PosterUtil.px(getContext(), 264), PosterUtil.px(getContext(), 255));
		paramsrRlPopuWindow.rightMargin = PosterUtil.px(getContext(), 20);
		paramsrRlPopuWindow.topMargin = PosterUtil.px(getContext(), 10);
		lLPopupWindow.setLayoutParams(paramsrRlPopuWindow);
		lLPoWTask = (LinearLayout) view.findViewById(R.id.ll_flowerfae_popupw_task);
		lLPoWRank = (LinearLayout) view.findViewById(R.id.ll_flowerfae_popupw_rank);
		lLPoWRule = (LinearLayout) view.findViewById(R.id.ll_flowerfae_popupw_rule);
		tVPoWTask = (TextView) view.findViewById(R.id.tv_flowerfae_popupw_task);
		tVPoWRank = (TextView) view.findViewById(R.id.tv_flowerfae_popupw_rank);
		tVPoWRule = (TextView) view.findViewById(R.id.tv_flowerfae_popupw_rule);

		// All three entries route to this fragment's onClick, which tells them apart by view id.
		lLPoWTask.setOnClickListener(this);
		lLPoWRank.setOnClickListener(this);
		lLPoWRule.setOnClickListener(this);

		tVPoWTask.setTextColor(Color.WHITE);
		tVPoWRank.setTextColor(Color.WHITE);
		tVPoWRule.setTextColor(Color.WHITE);

		pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set together with outside-touchable, so touches outside the
		// window dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// Closing the popup restarts the flash while upgrade tasks remain, undoing the endFlash
		// call made before it opened.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener()
		{

			@Override
			public void onDismiss()
			{
				if (!isHaveUpGradeTask.equals("0"))
					startFlash();
			}
		});
	}

	/** findView */
	private void findView(View view)
	{
		llMain = (LinearLayout) view.findViewById(R.id.ll_flower_mian);
		llLeverShow = (LinearLayout) view.findViewById(R.id.ll_flower_lever);
		llRainShowStask = (LinearLayout) view.findViewById(R.id.il_flower_show_stask);
		llRainShowStaskMain = (LinearLayout) view.findViewById(R.id.ll_flower_show_stask);
		rlRain = (RelativeLayout) view.findViewById(R.id.rl_flowerfa_rain);
		tvRainRain = (TextView) view.findViewById(R.id.tv_flowerfa_rain_rian);
		llRainImage = (LinearLayout) view.findViewById(R.id.ll_flowerfa_rain_image);
		tvRainLock = (TextView) view.findViewById(R.id.tv_flowerfa_rain_lock);
		tvRainProgress = (TextView) view.findViewById(R.id.tv_flowerfa_rain_progress);
		tvRainDescrable = (TextView) view.findViewById(R.id.tv_flowerfa_rain_descrable);
		llTask = (LinearLayout) view.findViewById(R.id.tv_flower_task);
		llTaskOut = (LinearLayout) view.findViewById(R.id.tv_flower_task_out);
		tvTaskTitle = (TextView) view.findViewById(R.id.tv_flower_task_title);
	}

	/** 添加大量滚动图片时的背景 */
	@Override
	public void onStart()
	{
		super.onStart();
		// These views are found in onViewCreated, which runs before onStart, so they are non-null
		// here. onStop clears the same three backgrounds.
		llMain.setBackgroundResource(R.drawable.flowerfaery_bg);
		tvRainLock.setBackgroundResource(R.drawable.flowerfa_lock);
		tvRainRain.setBackgroundResource(R.drawable.flowerfae_rain);
	}

	/** 删除大量滚动图片后的背景 */
	@Override
	public void onStop()
	{
		super.onStop();

		llMain.setBackgroundResource(0);
		tvRainLock.setBackgroundResource(0);
		tvRainRain.setBackgroundResource(0);
	}

	/** 删除大量滚动图片后的背景 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the backgrounds that onStop leaves in place and drops the web view reference.
		llTaskOut.setBackgroundResource(0);
		llRainImage.setBackgroundResource(0);
		tvTaskTitle.setBackgroundResource(0);
		webview = null;

	}

	/** 设置等级动画显示 */
	private void setWebView(final boolean boo)
	{
		// Views are looked up on every call through mianView, the root saved in onViewCreated.
		webview = (NoTouchWebView) mianView.findViewById(R.id.webview);
		llFlower = (LinearLayout) mianView.findViewById(R.id.rl_flowerfae_flower);
		btnButton = (Button) mianView.findViewById(R.id.rl_flowerfae_button);
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// 结束加载网页时，切换控件的显示
				if (view != null)
				{
					// The flower container, button and web view are made visible only once the
					// page has finished loading.
					llFlower.setVisibility(View.VISIBLE);
					btnButton.setVisibility(View.VISIBLE);
					view.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				ToastUtil.shortToast(getContext(), "花仙子动画加载失败");
			}
		});

		// The flower container is half the screen wide and 6/10 of it tall. For example, a height
		// of 1920 gives 192 * 6 = 1152, with a top margin of 1920 / 25 = 76.
		paramsrRlFlower = new LinearLayout.LayoutParams(DeviceUtil.getScreenWidth(getContext()) / 2, DeviceUtil.getScreenHeight(getContext()) / 10 * 6);
		paramsrRlFlower.topMargin = DeviceUtil.getScreenHeight(getContext()) / 25;
		llFlower.setLayoutParams(paramsrRlFlower);

		RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The padding sets the button's touch area. A width of 1080 gives 216 pixels on each side,
		// and the button sits 2/10 of the screen height down.
		int buttonWidth = DeviceUtil.getScreenWidth(getContext()) / 10 * 2;
		paramsButton.topMargin = DeviceUtil.getScreenHeight(getContext()) / 10 * 2;
		btnButton.setLayoutParams(paramsButton);
		btnButton.setPadding(buttonWidth, buttonWidth, buttonWidth, buttonWidth);
		btnButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startFragment(Task.class);
			}
		});

		// Twenty bundled pages, indexes 0 to 19, each loaded as "<name>.html" from the assets
		// folder.
		urlArrays = new String[] {"flower_lev0","flower_lev1", "flower_lev2", "flower_lev3", "flower_lev4", "flower_lev5", "flower_lev6", "flower_lev7", "flower_lev8", "flower_lev9", "flower_lev10", "flower_lev11",
				"flower_lev12", "flower_lev13", "flower_lev14", "flower_lev15", "flower_lev16", "flower_lev17", "flower_lev18", "flower_lev19" };

		webview.getSettings().setJavaScriptEnabled(true); // Web View载入JavaScript
		webview.setBackgroundColor(0); // 背景透明
		webview.setFocusable(false); // 不获取焦点
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 让网页自适应屏幕宽度
		webview.getSettings().setLoadWithOverviewMode(true); // 全屏自适应

		int level = 0;
		if (extUser != null && extUser.getLevel() != null)
		{
			// Integer.parseInt throws NumberFormatException if the level is not a plain integer.
			level = Integer.parseInt(extUser.getLevel());
		}

		String statues = Lock;
		if (parseFlowerFaeryModel != null && parseFlowerFaeryModel.status != null)
		{
			statues = parseFlowerFaeryModel.status;
		}
		// A missing status counts as locked. Locked sets the level to -1, so the lookup below
		// picks index 0, flower_lev0, and the button that opens Task is shown.
		if (statues.equals(Lock))
		{
			btnButton.setVisibility(View.VISIBLE);
			btnButton.setEnabled(true);
			level = -1;
		} else
		{
			btnButton.setVisibility(View.GONE);
			btnButton.setEnabled(false);
		}

		// Levels below 19 use the bundled page for level + 1; for example, level 5 loads
		// flower_lev6.html. Higher levels load from the CDN host, capped at level 30, so level 19
		// loads flower_lev20 and anything above 30 loads flower_lev31.
		if (level < urlArrays.length - 1)
		{
			webview.loadUrl("file:///android_asset/" + urlArrays[level + 1] + ".html");
		} else
		{
			if (level > 30)
			{
				level = 30;
			}
			webview.loadUrl(NetCode.cdnHost() + "/html/flower/flower_lev" + (level + 1) + ".html");
		}
	}

	/** 设置所有的 Style的Params */
	private void setParams()
	{
		potHeight = PosterUtil.px(getContext(), 361);
		gifImageHeight = PosterUtil.px(getContext(), 200);

		LinearLayout.LayoutParams paramsrRlLever = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PosterUtil.px(getContext(), 56));
		paramsrRlLever.topMargin = PosterUtil.px(getContext(), 38);
		llLeverShow.setLayoutParams(paramsrRlLever);

		LinearLayout.LayoutParams paramsrRlRain = new LinearLayout.LayoutParams(PosterUtil.px(getContext(), 336), PosterUtil.px(getContext(), 72));
		paramsrRlRain.topMargin = PosterUtil.px(getContext(), 24);
		paramsrRlRain.leftMargin = PosterUtil.px(getContext(), 35);

		rlRain.setLayoutParams(paramsrRlRain);

		RelativeLayout.LayoutParams paremsTvRain = new RelativeLayout.LayoutParams(PosterUtil.px(getContext(), 57), PosterUtil.px(getContext(), 71));
		paremsTvRain.addRule(RelativeLayout.CENTER_VERTICAL);
		tvRainRain.setPadding(0, PosterUtil.px(getContext(), 25), 0, 0);
		tvRainRain.setLayoutParams(paremsTvRain);

		// Unlike the other sizes, this comes from ScaleCalculator. A quarter of it becomes the top
		// padding of the progress and hint texts.
		mLlRainImageHeight = ScaleCalculator.getInstance().scaleWidthDip(30);
		paramsrLlRainImage = new RelativeLayout.LayoutParams(PosterUtil.px(getContext(), 128), PosterUtil.px(getContext(), 42));
		paramsrLlRainImage.leftMargin = PosterUtil.px(getContext(), 10);
		paramsrLlRainImage.topMargin = PosterUtil.px(getContext(), 25);
		// The bar's left edge aligns with the rain icon's left edge and is then pushed 10 right.
		paramsrLlRainImage.addRule(RelativeLayout.ALIGN_LEFT, R.id.tv_flowerfa_rain_rian);

		llRainImage.setLayoutParams(paramsrLlRainImage);

		LinearLayout.LayoutParams paramsrTvRainLock = new LinearLayout.LayoutParams(PosterUtil.px(getContext(), 28), PosterUtil.px(getContext(), 30));
		paramsrTvRainLock.leftMargin = PosterUtil.px(getContext(), 80);
		paramsrTvRainLock.gravity = Gravity.CENTER_VERTICAL;
		tvRainLock.setLayoutParams(paramsrTvRainLock);

		// The task panel fills the screen width less 28 on each side, and the matching margins
		// center it.
		LinearLayout.LayoutParams paremsTask = new LinearLayout.LayoutParams(mScreemWidth - PosterUtil.px(getContext(), 28) * 2, PosterUtil.px(getContext(), 530));
		paremsTask.leftMargin = PosterUtil.px(getContext(), 28);
		paremsTask.rightMargin = PosterUtil.px(getContext(), 28);
		llTaskOut.setPadding(0, PosterUtil.px(getContext(), 63), 0, 0);
		llTaskOut.setLayoutParams(paremsTask);

		LinearLayout.LayoutParams paramsrTaskTitle = new LinearLayout.LayoutParams(PosterUtil.px(getContext(), 253), PosterUtil.px(getContext(), 55));
		paramsrTaskTitle.gravity = Gravity.CENTER_HORIZONTAL;
		tvTaskTitle.setLayoutParams(paramsrTaskTitle);

	}

	/** initData */
	private void initData()
	{
		// A null model means the reward response could not be parsed, so the screen closes with a
		// network-error toast.
		if (parseFlowerFaeryModel == null)
		{
			ToastUtil.shortToast(getContext(), "网络错误，请重新进入");
			this.finish();
		} else
		{
			if (parseFlowerFaeryModel.status == null)
			{
				// Defaulting the status to locked keeps the later equals calls in this method and
				// in showEveryDayTask from meeting null.
				parseFlowerFaeryModel.status = Lock;
			}

			// 用于显示花仙子等级
			FlowerLevelDisplalyPage leverShow;
			if (Lock.equals(parseFlowerFaeryModel.status))
			{
				// A locked user sees level and dew shown as "0". Only the unlocked branch reads
				// extUser, so that branch needs the owner user to be present in the response.
				leverShow = new FlowerLevelDisplalyPage(getContext(), "0", "0", null, "L");
			} else
			{
				leverShow = new FlowerLevelDisplalyPage(getContext(), extUser.getLevel(), parseFlowerFaeryModel.allReward.allDew, parseFlowerFaeryModel.levelState, parseFlowerFaeryModel.status);
			}
			llLeverShow.removeAllViews();
			llLeverShow.addView(leverShow.view);
			setWebView(true);
			// Shows the day's dew count, or "0" when the reward or its count is missing.
			if (parseFlowerFaeryModel != null && parseFlowerFaeryModel.reward != null && parseFlowerFaeryModel.reward.dewCount != null)
			{
				tvRainRain.setText(parseFlowerFaeryModel.reward.dewCount);

			} else
			{
				tvRainRain.setText("0");
			}

			// Only an unlocked status builds the progress bar and task list. Click listeners are
			// added either way, but showEveryDayTask ignores taps unless the status is "U".
			if (parseFlowerFaeryModel.status.equals("U"))
				changLayout();
			addOnClick();

		}
	}

	/** 改变点击雨滴后的模块设计 */
	private void changLayout()
	{
		changeLlRainProgress();
		initTaskLayout();
	}

	/** 初始化每日任务处的模块 */
	private void initTaskLayout()
	{
		// Icons are indexed by the dex values chosen below, 0 to 8, so the order of this array
		// must match those branches.
		int[] imageIdArray = { R.drawable.pop_upbox_calendaricon, // 签到
		R.drawable.writesecert, // 写秘密
		R.drawable.writediary, // 写日记
		R.drawable.topanddown, // 顶踩
		R.drawable.pop_upbox_bubblesicon, // 冒泡
		R.drawable.replay, // 回复
		R.drawable.pop_upbox_shareicon, // 分享
		R.drawable.bubbling, // 冒泡
		R.drawable.sofa_icon_nor };// 坐沙发

		// Clearing first keeps items from piling up when init runs again on a later resume.
		llTask.removeAllViews();

		for (int j = 0; j < parseFlowerFaeryModel.reward.datas.size(); j++)
		{
			String target = parseFlowerFaeryModel.reward.datas.get(j).target;
            // A target that matches no branch keeps 0 and gets the sign-in icon.
            int dex = 0;
            if (target.equals("userSign")) // 签到
            {
                dex = 0;
            } else if (target.equals("addSubject")) // 写秘密
            {
                dex = 1;
            } else if (target.equals("addDiary")) // 写日记
            {
                dex = 2;
            } else if (target.equals("addSubjectLikeDisLike")) // 顶踩
            {
                dex = 3;
            } else if (target.equals("addComment")) // 冒泡
            {
                dex = 4;
            } else if (target.equals("addComment_re")) // 回复
            {
                dex = 5;
            } else if (target.equals("share")) // 分享
            {
                dex = 6;
            } else if (target.equals("addBubble")) // 冒泡
            {
                dex = 7;
            } else if (target.equals("shafa")) // 坐沙发
            {
                dex = 8;
            }
			// The resource id is stored as a string on the data item before the item page is built
			// from it. The modulo keeps the index inside the array.
			parseFlowerFaeryModel.reward.datas.get(j).leftImageId = imageIdArray[dex % imageIdArray.length]+"";
			FlowerTaskItemPage mTaskItem = new FlowerTaskItemPage(getContext(), parseFlowerFaeryModel.reward.datas.get(j));
			llTask.addView(mTaskItem.view);
		}

	}

	/** 改变滴露进度显示的Layout的Params */
	private void changeLlRainProgress()
	{
		if (!isShowStask)
		{

			llRainShowStask.setVisibility(View.VISIBLE);

		}

		// Width comes from integer division in this order. With a height of 1920 and a width of
		// 1080: 1920 / 150 = 12, 12 * 6 = 72, 72 / 2 = 36, 36 * 13 = 468, plus 1080 / 56 * 4 = 76,
		// giving 544.
		paramsrLlRainShowStask = new LinearLayout.LayoutParams(mScreemHeight / 150 * 6 / 2 * 13 + mScreemWidth / 56 * 4, ViewGroup.LayoutParams.WRAP_CONTENT);
		llRainShowStask.setLayoutParams(paramsrLlRainShowStask);

		int mTodayAllRain = 0; // 今日的最大露水量
		int mTodayRain = 0; // 今天已经获得的露水量

		int mProgress = 0;// 进度条的位置
		int mProgressRain = 0; // 当天的进度百分比
		int mProgressWidth = 0; // 进度真实的宽度
		tvRainProgress.setVisibility(View.VISIBLE);
		llRainImage.setBackgroundResource(R.drawable.flower_lever_rain_bg);
		tvRainLock.setVisibility(View.GONE);

		paramsrLlRainImage.width = PosterUtil.px(getContext(), 220);

		tvRainRain.setText(parseFlowerFaeryModel.reward.dewCount == null ? "0" : parseFlowerFaeryModel.reward.dewCount);
		// 180 is the fill's full design length inside the bar, which is widened to px(220) above.
		mProgressWidth = 180;

		// 如果总的露水量是0，进度条和进度百分比都是0，否则根据露水量计算进度条的长度和实际上的百分比
		mTodayAllRain = Integer.parseInt(parseFlowerFaeryModel.reward.ceilDewCount);
		mTodayRain = parseFlowerFaeryModel.reward.dewCount == null ? 0 : Integer.parseInt(parseFlowerFaeryModel.reward.dewCount);
		if (mTodayAllRain == 0)
		{
			mProgress = 0;
			mProgressRain = 0;
		} else
		{
			// Division comes before multiplication. If px(180) were 360, with a maximum of 20 and
			// 5 earned: 360 / 20 = 18, and 18 * 5 = 90. A full or overfilled day is clamped to
			// px(175).
			mProgress = PosterUtil.px(getContext(), mProgressWidth) / mTodayAllRain * mTodayRain;
			if (mProgress >= PosterUtil.px(getContext(), mProgressWidth))
			{
				mProgress = PosterUtil.px(getContext(), mProgressWidth - 5);
			}
			// For example, 5 of 20 gives 5 * 100 / 20 = 25%. Values above 100 are clamped, for
			// days when more dew was earned than the ceiling.
			mProgressRain = mTodayRain * 100 / mTodayAllRain;
			if (mProgressRain > 100)
			{
				mProgressRain = 100;
			}
		}
		tvRainProgress.setPadding(0, (int) (mLlRainImageHeight / 4), 0, 0);
		tvRainProgress.setText(mProgressRain + "%");

		TextView mImageView = new TextView(getContext());

		mImageView.setBackgroundResource(R.drawable.flower_lever_progress_bg);
		// The fill's width is px(40) plus the progress, so a day at 0% still shows a short stub.
		LinearLayout.LayoutParams paramsImageView = new LinearLayout.LayoutParams(PosterUtil.px(getContext(), 40) + mProgress, PosterUtil.px(getContext(), 27));
		paramsImageView.gravity = Gravity.CENTER_VERTICAL;
		mImageView.setLayoutParams(paramsImageView);
		// Removing the view at index 1 before adding a new fill keeps the bar from gaining another
		// fill child each time init reruns.
		if (llRainImage.getChildCount() > 1)
		{
			llRainImage.removeViewAt(1);
		}
		llRainImage.addView(mImageView);

		// The hint shows only at 60% or below. Its width with a height of 1920 and a width of 1080
		// is (468 - 1080 / 112 * 3) / 10 * 4 = (468 - 27) / 10 * 4 = 176.
		if (mProgressRain <= 60)
		{
			tvRainDescrable.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams((mScreemHeight / 150 * 6 / 2 * 13 - mScreemWidth / 112 * 3) / 10 * 4, ViewGroup.LayoutParams.MATCH_PARENT);
			paramsTextView.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ll_flowerfa_rain_image);
			tvRainDescrable.setPadding(0, (int) (mLlRainImageHeight / 4), 0, 0);
			tvRainDescrable.setLayoutParams(paramsTextView);
			tvRainDescrable.setTextColor(ResUtil.getColor(R.color.white));
		}
	}

	/** 添加点击时机,包括llMain和llRainShowStask */
	private void addOnClick()
	{
		llRainShowStask.setOnClickListener(this);

		llRainShowStaskMain.setOnClickListener(this);

		llMain.setOnClickListener(this);
	}

	/** OnClick */
	@Override
	public void onClick(View v)
	{
		// The base handler sees every click first. The bundle is filled only for the rank and rule
		// entries.
		super.onClick(v);
		Bundle bundle = new Bundle();
		switch (v.getId())
		{
			case R.id.ll_flowerfae_popupw_task:
				startFragment(Task.class);
				pop.dismiss();
				break;
			case R.id.ll_flowerfae_popupw_rank:
				pop.dismiss();
				bundle.putString("status", "FlowerFearyList");
				startFragment(FlowerFearyList.class, bundle);
				break;
			case R.id.ll_flowerfae_popupw_rule:
				bundle.putString("url", Constants.Fairy_Rules_URL);
				startFragment(BaseWebView.class, bundle);
				pop.dismiss();
				break;
			// A tap on the main background only closes an open panel. The shrink animation's end
			// listener then brings back the rain strip.
			case R.id.ll_flower_mian:
				if (isShowStask)
				{
					isShowStask = false;
					llTaskOut.startAnimation(mScaleAnimationHeid);
					llTaskOut.setVisibility(View.GONE);
				}
				break;
			case R.id.ll_flower_show_stask:
			// Both the strip and its inner layout open or close the panel the same way.
			case R.id.il_flower_show_stask:
				showEveryDayTask();
				break;
		}

	}

	/** 显示每日任务 */
	private void showEveryDayTask()
	{
		// Only the unlocked status "U" reacts. For any other status, taps and the delayed call
		// after init do nothing.
		if (parseFlowerFaeryModel.status.equals("U"))
		{
			if (isShowStask)
			{
				isShowStask = false;
				llTaskOut.startAnimation(mScaleAnimationHeid);
				llTaskOut.setVisibility(View.GONE);
			} else
			{
				// The strip hides as the panel opens. It returns only through the hide animation's
				// end listener when the panel closes.
				llRainShowStask.setVisibility(View.GONE);
				isShowStask = true;
				llTaskOut.setVisibility(View.VISIBLE);
				llTaskOut.startAnimation(mScaleAnimationStaskShow);
			}
		}
	}
}
