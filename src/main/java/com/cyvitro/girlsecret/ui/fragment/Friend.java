/*
 * Drives a friend-finding screen that shows four sections of suggested users, a stream of floating
 * "bubble" messages, and a shake gesture that opens a matching dialog. On resume it checks whether
 * the user has tags: without them it shows a questionnaire prompt, and with them it fetches the
 * main data with this fragment as the response listener and then fills the list adapter. Bubble
 * text is fetched separately and paced by a background thread. That thread posts every view change
 * to the handler and polls shared flags: the stop flag set in onDestroy, the on/off toggle saved
 * in Pref, and the pause flag. Shake handling is gated by static flags that keep working across
 * instances.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.event.FeatureChangeEvent;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Bubble;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.model.FriendModel;
import com.cyvitro.girlsecret.model.Reward;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.BubbleItemPage;
import com.cyvitro.girlsecret.ui.page.FlowerFaeryTitle;
import com.cyvitro.girlsecret.ui.page.PageUtils;
import com.cyvitro.girlsecret.ui.widget.ImageViewWithWing;
import com.cyvitro.girlsecret.ui.widget.ShakeListener;
import com.cyvitro.girlsecret.ui.widget.SimpleHeader;
import com.cyvitro.girlsecret.ui.widget.ZrcListView;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.RandomUtil;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own network listener for the main friend data and as the login callback used by the
 * "begin" button.
 */
public class Friend extends BaseFragment implements UserManager.LoginCallback {

	/**
	 * Holds the inflated root across view recreations so the layout is inflated only once per
	 * fragment instance.
	 */
	private View mParent;

	private RelativeLayout mRelativl;
	private LinearLayout mainLayout;
	private LinearLayout mainLL;
	private ZrcListView mainlistView;
	private MListAdapter mListAdapter;
	private List<String> mItemTitleList;
	private TextView mLoading;
	private int mOneFifthScreenWidth;
	/**
	 * The four section lists start empty so the adapter can render before the first response;
	 * onResponseSucceed replaces them.
	 */
	private List<FriendModel> onLineList = new ArrayList<>();
	private List<Feature> mFeature = new ArrayList<>();
	private List<FriendModel> mSimiList = new ArrayList<>();
	private List<FriendModel> mDistList = new ArrayList<>();
	private ApiResponse mAllData;
	/**
	 * Persisted under "IsEndBobbledThread": it is read in initView, flipped by the popup toggle
	 * and forced on when a fetch leaves no bubble data. The bubble thread polls it to fade out or
	 * resume.
	 */
	private boolean mIsEndBobbledThread = false;
	/**
	 * Volatile because it is written on the main thread in onDestroy and read in the background
	 * bubble loop to end it.
	 */
	private volatile boolean mBubbleThreadStop = false;
	private TextView tvQuestTitle;
	/**
	 * Six bubble view slots are reused in rotation, and every bubble animation lasts 3000 ms.
	 */
	final int mBubbleNumber = 6;
	final int mBubbleTime = 3000;
	/**
	 * Static, so it is shared by every instance; while true, endmShakeListener and
	 * startmShakeListener do nothing.
	 */
	private static boolean friendIsPause = false;

	public Friend() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the inflated root on later calls, so state built in initView stays on the same
		// views.
		if (mParent == null) {
			mParent = inflater.inflate(R.layout.friend_fragment, container,
					false);
		}
		// A view can have only one parent, so the reused root is detached from its previous
		// container before it is returned again.
		ViewGroup parent = (ViewGroup) mParent.getParent();
		if (parent != null)
			parent.removeView(mParent);
		return mParent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Guarded because onViewCreated can run again for the same instance, and registering twice
		// would fail.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		initView(view);
	}

	private void initView(View view) {
		mRelativl = (RelativeLayout) view.findViewById(R.id.relativl);
		mRelativl.setVisibility(View.GONE);
		mainLayout = (LinearLayout) view.findViewById(R.id.ll_main_one);
		mainLayout.setVisibility(View.GONE);
		mainLL = (LinearLayout) view.findViewById(R.id.ll_mainLL_first);
		tvQuestTitle = (TextView) view.findViewById(R.id.tv_title_quest);
		mLoading = (TextView) view.findViewById(R.id.loading);
		TextView mBegin = (TextView) view.findViewById(R.id.tv_begin);
		// The button is three fifths of the screen wide and a tenth of its height; a left margin
		// of one fifth centres it. On a 1080 px wide screen that is 648 px wide with 216 px on
		// each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				DeviceUtil.getScreenWidth(getContext()) / 5 * 3,
				DeviceUtil.getScreenHeight(getContext()) / 10);
		params.leftMargin = DeviceUtil.getScreenWidth(getContext()) / 5;
		mBegin.setLayoutParams(params);
		mBegin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Logged-in users go straight to the questionnaire; otherwise login is started
				// with this fragment as callback, and onLoginSuccess continues the flow.
				if (isLogin()) {
					toAnswerQuestion();
				} else {
					toLogin(Friend.this);
				}
			}
		});
		// Section titles are indexed by adapter position 0 to 3: feature, online, similar,
		// distance.
		mItemTitleList = new ArrayList<>();
		mItemTitleList.add(getContext().getResources().getString(
				R.string.feature));
		mItemTitleList.add(getContext().getResources().getString(R.string.online));
		mItemTitleList.add(getContext().getResources()
				.getString(R.string.similar));
		mItemTitleList.add(getContext().getResources().getString(
				R.string.distance));
		// Rounds one fifth of the screen width to the nearest pixel, so 1080 gives 216 and 1082
		// gives 216.4 + 0.5, truncated to 216.
		mOneFifthScreenWidth = (int) (DeviceUtil
				.getScreenWidth(getContext()) / 5.0 + 0.5);
		mainlistView = (ZrcListView) view.findViewById(R.id.listview);
		setTitle(view);
		SimpleHeader header = new SimpleHeader(getContext());
		header.setTextColor(0xff777777);
		header.setCircleColor(0xfffdc1c1);
		mainlistView.setHeadable(header);
		mainlistView.stopLoadMore();
		mListAdapter = new MListAdapter();
		mainlistView.setAdapter(mListAdapter);
		// Pull-to-refresh re-requests the main data; the header is marked successful as soon as
		// the request is issued, before any response arrives.
		mainlistView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				getFriendMainData();
				mainlistView.setRefreshSuccess("加载成功");
			}
		});
		// The bubble area is four fifths of the screen wide and half its height.
		RelativeLayout.LayoutParams mParams2 = new RelativeLayout.LayoutParams(
				mOneFifthScreenWidth * 4,
				DeviceUtil.getScreenHeight(getContext()) / 2);
		// The margins are set on the params object after it is attached; because the layout reads
		// that same object, they still apply on the next layout pass.
		mRelativl.setLayoutParams(mParams2);
		// Integer division runs first, so 216 / 10 = 21 and 21 * 18 = 378 px on a 1080 px screen.
		mParams2.leftMargin = mOneFifthScreenWidth / 10 * 18;
		mParams2.alignWithParent = true;
		mParams2.topMargin = PosterUtil.px(getContext(), 100);
		// Restores the saved bubble on/off choice before any bubble thread can read it.
		mIsEndBobbledThread = Pref.getUserFriend().getBoolean(
				"IsEndBobbledThread", false);
	}

	private void getFriendMainData() {
		// Passes this fragment as the listener, so the result lands in onResponseSucceed or
		// onError; the timeout is 30 seconds.
		BaseApi.requestApi(
				ParamBuild
						.create()
						.add("cmd", "Friend.getMain")
						.add("ownerUserId",
								String.valueOf(UserManager.getUserInfo()
										.getUserId())), this, 30 * 1000);
	}

	private void setTitle(View view) {
		LinearLayout mTilte = (LinearLayout) view
				.findViewById(R.id.ll_add_title);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				DeviceUtil.getScreenWidth(getContext()),
				PosterUtil.px(getContext(), 100));
		mTilte.setLayoutParams(mParams);
		final FlowerFaeryTitle titlePage = new FlowerFaeryTitle(getContext());
		titlePage.tvLeft.setText("蜜缘");
		titlePage.tvLeft.setBackgroundResource(ResUtil
				.getColor(R.color.transparent));
		titlePage.tvMain.setText("找闺蜜");
		titlePage.getRightText().setText("冒泡");
		titlePage.getRightText().setBackgroundResource(
				ResUtil.getColor(R.color.transparent));
		mTilte.addView(titlePage.view);

		// The left title text opens the shake dialog for the current user directly, without
		// shaking.
		titlePage.tvLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PageUtils.shakeDiaLog(getMActivity(),
						String.valueOf(UserManager.getUserInfo().getUserId()),
						true, true);
				StatisticsUtil.onEvent(getActivity(), "findFriendFateClick");
			}
		});
		titlePage.getRightText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showPopupWindow(titlePage.getRightText());
			}
		});
	}

	/**
	 * endmShakeListener is called before friendIsPause is set, because once that flag is true the
	 * call would do nothing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Makes the bubble thread's sleep loop hold rather than count down while the screen is
		// hidden.
		mIsPauseBubble = true;
		endmShakeListener();
		friendIsPause = true;
	}

	/**
	 * Backgrounds cleared here are restored in onResume only on the no-tags branch, which is the
	 * only branch that shows those views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		recycle();
	}

	/**
	 * Clears friendIsPause before calling startmShakeListener so the static shake flag can
	 * actually be cleared.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mLoading.setVisibility(View.GONE);
		friendIsPause = false;
		startmShakeListener();
		// Users with no tags have not completed the questionnaire; they get the guide panel and
		// shakes stay disabled.
		if (UserManager.getUserInfo().getTags() == null
				|| UserManager.getUserInfo().getTags().length == 0) {
			if (isLogin()) {
				UserManager.updateInfo(null);
			}
			mainLL.setVisibility(View.VISIBLE);
			mainLL.setBackgroundResource(R.drawable.guide_question_bg);
			tvQuestTitle.setBackgroundResource(R.drawable.similar_title_bg);
			mainLayout.setVisibility(View.GONE);
			mRelativl.setVisibility(View.GONE);
			hideLoading();
			endmShakeListener();
		} else {
			getFriendMainData();
			// One-shot reminder: the flag is cleared first, and a toast is posted on the handler
			// five minutes later; onDestroy drops it if the fragment goes away first.
			if (Pref.getUserFriend().getBoolean("IsStartBubbleRemind", false)) {
				Pref.getUserFriend().put("IsStartBubbleRemind", false);
				handler.postDelayed(new Runnable() {
					public void run() {
						ToastUtil.shortToast(getContext(),
								ResUtil.getString(R.string.canbubble));
					}
				}, 5 * 60 * 1000);
			}
			// A pending reward is stored as "dew:money:describe" and consumed once by resetting it
			// to "-1". For example, "5:10:text" shows a dialog with 5 dew and 10 money. A
			// description containing a colon splits into more than three parts and shows nothing.
			String mBubbleTimeReward = Pref.getUserFriend().getString(
					"BubbleTimeReward", "-1");
			Pref.getUserFriend().put("BubbleTimeReward", "-1");
			if (!"-1".equals(mBubbleTimeReward)) {
				String[] split = mBubbleTimeReward.split(":");
				Reward extReward = new Reward();
				if (split != null && split.length == 3) {
					extReward.setGainDew(Integer.parseInt(split[0]));
					extReward.setGainMoney(Integer.parseInt(split[1]));
					extReward.setDescribe(split[2]);
					DialogUtils.showGainRainOrGoldDialog(getMActivity(),
							extReward);
				}
			}
			mainLL.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			mRelativl.setVisibility(View.VISIBLE);
			Pref.getUserFriend().put("IsMiYuanShakeListener", false);
		}
		// After the questionnaire is finished, the feature page is either reinitialised, if it is
		// already open and marked shown, or opened and marked shown.
		boolean isCompleteAnswer = Pref.getUserFriend().getBoolean(
				"IsCompleteAnswer", false);
		if (isCompleteAnswer) {
			Pref.getUserFriend().put("IsCompleteAnswer", false);
			if (Pref.getUserFriend().getBoolean("FromShowFeatureIsShow", false)
					&& PageUtils.getShowFeaturePage() != null) {
				PageUtils.getShowFeaturePage().init(
						String.valueOf(UserManager.getUserInfo().getUserId()));
			} else {
				Pref.getUserFriend().put("FromShowFeatureIsShow", true);
				PageUtils.showFeatureDiaLog(getActivity(),
						String.valueOf(UserManager.getUserInfo().getUserId()));
			}
		}
		// While the feature page flag is set, shakes stay disabled, and onResponseSucceed also
		// skips re-enabling them.
		if (Pref.getUserFriend().getBoolean("FromShowFeatureIsShow", false)) {
			endmShakeListener();
		}
		// Every resume merges fresh bubbles; the thread itself starts only on the first successful
		// fetch, because mFistStartBubble is cleared then.
		getBubbleDataFormNet(false);
		mIsPauseBubble = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate rather than onViewCreated so one listener lives as long as the
		// fragment and is stopped in onDestroy.
		initShakeListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PageUtils.initSimilar();
		// Ends the bubble loop at its next check; removing all handler callbacks drops pending
		// bubble moves and the delayed reminder.
		mBubbleThreadStop = true;
		handler.removeCallbacksAndMessages(null);
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
	}

	public void onEventMainThread(FeatureChangeEvent event) {
	}

	private void recycle() {
		// Resource id 0 removes the background drawable.
		mainLL.setBackgroundResource(0);
		tvQuestTitle.setBackgroundResource(0);
	}

	/**
	 * Pixel geometry for the bubble thread: mBubbleMove is screen width / 6 and mBubbleBegin is
	 * 70% of it, both set when the thread starts.
	 */
	int mBubbleBegin;
	int mBubbleListCurrentLeng;
	int mBubbleMove;
	final int mBubbleUpdataTime = 10;// 拉取新数据的间隔次数
	final int mBubbleListLeng = 20;// 顶端存储条数
	private List<BubbleItemPage> itemList;
	/**
	 * Per-slot vertical positions; each scheduled move subtracts mBubbleMove from one slot's
	 * entry, and resets return it to mBubbleBegin.
	 */
	private int[] heights;
	private List<RelativeLayout.LayoutParams> relaParamsList;
	/**
	 * Upper bound passed to RandomUtil for each new bubble's horizontal offset.
	 */
	private int mBubbleMaxLeft = 80;
	/**
	 * Set in onPause and cleared at the end of onResume; the bubble sleep loop reads it.
	 */
	private boolean mIsPauseBubble = false;

	/*
	 * 更新从Net获取的数据到list中,isMoreBubble为false时先去掉与list中最近显示的bubble内容相同的数据
	 */
	public void getBubbleDataFormNet(boolean isMoreBubble) {
		// Uses its own anonymous listener, so bubble responses never reach this fragment's
		// onResponseSucceed.
		ParamBuild param = ParamBuild.create().add("cmd",
				"Bubble.getLatestList");
		BaseApi.requestApi(param, new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data) {
				// The response body is parsed whole into a list of Bubble entries.
				List<Bubble> bobbleLatestList = Bubble.parseList(data
						.jsonString());
				if (!isMoreBubble) {// 删除与list中最近显示的bubble内容相同的数据
					int number = 3;
					// Checks the three most recently shown slots. A negative index gives a
					// negative Java remainder and is skipped, so bubbleListIndex 1 checks slots 1
					// and 0 only.
					for (int i = 0; i < 3; i++) {
						if ((bubbleListIndex - i) % 6 >= 0
								&& bubbleListData.size() > (bubbleListIndex - i)
										% 6) {
							String content = bubbleListData
									.get((bubbleListIndex - i) % 6).content;
							// Compares only the first `number` incoming entries, and number drops
							// with each removal, so at most three duplicates are removed in total.
							// The j-- re-checks the entry that shifted into the removed position.
							for (int j = 0; j < number && j < bobbleLatestList.size(); j++) {
								if (content.equals(bobbleLatestList.get(j).content)) {
									bobbleLatestList.remove(j);
									number--;
									j--;
								}
							}
						}
					}
					// Example: bubbleListIndex 8 gives insertion at 8 % 6 = 2; the cap below then
					// trims from the tail, so older entries after the insertion point are the ones
					// lost. A list shorter than that index takes them at its end.
					bubbleListData.addAll(Math.min(bubbleListIndex % 6, bubbleListData.size()),
							bobbleLatestList);
					mBubbleListCurrentLeng = bubbleListData.size();
					if (mBubbleListCurrentLeng > mBubbleListLeng) {
						bubbleListData = bubbleListData.subList(0,
								mBubbleListLeng);
						mBubbleListCurrentLeng = mBubbleListLeng;
					}
				} else {
					// Entries fetched every tenth cycle go to the front, and the cap below keeps
					// the newest 20.
					bubbleListData.addAll(0, bobbleLatestList);
					mBubbleListCurrentLeng = bubbleListData.size();
					if (mBubbleListCurrentLeng > mBubbleListLeng) {
						bubbleListData = bubbleListData.subList(0,
								mBubbleListLeng);
						mBubbleListCurrentLeng = mBubbleListLeng;
					}
				}
				// An empty list would make the handler's modulo divide by zero, so bubbling is
				// switched off and the choice saved instead.
				if (mBubbleListCurrentLeng == 0) {
					mIsEndBobbledThread = true;
					Pref.getUserFriend().put("IsEndBobbledThread",
							mIsEndBobbledThread);
					ToastUtil.shortToast(getContext(), "冒泡获取数据失败,自动关闭冒泡");
				}
				// Starts the one bubble thread on the first successful fetch, unless the fragment
				// is already being destroyed.
				if (mFistStartBubble && !mBubbleThreadStop) {
					mFistStartBubble = false;
					startBubbleThread(mRelativl);
				}
			}

		}, 10 * 1000);
	}

	/**
	 * Runs on the main thread and is the only place where the bubble thread's view changes are
	 * applied.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int leng;
			switch (msg.what) {
			// What 0 shows a new bubble: obj is the slot view, and arg1 is the data index the
			// thread computed as i % list length.
			case 0:
				BubbleItemPage bubbleItemPage = (BubbleItemPage) msg.obj;
				leng = msg.arg1;
				// Wraps the index again in case the list length changed between sending and
				// handling the message.
				if (leng >= mBubbleListCurrentLeng) {
					leng = leng % mBubbleListCurrentLeng;
				}
				User user = bubbleListData.get(msg.arg1).mUser;
				bubbleItemPage.setUserBubble(user,
						bubbleListData.get(leng).content);
				// A reused slot view may still be attached from an earlier cycle, and must be
				// detached before it can be added again.
				ViewGroup parent = (ViewGroup) bubbleItemPage.view.getParent();
				if (parent != null)
					parent.removeView(bubbleItemPage.view);
				mRelativl.addView(bubbleItemPage.view);
				// Rises from 4x to 1x mBubbleBegin while fading in. On a 1080 px screen
				// mBubbleMove is 180 and mBubbleBegin is 126, so it moves from 504 to 126.
				ShowBobbleAnimation(bubbleItemPage.view, mBubbleTime,
						mBubbleBegin * 4, mBubbleBegin, msg.arg1);
				break;
			// Sent once when bubbling is switched off: it drops queued show messages, fades all
			// six slots, and clears the container after the fade has finished.
			case ENDBUBBLE:
				List<BubbleItemPage> bubbleList = (List<BubbleItemPage>) msg.obj;
				handler.removeMessages(0);
				for (int n = 0; n < mBubbleNumber; n++) {
					AlphaAnimation(bubbleList.get(n).view, true, mBubbleTime, 1,
							0);
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mRelativl.removeAllViews();
					}
				}, mBubbleTime);
				break;
			}
		}
	};

	/**
	 * Background loop that paces the bubbles; every view change is posted to handler. The loop
	 * ends when the fragment is destroyed.
	 */
	private void startBubbleThread(final RelativeLayout relativl) {
		new Thread() {
			public void run() {
				// Computed on the background thread before any message is sent, so the handler and
				// animations always see them set.
				mBubbleMove = DeviceUtil.getScreenWidth(getContext())
						/ mBubbleNumber;
				mBubbleBegin = mBubbleMove / 10 * 7;
				initBubbleData();
				moveBubble();
			};

			public void initBubbleData() {
				relaParamsList = new ArrayList<>();
				itemList = new ArrayList<>();
				// Ten starting heights; only the slot indexes below mBubbleNumber are moved.
				heights = new int[] { mBubbleBegin, mBubbleBegin, mBubbleBegin,
						mBubbleBegin, mBubbleBegin, mBubbleBegin, mBubbleBegin,
						mBubbleBegin, mBubbleBegin, mBubbleBegin };
				for (int i = 0; i < mBubbleNumber; i++) {
					RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					// Each slot gets its own params with top margin mBubbleBegin converted from dp
					// to px; every view is created here once and reused.
					relaParams.topMargin = DensityUtil.dip2px(getContext(),
							mBubbleBegin);
					BubbleItemPage bubbleItemPage = new BubbleItemPage(
							getContext());
					bubbleItemPage.view.setLayoutParams(relaParams);
					relaParamsList.add(relaParams);
					itemList.add(bubbleItemPage);
				}
			}

			public void moveBubble() {
				int i;
				// Each cycle waits about 3 s, shows bubble i in slot i % 6, then after a further 3
				// s shifts the visible slots up by one row.
				bubbleListIndex = 0;
				while (!mBubbleThreadStop) {
					sleepThread();
					if (mBubbleThreadStop)
						break;
					// Marks that a bubble cycle has run, so the next sleepThread either counts
					// down or, if bubbling is off, sends ENDBUBBLE once.
					mChangeBobbleT = true;
					if (!mIsEndBobbledThread && mBubbleListCurrentLeng != 0) {
						i = bubbleListIndex;
						sendMessage(0, itemList.get(i % mBubbleNumber), i
								% mBubbleListCurrentLeng, 0);
					}
					SystemClock.sleep(300);
					// Before six bubbles exist, only slots 0 to bubbleListIndex are moved; after
					// that, all six are.
					for (int j = 0; j < (bubbleListIndex + 1 < mBubbleNumber ? bubbleListIndex + 1
							: mBubbleNumber); j++) {
						final int index = j;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Reads bubbleListIndex when the runnable runs, 3 s after posting,
								// by which time the loop has moved on. The slot matching the
								// current index is reset to the start height, and the oldest child
								// view is removed instead of moved.
								if (index == bubbleListIndex % mBubbleNumber
										&& bubbleListIndex >= mBubbleNumber) {
									heights[bubbleListIndex % mBubbleNumber] = mBubbleBegin;
									if (mRelativl.getChildCount() != 0)
										mRelativl.removeViewAt(0);
								} else if (itemList.size() != 0) {
									translateAnimation(itemList.get(index).view,
											mBubbleTime, heights[index],
											heights[index] - mBubbleMove);
									heights[index] = heights[index]
											- mBubbleMove;
								}
							}
						}, mBubbleTime);
					}
					bubbleListIndex++;
					// Every tenth cycle, prepends newer bubbles (isMoreBubble true).
					if (bubbleListIndex % mBubbleUpdataTime == 0) {
						getBubbleDataFormNet(true);
					}
				}
			}

			public void sleepThread() {
				// Ten ticks of 300 ms gives the 3000 ms pace between bubbles.
				int sleepTime = mBubbleNumber + 4;
				while (sleepTime > 0 && !mBubbleThreadStop) {
					SystemClock.sleep(300);
					// While bubbling is off, the loop spins without counting down; ENDBUBBLE and
					// the resets happen only once, guarded by mChangeBobbleT.
					if (mIsEndBobbledThread) {
						if (mChangeBobbleT) {
							sendMessage(ENDBUBBLE, itemList, 0, 0);
							for (int i = 0; i < heights.length; i++) {
								heights[i] = mBubbleBegin;
							}
							mChangeBobbleT = false;
							bubbleListIndex = 0;
						}
						continue;
					} else if (mChangeBobbleT) {
						if (!mIsPauseBubble) {
							sleepTime--;
						} else {
							// Paused screens keep the countdown at 2 ticks, so the next bubble
							// appears shortly after resume.
							sleepTime = 2;
						}
						continue;
					}
					// Reached only when no cycle has run since the last end, which is the restart
					// after being switched back on; positions and the index start fresh.
					for (int i = 0; i < heights.length; i++) {
						heights[i] = mBubbleBegin;
					}
					break;
				}
			}
		}.start();
	}

	protected static final int ADD = 0;
	/**
	 * Handler code for the fade-out; 0 is the code for showing a bubble.
	 */
	protected static final int ENDBUBBLE = 4;

	/**
	 * Packs a message for the handler: add becomes what, size becomes arg1, age becomes arg2, obj
	 * is passed as is.
	 */
	public void sendMessage(int add, Object obj, int size, int age) {
		Message message = new Message();
		message.arg2 = 0;
		message.arg1 = 0;
		message.what = add;
		message.arg1 = size;
		message.arg2 = age;
		message.obj = obj;
		handler.sendMessage(message);
	}

	public void ShowBobbleAnimation(final View view, int time, int fromY,
			int toY, int index) {
		ObjectAnimator mTranslobjectAnima = ObjectAnimator.ofFloat(view,
				"translationY", fromY, toY);
		mTranslobjectAnima.setDuration(time);
		ObjectAnimator mAlphaObjAnim = ObjectAnimator.ofFloat(view, "alpha",
				0.0f, 1f);
		mAlphaObjAnim.setDuration(time);
		// The horizontal offset uses zero duration, so each bubble jumps to a random x position
		// before it rises and fades in.
		ObjectAnimator translObjAnimX = ObjectAnimator.ofFloat(view,
				"translationX", 0, RandomUtil.randomInt(mBubbleMaxLeft));
		translObjAnimX.setDuration(0);
		translObjAnimX.start();
		AnimatorSet mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(translObjAnimX, mTranslobjectAnima,
				mAlphaObjAnim);
		mAnimatorSet.setDuration(time);
		mAnimatorSet.start();
	}

	/**
	 * Moves the view vertically from formY to toY over durTime, relative to its layout position.
	 */
	public void translateAnimation(final View view, int durTime, int formY,
			int toY) {
		ObjectAnimator translObjAnimY = ObjectAnimator.ofFloat(view,
				"translationY", formY, toY);
		translObjAnimY.setDuration(durTime);
		translObjAnimY.start();
	}

	/**
	 * Fades the view from fully opaque to transparent over durTime.
	 */
	public void AlphaAnimation(final View view, boolean isFillAfert,
			int durTime, int form, int to) {
		ObjectAnimator mAlphaAnimation = ObjectAnimator.ofFloat(view, "alpha",
				1.0f, 0);
		mAlphaAnimation.setDuration(durTime);
		mAlphaAnimation.start();
		Animator.AnimatorListener objectanimator = new Animator.AnimatorListener() {
			public void onAnimationStart(Animator anim) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Clears any view animation still attached once the property fade has finished.
				view.clearAnimation();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		};
		mAlphaAnimation.addListener(objectanimator);
	}

	/**
	 * Counts bubble cycles; it is reset to 0 when the loop starts and when bubbling ends, and is
	 * read on both threads.
	 */
	private int bubbleListIndex = 0;
	private boolean mFistStartBubble = true;
	private boolean mChangeBobbleT = true;
	/**
	 * Holds at most mBubbleListLeng entries after each merge.
	 */
	private List<Bubble> bubbleListData = new ArrayList<>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onError(Request<ApiResponse> request, DescribableException error) {
		ToastUtil.shortToast(getContext(), "刷新失败");
		super.onError(request, error);
	}

	/**
	 * Handles the Friend.getMain response. mAllData must be set before the adapter refreshes,
	 * because image tiles look up users in it.
	 */
	@Override
	protected void onResponseSucceed(Request<ApiResponse> request,
			ApiResponse data) {
		super.onResponseSucceed(request, data);
		hideLoading();
		mAllData = data;
		// Each section list comes from one key of the response object: featureX, onlineList,
		// simiList and distList.
		mFeature = Feature
				.parseList(data.res.getAsJsonObject().get("featureX"));
		onLineList = FriendModel.parseList(data.res.getAsJsonObject().get(
				"onlineList"));
		mSimiList = FriendModel.parseList(data.res.getAsJsonObject().get(
				"simiList"));
		mDistList = FriendModel.parseList(data.res.getAsJsonObject().get(
				"distList"));
		mListAdapter.notifyDataSetChanged();
		// Shakes are re-enabled once data has loaded, unless the feature page flag says that page
		// is showing.
		if (!Pref.getUserFriend().getBoolean("FromShowFeatureIsShow", false)) {
			startmShakeListener();
		}
	}

	/**
	 * Four fixed rows, one per section title. Each row is inflated fresh without view recycling,
	 * so every notify rebuilds all tiles from the current lists.
	 */
	class MListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			View view = View.inflate(getContext(), R.layout.friend_item, null);
			Button mChange = (Button) view.findViewById(R.id.but_change);
			TextView mTitle = (TextView) view.findViewById(R.id.tv_title);
			final LinearLayout llOne = (LinearLayout) view
					.findViewById(R.id.ly_friend_show_one);
			final LinearLayout llTwo = (LinearLayout) view
					.findViewById(R.id.ly_friend_show_two);
			// The change button is shown only in the feature row and reopens the questionnaire.
			mChange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					toAnswerQuestion();
				}
			});
			initItem(llOne, llTwo, position);
			mTitle.setText(mItemTitleList.get(position));
			if (position == 0) {
				setDrawableLeft(mTitle, R.drawable.user);
				mChange.setVisibility(View.VISIBLE);
			} else {
				if (position == 1) {
					setDrawableLeft(mTitle, R.drawable.home);
				}
				if (position == 2) {
					setDrawableLeft(mTitle, R.drawable.like);
				}
				if (position == 3) {
					setDrawableLeft(mTitle, R.drawable.point);
				}
				mChange.setVisibility(View.GONE);
			}
			return view;
		}
	}

	public void setDrawableLeft(TextView text, int drawableId) {
		Drawable drawable = getResources().getDrawable(drawableId);
		// setCompoundDrawables draws nothing unless bounds are set, so the drawable is given its
		// minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		text.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Items at indexes 0 to 4 fill the first row and the rest go to the second, then a "more" tile
	 * is appended to the second. For example, 7 online users put 5 in row one and 2 plus the tile
	 * in row two.
	 */
	public void initItem(LinearLayout llOne, LinearLayout llTwo, int position) {
		switch (position) {
		case 0:
			if (mFeature != null && mFeature.size() != 0) {
				for (int i = 0; i < mFeature.size(); i++) {
					if (i < 5) {
						fillFeatureData(llOne, mFeature.get(i));
					} else {
						fillFeatureData(llTwo, mFeature.get(i));
					}
				}
			} else {
				// An empty section hides only the first row; the second still shows the "more"
				// tile.
				llOne.setVisibility(View.GONE);
			}
			addShowMore(llTwo, position);
			break;
		case 1:
			if (onLineList != null && onLineList.size() != 0) {
				for (int i = 0; i < onLineList.size(); i++) {
					String userId = onLineList.get(i).otherUserId;
					fillImageData(llOne, llTwo, i, userId);
				}
			} else {
				llOne.setVisibility(View.GONE);
			}
			addShowMore(llTwo, position);
			break;
		case 2:
			if (mSimiList != null && mSimiList.size() != 0) {
				for (int i = 0; i < mSimiList.size(); i++) {
					String userId = mSimiList.get(i).otherUserId;
					fillImageData(llOne, llTwo, i, userId);
				}
			} else {
				llOne.setVisibility(View.GONE);
			}
			addShowMore(llTwo, position);
			break;
		case 3:
			if (mDistList != null && mDistList.size() != 0) {
				for (int i = 0; i < mDistList.size(); i++) {
					String userId = mDistList.get(i).otherUserId;
					fillImageData(llOne, llTwo, i, userId);
				}
			} else {
				llOne.setVisibility(View.GONE);
			}
			addShowMore(llTwo, position);
			break;
		}
	}

	private void fillImageData(LinearLayout llOne, LinearLayout llTwo, int i,
			final String userId) {
		// Profile data comes from the users attached to the last main response, keyed by id.
		User user = mAllData.getExtUser(userId);
		final int mWidth = (int) PosterUtil.widthPercentageFloor(getContext(),
				110);
		ImageViewWithWing circleIV = new ImageViewWithWing(getContext(), user);
		LinearLayout.LayoutParams paramsIV = new LinearLayout.LayoutParams(
				mWidth, mWidth);
		paramsIV.rightMargin = (int) PosterUtil.widthPercentageFloor(
				getContext(), 34);
		circleIV.setLayoutParams(paramsIV);
		// Tapping an avatar opens that user's home page with their id.
		circleIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle mBundle = new Bundle();
				mBundle.putString("userId", userId);
				startFragment(OtherHome.class, mBundle);
			}
		});
		if (i < 5) {
			llOne.addView(circleIV.getView());
		} else {
			llTwo.addView(circleIV.getView());
		}
	}

	private void fillFeatureData(LinearLayout ll, final Feature mFeature) {
		ImageView mImageView = new ImageView(getContext());
		int mWidth = (int) PosterUtil
				.widthPercentageFloor(getContext(), 110);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				mWidth, mWidth);
		mImageView.setLayoutParams(layoutParams);
		// The margin is set after the params are attached; it still applies because the view holds
		// that same object.
		layoutParams.rightMargin = (int) PosterUtil.widthPercentageFloor(
				getContext(), 34);
		mImageView.setBackgroundResource(R.color.transparent);
		// The image URL is built from the feature's icon sign; a tap lists friends sharing that
		// feature.
		ImageLoader.getInstance().displayImage(
				PosterUtil.genImageUrl(mFeature.iconSign, "", ""), mImageView);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle mBundle = new Bundle();
				mBundle.putString("cmd", "Friend.getListWithCountByFeature");
				mBundle.putString("feature", mFeature.feature);
				startFragment(FriendDetail.class, mBundle);
			}
		});
		ll.addView(mImageView);
	}

	private void addShowMore(LinearLayout llTwo, final int position) {
		int mWidth = (int) PosterUtil
				.widthPercentageFloor(getContext(), 110);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				mWidth, mWidth);
		TextView mMoreText = (TextView) View.inflate(getContext(),
				R.layout.featurefindfriend_tv, null);
		mMoreText.setGravity(Gravity.CENTER);
		mMoreText.setLayoutParams(layoutParams1);
		// The feature row's tile opens the feature search; every other row opens FriendDetail with
		// the cmd for that section.
		if (position == 0) {
			mMoreText.setText("");
			mMoreText.setBackgroundResource(R.drawable.feature_find_friend);
			mMoreText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startFragment(FeatureFindFriend.class);
				}
			});
		} else {
			mMoreText.setTextColor(ResUtil.getColor(R.color.white));
			mMoreText.setBackgroundResource(R.drawable.friend_feature_bg);
			mMoreText.setText("更多");
			mMoreText.setOnClickListener(new View.OnClickListener() {
				// The bundle belongs to the listener, so one tile reuses it on every click.
				Bundle mBundle = new Bundle();

				@Override
				public void onClick(View arg0) {
					switch (position) {
					case 1:
						mBundle.putString("cmd", "Friend.getOnlineList");
						startFragment(FriendDetail.class, mBundle);
						StatisticsUtil.onEvent(getActivity(),
								"findFriendMoerOnLineClick");
						break;
					case 2:
						mBundle.putString("cmd", "Friend.getSimilarityList");
						mBundle.putString("ownerUserId",
								String.valueOf(UserManager.getUserInfo()
										.getUserId()));
						startFragment(FriendDetail.class, mBundle);
						StatisticsUtil.onEvent(getActivity(),
								"findFriendMoreSimilarClick");
						break;
					case 3:
						mBundle.putString("cmd", "Friend.getDistanceList");
						mBundle.putString("ownerUserId",
								String.valueOf(UserManager.getUserInfo()
										.getUserId()));
						startFragment(FriendDetail.class, mBundle);
						StatisticsUtil.onEvent(getActivity(),
								"findFriendMoreNearbyClick");
						break;
					}
				}
			});
		}
		// A freshly inflated view normally has no parent, so this removal applies only if the view
		// is already attached somewhere.
		ViewGroup parent = (ViewGroup) mMoreText.getParent();
		if (parent != null)
			parent.removeView(mMoreText);
		llTwo.addView(mMoreText);
	}

	@Override
	public boolean isLoadingShow() {
		return true;
	}

	private PopupWindow mPopupWindow;
	private TextView mControlBubble;
	private ImageView mControlBubbleImage;

	private void showPopupWindow(View view) {
		View mPwView = View.inflate(getContext(), R.layout.friend_popupwindow,
				null);
		mControlBubble = (TextView) mPwView.findViewById(R.id.tv_controlmp);
		mControlBubbleImage = (ImageView) mPwView
				.findViewById(R.id.tv_controlmp_image);
		// The label and icon reflect the current switch, offering to start bubbling when it is off
		// and to stop it when it is on.
		if (mIsEndBobbledThread) {
			mControlBubble.setText(ResUtil.getString(R.string.start_bubble));
			mControlBubbleImage.setImageResource(R.drawable.findfred_open_bubbling);
		} else {
			mControlBubble.setText(ResUtil.getString(R.string.end_bubble));
			mControlBubbleImage.setImageResource(R.drawable.findfred_stop_bubbling);
		}
		// Both popup entries route to this fragment's onClick, which tells them apart by view id.
		mControlBubble.setOnClickListener(this);
		TextView mWriteBubble = (TextView) mPwView.findViewById(R.id.tv_maopao);
		mWriteBubble.setOnClickListener(this);
		// Measuring with unspecified specs gives the content's natural size, which becomes the
		// popup size.
		mPwView.measure(0, 0);
		mPopupWindow = new PopupWindow(mPwView, mPwView.getMeasuredWidth(),
				mPwView.getMeasuredHeight());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable is set together with outside touch so that tapping outside
		// dismisses the window.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAsDropDown(view,
				-(int) PosterUtil.heightPercentageCeil(getContext(), 20),
				(int) PosterUtil.heightPercentageCeil(getContext(), 20));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_maopao:
			Bundle bundle = new Bundle();
			bundle.putString(SendShortMessage.State, SendShortMessage.Bubble);
			startFragment(SendShortMessage.class, bundle);
			mPopupWindow.dismiss();
			break;
		case R.id.tv_controlmp:
			// Flips and saves the switch; the bubble thread notices within one 300 ms tick and
			// fades out or resumes.
			mIsEndBobbledThread = !mIsEndBobbledThread;
			Pref.getUserFriend().put("IsEndBobbledThread", mIsEndBobbledThread);
			mPopupWindow.dismiss();
			break;
		}
	}

	private ShakeListener mShakeListener = null;
	private long beforShakeTime;

	/**
	 * Shakes are disabled right after starting the listener and stay off until onResume or a data
	 * load enables them.
	 */
	private void initShakeListener() {
		mShakeListener = new ShakeListener(getContext());
		mShakeListener.start();
		endmShakeListener();
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				if (!IsEndShakeListener()) {
					long currentTimeMillis = System.currentTimeMillis();
					// Ignores shakes less than 3 seconds after the last one handled.
					if (currentTimeMillis - beforShakeTime >= 3 * 1000) {
						beforShakeTime = currentTimeMillis;
						boolean isMiYuanShakeListener = Pref.getUserFriend()
								.getBoolean("IsMiYuanShakeListener", false);
						// One-shot flag: when set, the shake restarts the already open shake page
						// instead of opening a new dialog.
						if (isMiYuanShakeListener) {
							Pref.getUserFriend().put("IsMiYuanShakeListener",
									false);
							if (PageUtils.getShakePage() != null) {
								PageUtils.getShakePage()
										.startAnimAndVibratoAndGetData();
							}
						} else {
							if (PageUtils.getSimilarFriendDialog() != null) {
								PageUtils.getSimilarFriendDialog().dismiss();
							}
							// Opening a dialog on a finishing activity is skipped; this return
							// also skips disabling shakes and the statistics event.
							if (getMActivity().isFinishing())
								return;
							PageUtils.shakeDiaLog(
									getActivity(),
									String.valueOf(UserManager.getUserInfo()
											.getUserId()), false, true);
						}
						// Each handled shake disables further shakes until startmShakeListener
						// runs again.
						endmShakeListener();
						StatisticsUtil.onEvent(getActivity(),
								"findFriendShakeNum",
								(isMiYuanShakeListener ? "miyuan" : "friend"));
					}
				}
			}
		});
	}

	/**
	 * Static, so a change made by any instance applies to every one of them.
	 */
	public static boolean isEndShakeListener = false;

	public static void endmShakeListener() {
		if (!friendIsPause) {
			isEndShakeListener = true;
		}
	}

	public static void startmShakeListener() {
		if (!friendIsPause) {
			isEndShakeListener = false;
		}
	}

	public static boolean IsEndShakeListener() {
		return isEndShakeListener;
	}

	@Override
	public void onLoginSuccess(UserInfo userInfo) {
		// A user who already completed the questionnaire is asked in a prompt before retaking it;
		// others go straight to it.
		if (userInfo!=null&&userInfo.isAnswerCommplete()) {
			DialogUtils.showPromptDialog(getActivity(), getString(R.string.complete_question), new View.OnClickListener() {					
				public void onClick(View v) {
					toAnswerQuestion();					
				}
			});
		} else {
			toAnswerQuestion();
		}
	}

	@Override
	public void onLoginFailed(int errCode, String errMsg) {

	}

	private void toAnswerQuestion() {
		Bundle bundle = new Bundle();
		bundle.putString("userId",
				String.valueOf(UserManager.getUserInfo().getUserId()));
		// Tells the questionnaire screen it was opened from this friend screen.
		bundle.putBoolean("IsFromeToFriend", true);
		startFragment(AnswerQuestion.class, bundle);
	}
}
