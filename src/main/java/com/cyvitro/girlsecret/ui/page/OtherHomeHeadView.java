/*
 * Builds and runs the header of another user's home page. It inflates a layout and fills it with
 * that user's avatar, level badge, similarity bubble, counters and feature tags. It also switches
 * the owning OtherHome list between the user's diaries and topic subjects. The constructor calls
 * init, which looks up the views and, only when both the user and OtherHome are non-null, reads
 * the logged-in user and fills the views. Header clicks arrive in onClick, which opens web pages
 * or fragments, logs events, or sets currentStatePayLoad and request params on OtherHome before
 * calling loadListView. addTopicItem is called separately to build the topic row that the topic
 * tab and its items query from.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.tools.CcpChatController;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.TopicModel;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.fragment.BaseWebView;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.fragment.SendShortMessage;
import com.cyvitro.girlsecret.ui.fragment.SignImageLook;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.ArrayList;

public class OtherHomeHeadView extends BasePage{

	private TextView mAddFriend;
	private TextView mBack;
	public TextView mDiary;
	public TextView mTopic;
	private LinearLayout mLlShowTopic;//放置话题布局
	
	private LinearLayout mLLHeadBg;//个人中中 头像跟着滑动时 背景布局
	private ImageView mIvEmptyView;
	private ImageView mHeadImage;	//头像
	private ImageView mTalentKing;	//达人皇冠
	private TextView mHeadLevel;  //等级角标
	private TextView mNickName;
	private TextView mSimilar; //相似度
	private LinearLayout mSimlarBubble;//相似度气泡

	private TextView mSimilarBubbleOne;//最上面煽情的话语
	private TextView mSimilarBubbleTwo;//系统介绍的话语

	private LinearLayout mllSendMessage;
	private LinearLayout mllAddFriend;
	private LinearLayout mSimilarLl;
	
	private LinearLayout mLlOne;//放置特征的布局
	private LinearLayout mLlTwo;
	/**
	 * Built on the first inviteFeature call and reused after that, so every later invite sends the
	 * same owner and other-user ids.
	 */
	private ParamBuild featureInviteParam;
	private LinearLayout mLLFeatureInvite;
	private TextView tvDevelopNumber;
	private TextView tvSignNumber;
	private TextView tvTaskNumber;
	private TextView tvGoldNumber;
	/**
	 * Logged-in user, read once in init; the self checks in addFriend and sendMsg compare the
	 * other user's id against it.
	 */
	private UserInfo mCurrentUser;
	private User mOtherUser;
	/**
	 * Stored by addTopicItem; the topic tab and the topic item clicks read topic ids from its
	 * datas list.
	 */
	private TopicModel mTopicModel;
	private OtherHome mOtherHome;
	private View mTvLine;

	/**
	 * Both the user and otherHome must be non-null for the header to be filled; otherwise init
	 * only looks up the views and wires their listeners.
	 */
	public OtherHomeHeadView(Context context, User o,OtherHome otherHome) {
		super(context, null);
		init(o,otherHome);
	}

	/**
	 * True while the diary tab is selected; each tab case in onClick acts only when its tab is not
	 * already selected, so a repeated click on the same tab reloads nothing.
	 */
	private boolean mCurrentCheckedDiary = true;
	/**
	 * Index of the selected topic, used both into mTopicModel.datas and as a child index of
	 * mLlShowTopic; it starts at 0, which addTopicItem draws as selected.
	 */
	private int crrentCheckedTopic = 0;

	int count = 1;
	@Override
	protected void initPage() {
		if (context == null){
			context = SecretApplication.getInstance();
		}
		// findView reads every child from this inflated view, so the inflation must have happened
		// before init runs.
		view = View.inflate(SecretApplication.getInstance().getApplicationContext(), R.layout.otherhomehead_page, null);
	}

	
	public void init(User o, OtherHome otherHome) {
		// findView runs even when the arguments are null, so the stat, avatar and invite listeners
		// are wired in every case.
		findView();
		if (null != o && null != otherHome) {
			mOtherHome = otherHome;
			mOtherUser = o;
			mCurrentUser = UserManager.getUserInfo();
			initView(o);
		}
	}

	public void showEmpty(int noTopic) {
		mIvEmptyView.setVisibility(View.VISIBLE);
		// noTopic is a drawable resource id shown in the empty-state image.
		mIvEmptyView.setImageResource(noTopic);
	}
	
	public void HideEmpty(){
		// Resource id 0 clears the image before it is hidden.
		mIvEmptyView.setImageResource(0);
		mIvEmptyView.setVisibility(View.GONE);
	}
	
	
	
	private void findView(){
		mTvLine = view.findViewById(R.id.tv_otherhome_line);
		mIvEmptyView = (ImageView) view.findViewById(R.id.iv_empty_view);
		mllSendMessage = (LinearLayout) view.findViewById(R.id.ll_but_sendmesg);
		mllAddFriend = (LinearLayout) view.findViewById(R.id.ll_but_addfriend);
		mAddFriend = (TextView) view.findViewById(R.id.but_addfriend);
		mDiary = (TextView) view.findViewById(R.id.but_diary);
		mTopic = (TextView) view.findViewById(R.id.but_topic);
		mLlShowTopic = (LinearLayout) view.findViewById(R.id.ll_show_topic);
		mLLHeadBg = (LinearLayout) view.findViewById(R.id.ll_homehead_view);
		mHeadImage  = (ImageView) view.findViewById(R.id.iv_head_image);
		mTalentKing = (ImageView) view.findViewById(R.id.iv_head_king);
		mHeadLevel = (TextView) view.findViewById(R.id.tv_head_level);
		mNickName = (TextView) view.findViewById(R.id.tv_nickname);
		mLlOne = (LinearLayout) view.findViewById(R.id.ll_show_one);
		mLlTwo = (LinearLayout) view.findViewById(R.id.ll_show_two);
		mSimilar = (TextView) view.findViewById(R.id.tv_similar);
		mBack = (TextView) view.findViewById(R.id.tv_back);
		tvDevelopNumber = (TextView) view.findViewById(R.id.tv_develop_number);
		tvSignNumber  = (TextView) view.findViewById(R.id.tv_sign_number);
		tvTaskNumber = (TextView) view.findViewById(R.id.tv_task_number);
		tvGoldNumber = (TextView) view.findViewById(R.id.tv_gold_number);
		
		mLLFeatureInvite = (LinearLayout) view.findViewById(R.id.ll_otherhome_feature_invite);
		// Passing this as the listener routes these ids into the switch in onClick.
		view.findViewById(R.id.tv_otherhome_feature_invite).setOnClickListener(this);
		view.findViewById(R.id.ll_develop).setOnClickListener(this);
		view.findViewById(R.id.ll_sign).setOnClickListener(this);
		view.findViewById(R.id.ll_task).setOnClickListener(this);
		view.findViewById(R.id.ll_gold).setOnClickListener(this);
		mHeadImage.setOnClickListener(this);
		
		mSimlarBubble  =(LinearLayout) view.findViewById(R.id.ll_similar_bubble);
		
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The back label hands back handling to the hosting activity instead of going
				// through onClick.
				mBaseActivity.onBackPressed();
			}
		});
	}
	private void initView(User user) {
		mDiary.setOnClickListener(this);
		mTopic.setOnClickListener(this);
		if (view != null) {
			
			if (null == mHeadImage) {
				mHeadImage = (ImageView) view.findViewById(R.id.iv_head_image);
			}
			// When isFriend is "1", the row gets an already-friends label and no listener, so
			// tapping it never reaches addFriend; any other value wires the row.
			if (mOtherUser.isFriend.equals("1")) {
				mAddFriend.setText("已经是闺蜜");
			}else {
				mllAddFriend.setOnClickListener(this);
			}
			mllSendMessage.setOnClickListener(this);
			// The header starts in the diary state, which matches mCurrentCheckedDiary being true,
			// and the topic row stays hidden until the topic tab is picked.
			mDiary.setBackgroundResource(R.drawable.homepage_left_check);
			mTopic.setBackgroundResource(R.drawable.homepage_right_normal);
			mLlShowTopic.setVisibility(View.GONE);
			
			popupSimlarBubble(user);
			
			setTextView(user);
			ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(user.getHeadImageSign()), mHeadImage);
			// Only girls show the level badge and, if they are talents, the crown; for other users
			// the avatar background is kept but made fully transparent (alpha 0), and for girls it
			// is set back to 255.
			if (!user.isGirl()) {
				mHeadLevel.setVisibility(View.GONE);
				if (null != mHeadImage && null != mHeadImage.getBackground()) {
					mHeadImage.getBackground().setAlpha(0);
				}
				mTalentKing.setVisibility(View.GONE);
			}else {
				mHeadLevel.setVisibility(View.VISIBLE);
				if (user.isTalent()) {
					mTalentKing.setVisibility(View.VISIBLE);
				}else {
					mTalentKing.setVisibility(View.GONE);
				}
				if (null != mHeadImage && null != mHeadImage.getBackground()) {
					mHeadImage.getBackground().setAlpha(255);
				}
			}
			
			mHeadLevel.setGravity(Gravity.CENTER);
			mHeadLevel.setText("LV." + user.getLevel());
			RelativeLayout.LayoutParams paremaslevel3 = new RelativeLayout.LayoutParams(PosterUtil.px(context, 65),PosterUtil.px(context, 65));
			// The margin is one twentieth of the screen width, e.g. 1080 px gives 54 px; the
			// similarity label below gets the same right margin.
			paremaslevel3.leftMargin = (int)(DeviceUtil.getScreenWidth(context) / 20 );
			
			mBack.setLayoutParams(paremaslevel3);
			RelativeLayout.LayoutParams paremaslevel4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paremaslevel4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paremaslevel4.rightMargin = (int)(DeviceUtil.getScreenWidth(context) / 20 );
			paremaslevel4.topMargin =PosterUtil.px(context, 20);
			mSimilar.setText(user.getSimilarity());
			mSimilar.setLayoutParams(paremaslevel4);
			mNickName.setText(user.nickName);
			// Clearing both rows first stops a repeated initView call from stacking feature views.
			mLlOne.removeAllViews();
			mLlTwo.removeAllViews();
			if (null != user.featureX && user.featureX.size() > 0) {
				mLLFeatureInvite.setVisibility(View.GONE);
				/*
				 * 前4个放第一行，其余放第二行；不足8个时用不可见的占位补齐
				 */
				for (int  i = 0; i < user.featureX.size(); i++) {
					if (i < 4) {
						mLlOne.addView(FillLayoutHelper.createFreatrueTextView(i, user.featureX, context));
					}else {
						mLlTwo.addView(FillLayoutHelper.createFreatrueTextView(i, user.featureX, context));
					}
				}
				// Padding runs only while the count is under 8; with more than 8 tags the second
				// row simply holds every tag past the fourth.
				for (int i = user.featureX.size(); i < 8; i++) {
					TextView mTextView = FillLayoutHelper.createFreatrueTextView(0, user.featureX, context);
					mTextView.setVisibility(View.INVISIBLE);
					mLlTwo.addView(mTextView);
				}
				// With four or fewer tags the second row holds only invisible padding, so it is
				// removed from the layout; e.g. 3 tags leave 5 hidden spacers there.
				if (user.featureX.size() < 5) {
					mLlTwo.setVisibility(View.GONE);
				}
			}else{
				/*
				 * 没有特征的时候 只显示提示
				 */
				mLLFeatureInvite.setVisibility(View.VISIBLE);
				mLlOne.setVisibility(View.GONE);
				mLlTwo.setVisibility(View.GONE);
			}
			
			
		}
	}
	@Override
	public void onClick(View view) {
		// The base class handling runs first for every click, before the id switch.
		super.onClick(view);
		// One bundle is made per click, and only the branches that open a fragment fill it.
		Bundle bundle = new Bundle();
		switch (view.getId()) {
		case R.id.iv_head_image:
			ArrayList<String> signs = new ArrayList<String>();
			// The image viewer opens only for a non-empty sign, with a one-entry list and start
			// position 0.
			if (mOtherUser != null && mOtherUser.getHeadImageSign() != null && !TextUtils.isEmpty(mOtherUser.getHeadImageSign())){
				signs.add(mOtherUser.getHeadImageSign());
				bundle.putSerializable("sign", signs);
				bundle.putInt("pos", 0);
				mOtherHome.startFragment(SignImageLook.class,bundle);
			}
			break;
		case R.id.ll_develop:
			bundle.putString("url", Constants.Fairy_Rules_URL);
			mBaseActivity.startFragment(BaseWebView.class, bundle);
			StatisticsUtil.onEvent(mBaseActivity, "otherHomeFlowerClick");
			break;
		// The sign counter only records an event and opens nothing.
		case R.id.ll_sign:
			StatisticsUtil.onEvent(mBaseActivity, "otherHomeSignClick");
			break;
		case R.id.ll_task:
			bundle.putString("url", Constants.Task_Rules_URL);
			mBaseActivity.startFragment(BaseWebView.class, bundle);
			StatisticsUtil.onEvent(mBaseActivity, "otherHomeTaskClick");
			break;
		case R.id.ll_gold:
			bundle.putString("url", Constants.Money_Rules_URL);
			mBaseActivity.startFragment(BaseWebView.class, bundle);
			StatisticsUtil.onEvent(mBaseActivity, "otherHomeMoneyClick");
			break;
		case R.id.tv_otherhome_feature_invite:
			inviteFeature();
			break;
		case R.id.ll_but_sendmesg:
			sendMsg();
			StatisticsUtil.onEvent(mBaseActivity, "otherHomeMsgClick");
			break;
		case R.id.ll_but_addfriend:
			addFriend();
			StatisticsUtil.onEvent(mBaseActivity, "otherHomeAddFriendClick");
			break;
		case R.id.but_diary:
			// Switching back to diaries sets payload state 1, queries the list by the owner's
			// userId and shows the divider line again.
			if (!mCurrentCheckedDiary){
				mCurrentCheckedDiary = !mCurrentCheckedDiary;
				mLlShowTopic.setVisibility(View.GONE);
				mDiary.setBackgroundResource(R.drawable.homepage_left_check);
				mTopic.setBackgroundResource(R.drawable.homepage_right_normal);
				
				mDiary.setTextColor(ResUtil.getColor(R.color.white));
				mTopic.setTextColor(ResUtil.getColor(R.color.color_F95485));

				mOtherHome.currentStatePayLoad = 1;
					mOtherHome.setParams(ParamBuild.create().add("cmd", "Secret.getDiaryListWithCountByOwner")
							.add("userId", mOtherUser.userId));
					mOtherHome.loadListView();
					if (mTvLine != null) {
						mTvLine.setVisibility(View.VISIBLE);
					}
			}
			break;
		case R.id.but_topic:
			if (mCurrentCheckedDiary){
				mCurrentCheckedDiary = !mCurrentCheckedDiary;
				mLlShowTopic.setVisibility(View.VISIBLE);
				mDiary.setBackgroundResource(R.drawable.homepage_left_normal);
				mTopic.setBackgroundResource(R.drawable.homepage_right_check);
				mTopic.setTextColor(ResUtil.getColor(R.color.white));
				mDiary.setTextColor(ResUtil.getColor(R.color.color_F95485));
				// With topics loaded, state 3 queries the currently selected topic; the divider is
				// hidden only when there is more than one topic. With no topics, state 2 queries
				// with topicId "0" and the divider stays visible.
				if (null != mTopicModel && null != mTopicModel.datas && mTopicModel.datas.size() > 0 ) {
					mOtherHome.currentStatePayLoad = 3;
					mOtherHome.setParams(ParamBuild.create().add("cmd", "Secret.getSubjectListWithCountByTopic")
							.add("topicId", mTopicModel.datas.get(crrentCheckedTopic).id));
					mOtherHome.loadListView();
					if (mTvLine != null && mTopicModel.datas.size() > 1) {
						mTvLine.setVisibility(View.GONE);
					}
				}else {
					if (mTvLine != null) {
						mTvLine.setVisibility(View.VISIBLE);
					}
					mOtherHome.currentStatePayLoad = 2;
					mOtherHome.setParams(ParamBuild.create().add("cmd", "Secret.getSubjectListWithCountByTopic")
							.add("topicId", "0"));
					mOtherHome.loadListView();
				}
			}
			break;
		default:
			break;
		}

	}
	/*
	 * 邀请特征
	 */
	private void inviteFeature() {
		// The params are built once from the ids known at that moment and cached in the field.
		if (null == featureInviteParam) {
			 featureInviteParam = ParamBuild.create().add("cmd", "Friend.invite")
					.add("ownerUserId", mCurrentUser.getUserId()).add("otherUserId", mOtherUser.userId);
		}
		// The result is shown only as a toast, with separate success and failure strings.
		BaseApi.requestApi(featureInviteParam, new BaseGirlListener(){
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data) {
				ToastUtil.longToast(OtherHomeHeadView.this.context, R.string.tv_feature_invite_succeed);
			}
			
			@Override
			protected void onResponseError(Request<ApiResponse> request,
					ApiResponse data) {
				ToastUtil.longToast(OtherHomeHeadView.this.context, R.string.tv_feature_invite_failed);
			}
		});
	}

	/**
	 * 添加闺蜜
	 */
	private void addFriend() {
		/*
		 * 判断登录
		 */
		if (!UserManager.isLogin()) {
			// After a successful login, addFriend runs again so all the checks repeat; a failed
			// login does nothing.
			UserManager.toLogin(context,new UserManager.LoginCallback() {

				@Override
				public void onLoginSuccess(UserInfo userInfo) {
					addFriend();
				}

				@Override
				public void onLoginFailed(int errCode, String errMsg) {
				}

			});
			return;
		}
		/*
		 * 判断添加的不能是自己
		 */
		if (mOtherUser.userId.equals(mCurrentUser.getUserId() + "")) {
			// The current user's id is turned into a string with + "" so it can be compared with
			// the other user's string userId; adding yourself stops here silently.
			return;
		}
		Bundle bundle = new Bundle();
		/*
		 * 判断是否是已经是好友 0:不是 1:是
		 */
		if ("0".equals(mOtherUser.isFriend)) {
			/*
			 *  对方开启防骚扰时：为1只允许女生添加，其他非0值一律不允许
			 */
			if (!TextUtils.isEmpty(mOtherUser.antiHarass) && !"0".equals(mOtherUser.antiHarass) && (!"1".equals(mOtherUser.antiHarass) || !mCurrentUser.isGirl())) {
				
				// Reached when antiHarass is non-empty and not "0", unless it is "1" and the
				// current user is a girl; e.g. "2" blocks everyone, while "1" blocks only
				// non-girls.
				ToastUtil.shortToast(mBaseActivity, "对方开了防骚扰,只加女生,快去申请你的女生特权吧");
				
			}else{
				/*
				 * 判断 一天内只能添加一次
				 */
				long BeforTime = Pref.getUserFriend().getLong("addFriend"+mOtherUser.userId, 0);
				long currentTimeMillis = System.currentTimeMillis();
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a missing pref key reads as 0, so
				// a user with no stored time always passes.
				if (currentTimeMillis - BeforTime < 24 * 60 * 60 * 1000) {
					ToastUtil.shortToast(mBaseActivity,
							ResUtil.getString(R.string.addfriend_end));
				} else {
					// Opens SendShortMessage in its add-friend state, carrying the other user's
					// id.
					bundle.putString(SendShortMessage.State, SendShortMessage.AddFriend);
					bundle.putString("otherUserId", mOtherUser.userId);
					mBaseActivity.startFragment(SendShortMessage.class,bundle);
				}
				
			}
			
		} else {
			// Any isFriend value other than "0", null included, ends here, because
			// "0".equals(null) is false.
			ToastUtil.shortToast(mBaseActivity, "她已经是你的闺蜜啦");
		}

	}
	/*
	 * 发私信
	 */
	private void sendMsg() {
		/*
		 * 判断登录
		 */
		if (!UserManager.isLogin()) {
			// Unlike addFriend, this login call takes no callback, so after logging in the user
			// has to tap again.
			UserManager.toLogin(context);
			return;
		}
		/*
		 * 判断私信对象  ！=自己
		 */
		if (!mOtherUser.userId.equals(mCurrentUser.getUserId() + "")) {
			// Messages to yourself are silently ignored; a user with a null ccpAccount gets a
			// toast instead of a chat.
			if (mOtherUser.ccpAccount == null) {
				ToastUtil.shortToast(context, "对方还是旧版，还没有新版私信账号哦");
			}else {
				CcpChatController.toChatWith(mBaseActivity, mOtherUser);
			}
		}
	}
	/**
	 * The model is stored even when it is null or empty, and then one label per topic is appended
	 * to mLlShowTopic.
	 */
	public void addTopicItem(final TopicModel topicList) {
		this.mTopicModel = topicList;
		if (null != topicList && null != topicList.datas && !(topicList.datas.size() < 1)) {
			int number = topicList.datas.size();
			for (int i = 0; i < topicList.datas.size(); i++) {
				final int finalIndex = i;
				final TextView mTextView = new TextView(context);
				mTextView.setText("#"+topicList.datas.get(i).name+"#");
				mTextView.setTextColor(ResUtil.getColor(R.color.color_777777));
				mTextView.setSingleLine(true);
				mTextView.setEllipsize(TruncateAt.END);
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				mTextView.setBackgroundResource(R.color.white);
				mTextView.setGravity(Gravity.CENTER);

				/*
				 * 设置平分后每个TextView的宽度 总宽度为屏幕宽度
				 */
				int mScreenWidth = DeviceUtil.getScreenWidth(context);
				int width;
				// Two topics each take half the screen, any other count takes a third each; e.g.
				// on a 1080 px screen that is 540 px or 360 px.
				if (number == 2) {
					width = mScreenWidth / 2;
				} else {
					width = mScreenWidth / 3;
				}

				// A single topic gets a blank one-third-wide spacer added before it, so its label
				// sits second in the row; it also gets no click listener and a plain white
				// background.
				if (number == 1) {
					width = mScreenWidth / 3;
					TextView mTextView1 = new TextView(context);
					LayoutParams params = new LinearLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
					mTextView1.setLayoutParams(params);
					mTextView1.setBackgroundResource(R.drawable.white_bg);
					mLlShowTopic.addView(mTextView1);
				}
				LayoutParams params = new LinearLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
				mTextView.setLayoutParams(params);
				mTextView.setTag(i);
				if (number != 1) {
					mTextView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The child index matches the topic index because the spacer exists
							// only for a single topic, which has no listener. The old selection
							// gets its normal look back, then the tapped one is highlighted.
							TextView textv = (TextView) mLlShowTopic.getChildAt(crrentCheckedTopic);
							textv.setBackgroundResource(R.drawable.homepage_but_normal);
							textv.setTextColor(Color.parseColor("#777777"));
							crrentCheckedTopic = (Integer) mTextView.getTag();
							mTextView.setBackgroundResource(R.drawable.homepage_topic);
							mTextView.setTextColor(Color.parseColor("#F47440"));
							
							if (null != mTopicModel && null != mTopicModel.datas.get(0)) {
								mOtherHome.currentStatePayLoad = 3;
								// finalIndex holds the same value as the view's tag, so the
								// queried id always belongs to the tapped topic.
								String mTopicI = mTopicModel.datas.get(finalIndex).id;
								
								mOtherHome.setParams(ParamBuild.create().add("cmd", "Secret.getSubjectListWithCountByTopic")
										.add("topicId", mTopicI));
								mOtherHome.loadListView();
							}
							
						}

					});

				}

				/**
				 * 选中第一个项目
				 */
				if (0 == i) {
					// The first topic is drawn as selected while the row is built, matching the
					// starting crrentCheckedTopic of 0.
					if (number == 1) {
						mTextView.setBackgroundResource(R.drawable.white_bg);
					}else {
						mTextView.setBackgroundResource(R.drawable.homepage_topic);
					}
					mTextView.setTextColor(Color.parseColor("#F47440"));

				} else {
					mTextView.setBackgroundResource(R.drawable.homepage_but_normal);
				}
				/**
				 * 添加TextView
				 */
				mLlShowTopic.addView(mTextView);

			}
		}
	}
	/*
	 * 弹出相似度气泡
	 */
	private void popupSimlarBubble(User user) {
		// Seven messages, picked by the similarity band computed below.
		String[] strs = new String[] {
				"相似度为0的两个人，也着实是一种缘分啊！", "不同的人才会有互补的性格，认识就是缘分！", "仅有的相似点就足够让我们成为好闺蜜，星星之火可以燎原！"," 一半是你一半是我，你拍一我拍一，让我们成为好闺蜜！",
				"这么高的相似度，看到你有一种似曾相识的感觉！","哇塞这么高的相似度，我们简直是一个模子雕刻出来的！", "世间竟然有一模一样的人，你确定不是在照镜子么！"};
		
		mSimlarBubble.setVisibility(View.VISIBLE);
		mSimilarLl =(LinearLayout) view.findViewById(R.id.ll_similar_bubble);
		mSimilarBubbleOne = (TextView) view.findViewById(R.id.tv_similar_bubble1);
		mSimilarBubbleTwo = (TextView) view.findViewById(R.id.tv_similar_bubble2);
		// The first bubble line is a fixed string resource followed by the similarity text.
		mSimilarBubbleOne.setText(ResUtil.getString(R.string.tv_smilarl_descriable_one)+user.getSimilarity());
		
		int index = 0;
		// The value is rounded before banding. For example, "49.6" rounds to 50 and gets index 3,
		// "12.4" rounds to 12 and gets index 1, "87.5" rounds to 88 and gets index 5, and values
		// of 0 or below get index 0.
		double parseDouble = Math.round(Double.parseDouble(user.similarity));
		if (0 >= parseDouble) {
			index = 0;
		}else if (0 < parseDouble && parseDouble <= 12) {
			index = 1;
		}else if(12 < parseDouble && parseDouble < 50) {
			index =2;
		}else if (50 == parseDouble) {
			index = 3;
		}else if (50 < parseDouble  && parseDouble <= 87) {
			index = 4;
		}else if (87 < parseDouble && parseDouble <100) {
			index = 5;
		}else if (100 <= parseDouble){
			index = 6;
		}
		
		mSimilarBubbleTwo.setText(strs[index]);
		// The bubble stays fully visible for 2000 ms, then fades out over another 2000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSimilarLl.startAnimation(getAnimation(2000));
			}
		}, 2000);
	}
	/*
	 * 气泡透明动画
	 */
	private Animation getAnimation(int time) {
		AlphaAnimation mAlphaAnim = new AlphaAnimation(1, 0);
		mAlphaAnim.setDuration(time);
		// Keeping the final alpha of 0 leaves the bubble invisible after the fade instead of
		// popping back.
		mAlphaAnim.setFillAfter(true);
		return mAlphaAnim;
	}
	
	
	private void setTextView(User user) {
		// These User fields are passed straight to setText as strings.
		tvDevelopNumber.setText(user.allDew);
		tvSignNumber.setText(user.userSignCount);
		tvTaskNumber.setText(user.userTaskCount);
		tvGoldNumber.setText(user.allMoney);
	}

    /**
     * Clears the background drawables of the header views: the avatar background layout, back
     * label, avatar, level badge and similarity bubble.
     */
    public void recycle() {
    	mLLHeadBg.setBackgroundResource(0);//个人中中 头像跟着滑动时 背景布局
		
		mBack.setBackgroundResource(0);
		

		mHeadImage.setBackgroundResource(0);
		mHeadLevel.setBackgroundResource(0);
		
		mSimlarBubble.setBackgroundResource(0);	
    }
		

}
