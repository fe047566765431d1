package com.cyvitro.girlsecret.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost.TabSpec;

import com.android.volley.Request;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.event.RedPointEvent;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.ActionHelper;
import com.cyvitro.girlsecret.model.NewMessageMode;
import com.cyvitro.girlsecret.model.PopupAd;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.AdDialogFragment;
import com.cyvitro.girlsecret.ui.dialog.SignInRemindDialog;
import com.cyvitro.girlsecret.ui.fragment.CreateSubject;
import com.cyvitro.girlsecret.ui.fragment.Diary;
import com.cyvitro.girlsecret.ui.fragment.DiaryPager;
import com.cyvitro.girlsecret.ui.fragment.Friend;
import com.cyvitro.girlsecret.ui.fragment.GirlSecret;
import com.cyvitro.girlsecret.ui.fragment.Me;
import com.cyvitro.girlsecret.ui.widget.AnimationMenu;
import com.cyvitro.girlsecret.ui.widget.AnimationMenuOnClickListener;
import com.cyvitro.girlsecret.utils.DateUtil;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint({"ShowToast", "SimpleDateFormat"})
public class MainActivity extends BaseActivity {

	public static final String TAB_TYPE = "TAB_TYPE";
	public static final int SECRET_TAB = 0;
	public static final int DIARY_TAB = 1;
	public static final int PUBLISH_TAB = 2;
	public static final int FRIEND_TAB = 3;
	public static final int MINE_TAB = 4;

	/**
	 * 显示签到提示
	 */
	private static final int MSG_SHOW_SIGNIN_DIALOG = 5;



	private ArrayList<View> buttons;
	private int currentBtn;

	private static ImageView tvMeMenuImage;
	/**
	 * View
	 */
	private View lin_friend;
	private View lin_home;
	private View lin_mine;

	/**
	 * PopupWindow
	 */
	private PopupWindow mPop;
	private Class<?> fragmentArray[] = { GirlSecret.class, Diary.class,
			CreateSubject.class, Friend.class, Me.class };
	/**
	 * Tab描述
	 */
	private String tabTags[] = { "secret", "diary", "publish", "friend", "mine" };
	private FragmentTabHost mTabHost;


	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle mBundle = getIntent().getExtras();
		if (Pref.get().getBoolean(
				"IS_SHOW_IMG_SPLASH", false)) {
			if (mBundle == null
					|| !mBundle
							.getBoolean("fromImageSplashActivity")) {
				Intent startIntent = new Intent(this, ImageSplashActivity.class);
				Uri mUri = getIntent().getData();
				if (mUri != null) {
					startIntent.setData(mUri);
				}
				startActivity(startIntent);
				finish();
				return;
			}
		} else if (mBundle == null
				|| !mBundle.getBoolean("fromSplashActivity")) {
			Intent startIntent = new Intent(this, SplashActivity.class);
			Uri mUri = getIntent().getData();
			if (mUri != null) {
				startIntent.setData(mUri);
			}
			startActivity(startIntent);
			finish();
			return;
		}

		Pref.get().put("is_show_splash", false);

		if (Pref.get().getBoolean("IsFirstStartApp_2.1.0", true)) {// 首次启动显示引导页
			if (UserManager.isLogin() && UserManager.isChooseMale()) {
				startActivity(new Intent(this, ChooseSexActivity.class));
			} else {
				Intent intent = new Intent(this, GuideActivity.class);
				Uri mUri = getIntent().getData();
				if (mUri != null) {
					intent.setData(mUri);
				}
				startActivity(intent);
			}
			finish();
		} else {
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
			setContentView(R.layout.main_tab_layout);
			SecretApplication.isAppStart = true;
			initView();
			processExtraData();
			PosterUtil.checkVersion(this, false);
			String lastShowDate = Pref.get().getString("last_show_apply_date",
					"");
			String nowDate = DateUtil.format(new Date(), "yyyy-MM-dd");
			boolean isDateSame = false;
			if (!TextUtils.isEmpty(lastShowDate)
					&& lastShowDate.equals(nowDate)) {
				isDateSame = true;
			}
			mNeedShowApplyDialog = isLogin() && !isDateSame
					&& !UserManager.haveFemaleRight()
					&& UserManager.isChooseFemale()
					&& Pref.get().getBoolean("need_choosse_sex", false);

			if (mNeedShowApplyDialog) {
				DialogUtils.showApplyGirlRight(this);
				Pref.get().put("last_show_apply_date",
						DateUtil.format(new Date(), "yyyy-MM-dd"));
			}
			StatisticsUtil.appStartType(this, "launcher");
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		Pref.getUser().remove(Constants.Key.LAST_PAUSED_TIME);
		super.onDestroy();
	}

	public static void setNewNumber() {
		if (tvMeMenuImage != null) {
			tvMeMenuImage.setImageResource(R.drawable.me_new_message);
		}
	}

	private void sendApiCheckNewMessage() {
		String queryTotalUnreadNum = new StringBuilder(String
				.valueOf(CCPSqliteManager.getInstance().queryTotalUnreadNum()))
				.toString();// 查询信息中心新消息总数
		if (mTabHost.getCurrentTab() != 4
				&& !TextUtils.isEmpty(queryTotalUnreadNum)
				&& !"0".equals(queryTotalUnreadNum)) {
			tvMeMenuImage = (ImageView) findViewById(R.id.iv_mine);
			tvMeMenuImage.setImageResource(R.drawable.me_new_message);
		} else {
			String maxIds = "";

			String beFormMaxId = Pref.getUserFriend().getString("MeMessage" + "comment" + "MaxMessageId", "0");
			maxIds = new StringBuilder(String.valueOf(maxIds)).append(beFormMaxId).append(",").toString();

			beFormMaxId = Pref.getUserFriend().getString("MeMessage" + "opinion" + "MaxMessageId", "0");
			maxIds = new StringBuilder(String.valueOf(maxIds)).append(beFormMaxId).append(",").toString();

			beFormMaxId = Pref.getUserFriend().getString("MeMessage" + "system" + "MaxMessageId", "0");
			maxIds = new StringBuilder(String.valueOf(maxIds)).append(beFormMaxId).append(",").toString();

			beFormMaxId = Pref.getUserFriend().getString("MeMessage" + "topicFollow" + "MaxMessageId", "0");
			maxIds = new StringBuilder(String.valueOf(maxIds)).append(beFormMaxId).append(",").toString();

			// 添加friend消息groups
			beFormMaxId = Pref.getUserFriend().getString("FriendApply" + "MaxId", "0");
			maxIds = new StringBuilder(String.valueOf(maxIds)).append(beFormMaxId).toString();

			if(UserManager.getUserId() > 0){
				ParamBuild param = ParamBuild
						.create()
						.add("cmd",
								"Secret.checkNewMessage")
						.add("ownerUserId", UserManager.getUserId())
						.add("maxIds", maxIds)
						.add("groups",
								"comment,opinion,system,topicFollow" + ",friend");

				BaseApi.requestApi(param, new BaseGirlListener() {

					@Override
					protected void onResponseSucceed(
							Request<ApiResponse> request, ApiResponse data) {
						NewMessageMode newMessageMode = NewMessageMode
								.parse(data.res);
						if ((newMessageMode.IsHaveNewMessage()) && (mTabHost.getCurrentTab() != 4)) {
							tvMeMenuImage = (ImageView) findViewById(R.id.iv_mine);
							tvMeMenuImage.setImageResource(R.drawable.me_new_message);
						}
					}
				});
			}
		}
	}

	/**
	 * 连续按两次返回键就退出
	 */
	@Override
	@SuppressLint("ShowToast")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ToastUtil.shortToast(this, R.string.exit_remind);
			// 将后边的数字覆盖到前面
			System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
			// 新纪录一个启动时间
			mHits[mHits.length - 1] = SystemClock.uptimeMillis();
			if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
				finish();
				back = super.onKeyDown(keyCode, event);
			}
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}



	public void handlePushClick(){
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		try{
			if (click != null) {
				String customContent = click.getCustomContent();
				if (!TextUtils.isEmpty(customContent)) {
					JSONObject obj = new JSONObject(customContent);

					// 获取动作
					String action = "";
					if(obj.has("a")) {
						action = obj.getString("a");
					} else {
						action = obj.getString("action");
					}

					// 获取参数
					String params = "";
					if(obj.has("p")) {
						params = obj.getString("p");
					} else {
						params = obj.getString("params");
					}
					
					ActionHelper.handleAction(this, action,params);
				}	
			}
		} catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		handlePushClick();
		sendApiCheckNewMessage();
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			int which = intent.getExtras().getInt(TAB_TYPE, -1);
			switch (which) {
				case SECRET_TAB :
					mTabHost.setCurrentTab(SECRET_TAB);
					setColor(lin_home, R.id.iv_home, 0);
					intent.putExtra(TAB_TYPE, -1);
					break;
				case FRIEND_TAB :
					mTabHost.setCurrentTab(FRIEND_TAB);
					setColor(lin_friend, R.id.iv_friend, 3);
					intent.putExtra(TAB_TYPE, -1);
					break;
				case MINE_TAB :
					mTabHost.setCurrentTab(MINE_TAB);
					setColor(lin_mine, R.id.iv_mine, 4);
					intent.putExtra(TAB_TYPE, -1);
					break;
			}
		}
		if (isLogin() && !mHasSignInRemindDialogChecked) {
			mHasSignInRemindDialogChecked = true;
			int delay = 2000;
			if (mNeedShowApplyDialog) {
				delay += 60000;
			}
			if (mDataFormat == null) {
				mDataFormat = new SimpleDateFormat("yyyyMMdd");
			}

			String today = mDataFormat.format(new Date());
			String lastShowSignInDate = Pref.getUser().getString(
					"LastSignData", "");
			if (!lastShowSignInDate.equals(today)) {
				mhHandler.sendEmptyMessageDelayed(MSG_SHOW_SIGNIN_DIALOG, delay);
			}
		}

		initPopupAd();// 首页有广告，需要在这个界面显示
	}

	@Override
	protected void onPause() {
		super.onPause();
		XGPushManager.onActivityStoped(this);
	}

	
	/**
	 * 获取url中的跳转
	 */
	private boolean processExtraData() {
		Intent intent = getIntent();
		if (intent != null) {
			Uri myURI = intent.getData();  
			if (myURI != null) {
				String params = myURI.getQueryParameter("params");
				String action = myURI.getHost();
				ActionHelper.handleAction(this, action, params);
				return true;
			}
		}
		return false;
	}

	public void onEventMainThread(RedPointEvent event) {
		if (mTabHost.getCurrentTab() != 4) {
			if (tvMeMenuImage == null) {
				tvMeMenuImage = (ImageView) findViewById(R.id.iv_mine);
			}
			tvMeMenuImage.setImageResource(R.drawable.me_new_message);
		}
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 在intent中修改了DATA,要调用此方法
		setIntent(intent);
		processExtraData();
	}

	@SuppressLint("HandlerLeak")
	private Handler mhHandler = new Handler() {

		private SignInRemindDialog signInRemindDialog;

		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 1) {
				View view = (View) (msg.obj);
				view.performClick();
			} else if (msg.what == MSG_SHOW_SIGNIN_DIALOG) {
				if (!isFinishing()
						&& (signInRemindDialog == null || !signInRemindDialog
								.isShowing())) {
					signInRemindDialog = new SignInRemindDialog(MainActivity.this);
					signInRemindDialog.show();
				}
			}
		}
	};


	/**
	 * 广告Handler
	 */
	private Handler adHandler = new Handler();
	/**
	 * 是否需要提示女生身份验证
	 */
	private boolean mNeedShowApplyDialog = false;
	/**
	 * 是否已经显示过签到对话框了
	 */
	private boolean mHasSignInRemindDialogChecked = false;
	/**
	 * 计算双击间隔计算
	 */
	long[] mHits = new long[2];
	private SimpleDateFormat mDataFormat;

	@Override
	public void onResponse(Request<ApiResponse> request, ApiResponse data) {
		super.onResponse(request, data);
	}

	@Override
	public void onError(Request<ApiResponse> request, DescribableException error) {
		super.onError(request, error);
	}

	/**
	 * 初始化视图界面的View
	 */
	private void initView() {
		View lin_diary = findViewById(R.id.lin_diary);
		lin_friend = findViewById(R.id.lin_friend);
		lin_home = findViewById(R.id.lin_home);
		lin_mine = findViewById(R.id.lin_mine);
		tvMeMenuImage = (ImageView) findViewById(R.id.iv_mine);
		View rl_publish = findViewById(R.id.rl_publish);

		buttons = new ArrayList<View>();
		buttons.add(lin_home);
		buttons.add(lin_diary);
		buttons.add(rl_publish);
		buttons.add(lin_friend);
		buttons.add(lin_mine);

		lin_diary.setOnClickListener(this);
		lin_friend.setOnClickListener(this);
		lin_home.setOnClickListener(this);
		lin_mine.setOnClickListener(this);
		rl_publish.setOnClickListener(this);

		lin_diary.setTag(false);
		lin_friend.setTag(false);
		lin_home.setTag(true);
		lin_mine.setTag(false);
		rl_publish.setTag(false);

		currentBtn = lin_home.getId();

		setButtonWidth(rl_publish);
		setButtonWidth(lin_diary);
		setButtonWidth(lin_friend);
		setButtonWidth(lin_mine);
		setButtonWidth(lin_home);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int count = fragmentArray.length;
		for (int i = 0; i < count; i++) {
			// 为每一个Tab按钮设置文字
			TabSpec tabSpec = mTabHost.newTabSpec(tabTags[i]).setIndicator(
					tabTags[i]);
			// 将Tab按钮添加进Tab选项卡中
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
		}
	}

	public void setButtonWidth(View view) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels / 5;
		RelativeLayout.LayoutParams linHomeParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		if(linHomeParams == null) 
			linHomeParams = (RelativeLayout.LayoutParams) new ViewGroup.LayoutParams(
					width, DensityUtil.dip2px(MainActivity.this, 50));
		linHomeParams.width = width;
		view.setLayoutParams(linHomeParams);
	}

	/**
	 * 颜色设置
	 * 
	 * @param view
	 *            被选容器
	 * @param imgRid
	 *            图片ID
	 * @param which
	 *            0：秘密，1：日记，2：发布，3：好友，4：我
	 */
	public void setColor(View view, int imgRid, int which) {
		switch (which) {
		case 0:
			setSelector(view, imgRid, R.drawable.main, R.drawable.main_focus);
			break;
		case 1:
			setSelector(view, imgRid, R.drawable.vote, R.drawable.vote_focus);
			break;
		case 2:
			setSelector(view, imgRid, R.drawable.say, R.drawable.say_focus);
			break;
		case 3:
			setSelector(view, imgRid, R.drawable.mm, R.drawable.mm_focus);
			break;
		case 4:
			setSelector(view, imgRid, R.drawable.me, R.drawable.me_focus);
			break;
		default:
			break;
		}
	}

	private void setSelector(View view, int imgRid, int resId, int focusId) {
		if (view.getId() != currentBtn) {
			ImageView iv = (ImageView) view.findViewById(imgRid);
			boolean btnHasSelected = (Boolean) view.getTag();
			if (btnHasSelected == true) {
				iv.setImageResource(resId);
				view.setTag(false);
			} else {
				allUnselect();
				iv.setImageResource(focusId);
				view.setTag(true);
				currentBtn = view.getId();
			}
		}
	}

	/**
	 * 全部都没有选择
	 */
	public void allUnselect() {
		ColorStateList cslGray = getResources().getColorStateList(R.color.gray);
		setGray(cslGray, 0, R.id.iv_home, R.drawable.main);
		setGray(cslGray, 1, R.id.iv_diary, R.drawable.vote);
		setGray(cslGray, 2, R.id.iv_publish, R.drawable.say);
		setGray(cslGray, 3, R.id.iv_friend, R.drawable.mm);
		setGray(cslGray, 4, R.id.iv_mine, R.drawable.me);
	}

	private void setGray(ColorStateList cslGray, int i, int imgRid, int drawId) {
		ImageView ivHome = (ImageView) buttons.get(i).findViewById(imgRid);
		ivHome.setImageResource(drawId);
		buttons.get(i).setTag(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_diary:
			startFragment(Diary.class);
			break;
		case R.id.lin_home:
			setColor(v, R.id.iv_home, 0);
			mTabHost.setCurrentTab(0);
			break;
		case R.id.iv_diary:
			ToastUtil.shortToast(MainActivity.this, "日记");
			mPop.dismiss();
			break;
		case R.id.rl_publish:
			showMenu(v);
			break;
		case R.id.lin_friend:
			setColor(v, R.id.iv_friend, 3);
			mTabHost.setCurrentTab(FRIEND_TAB);
			break;
		case R.id.lin_mine:
			setColor(v, R.id.iv_mine, 4);
			mTabHost.setCurrentTab(MINE_TAB);
			break;
		default:
			break;
		}
	}

	private void showMenu(View v) {
		final Dialog dialog = new Dialog(this,R.style.dialog_transparent);
		dialog.setContentView(R.layout.pop_menu);
		final AnimationMenu mAnimationMenu = (AnimationMenu) dialog.findViewById(R.id.animationMenu);
		final View view = dialog.findViewById(R.id.btnAnimationMenuMainBtn);
		dialog.findViewById(R.id.rl_click).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mAnimationMenu.isOpened()){
					dialog.dismiss();
				}
			}
			
		});
		mAnimationMenu.setDirection(509);
		mAnimationMenu.setMainBtn(view);
		mAnimationMenu.addSubBtn(R.drawable.dialog_create_subject,0, 0);
		mAnimationMenu.addSubBtn(R.drawable.dialog_create_diary, DensityUtil.dip2px(this, 100), DensityUtil.dip2px(this, 100));
		mAnimationMenu.addSubBtn(R.drawable.dialog_create_subject,DensityUtil.dip2px(this, 100), DensityUtil.dip2px(this, 100));
		mAnimationMenu.addSubBtn(R.drawable.dialog_create_diary,0, 0);
		dialog.show();
		
		// 延迟点击主按钮，让菜单自动展开
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = view;
		mhHandler.sendMessageDelayed(msg, 100);
		mAnimationMenu.setOnMenuShowListener(new AnimationMenu.OnMenuShowListener(){

			@Override
			public void onMenuShow(boolean isShow) {
				if(!isShow){
					dialog.dismiss();
				}
				
			}
			
		});
		mAnimationMenu.setAnimationMenuOnClickListener(new AnimationMenuOnClickListener(){

			@Override
			public void onSubBtnClick(AnimationMenu animationMenu, int index) {
				Bundle bundle = new Bundle();
				switch (index) {
					case 1:
						
						String diaryTime = Pref.get("diary"+UserManager.getUserId()).getString("isTodayWrite", "");
						String todayTime = CreateSubject.formatter.format(new Date()).replace(".", "");
						dialog.dismiss();
						if(!StringUtil.isEmpty(diaryTime) && diaryTime.equals(todayTime)){
							DialogUtils.showPromptDialog(MainActivity.this, R.string.diary_had_wrote_tip, new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putBoolean("isDiary", true);
									startFragment(DiaryPager.class,bundle);
								}
								
							});
						}else{
							bundle.putBoolean("isDiary", true);
							startFragment(CreateSubject.class,bundle);
						}
						StatisticsUtil.onEvent(MainActivity.this, "publishDiaryClick");
						break;
					case 2:
						bundle.putBoolean("isDiary", false);
						startFragment(CreateSubject.class,bundle);
						dialog.dismiss();
						StatisticsUtil.onEvent(MainActivity.this, "publishSecretClick");
						break;
				}
				
			}

			@Override
			public void onMainBtnClick(AnimationMenu animationMenu) {
			}
			
		});
	}
	
	public void setTab(int tabType){
		if(mTabHost != null){
			switch (tabType) {

				case SECRET_TAB :
					mTabHost.setCurrentTab(tabType);
					if(lin_home != null)
					setColor(lin_home, R.id.iv_home, 0);
					break;
				case FRIEND_TAB :
					mTabHost.setCurrentTab(tabType);
					if(lin_friend != null)
					setColor(lin_friend, R.id.iv_friend, 3);
					break;
				case MINE_TAB :
					mTabHost.setCurrentTab(tabType);
					if(lin_mine != null)
					setColor(lin_mine, R.id.iv_mine, 4);
					break;
			}
		}
	}
	
	private void initPopupAd(){
		final long now = System.currentTimeMillis();
		long defaultNextTime = 1;
		try {
			defaultNextTime = Pref.get().getLong("popupAdDialogNextTime", 1);
		} catch (Exception e) {
		}
		final long nextTime = defaultNextTime;
		if(now < nextTime){
			return;
		}
		
		// 请求弹窗广告
		BaseApi.requestApi(ParamBuild.create()
				.add("cmd", "Secret.getPopupAd"),
				new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data) {
				Item<PopupAd> itemRes = PopupAd.parseResult(data.jsonString());
				if(itemRes != null){
					final PopupAd popupAd = itemRes.res();
					if(popupAd != null){
						adHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 判断当前时间是否大于需要显示的广告时间
								if(nextTime == 0 && popupAd.getInterval() > 0){
									Pref.get().put("popupAdDialogNextTime", now+popupAd.getInterval());
								}
								if(nextTime > 0 && now > nextTime && !isFinishing()){
									showPopupAdDialog(popupAd);
									
									// 重新保存，记录显示时间，下次检测的时候就不会出现了。
									// 只有需要当前显示的时候才保存。
									if(popupAd.getInterval() > 0){
										Pref.get().put("popupAdDialogNextTime", now+popupAd.getInterval());
									}else{
										Pref.get().put("popupAdDialogNextTime", 0L);
									}
								}
							}
						}, 5*1000);
					}
				}
			}
		});
	}
	
	/**
	 * 显示弹窗广告
	 * @param popupAd
	 */
	private void showPopupAdDialog(PopupAd popupAd){
		AdDialogFragment newFragment = AdDialogFragment.newInstance(popupAd);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				newFragment.getClass().getCanonicalName());
		if (prev != null) {
			ft.remove(prev);
		}
		if(newFragment != null){
			ft.add(newFragment, newFragment.getClass().getCanonicalName());
			ft.commitAllowingStateLoss();
		}
	}
}
