/*
 * A fragment for one topic: a header with the topic's image, name, creator, photo count, subject
 * count and follow button, above a list of that topic's subjects. onCreate builds a TopicHead from
 * the fragment arguments and asks for Secret.getTopicInfo, while initView fills the header
 * straight away from argument strings. When the reply arrives, FillData overwrites the header and
 * sets the click listeners. Follow and share first require a login and replay the click once login
 * succeeds. Touch and scroll listeners hide the header after the list scrolls past its first two
 * rows and bring it back near the top.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.TopicHead;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.GuideDialog;
import com.cyvitro.girlsecret.ui.widget.SelectableRoundedImageView;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ShareUtils;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.List;
import java.util.regex.Pattern;

public class TopicTheme extends BaseListFragment {

	ImageView ivImg;
	TextView tvTopicName;
	TextView tvCreateName;
	TextView tvSubjectNum;
	TextView tvImgNum;
	private TextView tvFollow;
	private RelativeLayout mRLHeaderView;
	/**
	 * Holds only the values taken from the arguments until the topic-info reply replaces it with
	 * the parsed server object.
	 */
	private TopicHead topicHead;
	
	//滚动时控制头部布局的显示与隐藏
	private boolean isHeaderViewShowing = true;
	/**
	 * isHeaderViewShowing records whether the header is actually visible. isHeaderViewNeedShow is
	 * updated on every scroll event, and the two are compared only when a touch ends.
	 */
	private boolean isHeaderViewNeedShow = true;

	private BaseGirlListener listener = new BaseGirlListener() {
		
		@Override
		protected void onResponseSucceed(Request<ApiResponse> request,
				ApiResponse data) {
			// A reply that parses to null leaves the placeholder TopicHead and the argument-based
			// header in place.
			Item<TopicHead> subjectRes = TopicHead.parse(data.jsonString());
			if (subjectRes != null) {
				topicHead = subjectRes.res;
				FillData(topicHead);
				// After loading, the title passes 12 to ellipStr, while initView uses 6 for its
				// first title.
				setTitleName("#" + StringUtil.ellipStr(topicHead.name, 12) + "#");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		topicHead = new TopicHead();
		topicHead.topicId = bundleSafeGetStr(getArguments(), "topicId");
		topicHead.name = bundleSafeGetStr(getArguments(), "topicName");
		// Unlike the string reads, this reads getArguments() directly, so the fragment must be
		// created with an arguments Bundle.
		topicHead.mIsTopicLike = getArguments().getBoolean("isTopicLike");

		BaseApi.requestApi(
				ParamBuild.create()
				.add("cmd", "Secret.getTopicInfo")
				.add("topicId", topicHead.topicId),
				listener);
	}
	
	protected void FillData(TopicHead topicHead) {
		// The reply can arrive after the fragment has left its activity, and then the header views
		// are not touched.
		if (getActivity() == null || topicHead == null) {
			return;
		}
		if (topicHead.mIsTopicLike) {
			tvFollow.setText("取消关注  (" + topicHead.topicLikeCount + ")");
		} else {
			tvFollow.setText("关注话题  (" + topicHead.topicLikeCount + ")");
		}
		tvTopicName.setText(topicHead.name);
		tvImgNum.setText(topicHead.topicPhotoCount + "");
		tvCreateName.setText("[创建人] " + topicHead.createUser.getNickName());
		tvSubjectNum.setText("已有" + topicHead.subjectCount + "个精彩帖子");
		// The follow button and the image get this fragment as their click listener only here,
		// after topic info has loaded. Until then, taps on them are not handled by this code.
		tvFollow.setOnClickListener(this);
		ivImg.setOnClickListener(this);
		
		((SelectableRoundedImageView)ivImg).setCornerRadiusesDP(5, 5, 5, 5);
		if (!TextUtils.isEmpty(topicHead.topicPhotoSign)) {
			ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(topicHead.topicPhotoSign), ivImg);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.tv_share).setOnClickListener(this);
		initView();
		setTitleRightName("发布");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View layout = parent.findViewById(R.id.tv_follow_layout);
		// The follow guide is shown once: the preference defaults to true and is set to false
		// after the dialog appears.
		if (layout != null && Pref.get().getBoolean("key_for_follow_topic_tip", true)) {
			// The 200 ms delay gives the layout time to be placed before its screen location and
			// size are read to point the guide indicator.
			layout.postDelayed(new Runnable() {

				@Override
				public void run() {
					int[] loc = new int[2];
					layout.getLocationOnScreen(loc);
					Activity activity = getActivity();
					// The runnable runs later, so the activity may already be gone or finishing by
					// then.
					if (activity != null && !activity.isFinishing()) {
						GuideDialog dialog = new GuideDialog(getActivity());
						SpannableString txt = new SpannableString(getString(R.string.follow_topic_tip));
						dialog.setDialogWidth(CCPUtil.dip2px(getActivity(), 260))
								.setTipMessage(txt)
								.setIndicatorType(false)
								.setIndicatorCoordinate(loc[0], loc[1], layout.getWidth(), layout.getHeight())
								.show();
						Pref.get().put("key_for_follow_topic_tip", false);
					}
				}
			}, 200);
			
		}
	}

	private void initView() {
		
		// Views are looked up under parent, so this must run once the view exists, as it does from
		// onViewCreated.
		mRLHeaderView = (RelativeLayout) parent.findViewById(R.id.header_topic_theme);
		tvTopicName = (TextView) parent.findViewById(R.id.tv_topic_name);
		tvCreateName = (TextView) parent.findViewById(R.id.tv_founder);
		tvSubjectNum = (TextView) parent.findViewById(R.id.tv_subject_num);
		tvImgNum = (TextView) parent.findViewById(R.id.tv_img_num);
		ivImg = (SelectableRoundedImageView) parent.findViewById(R.id.iv_img);
		tvFollow = (TextView) parent.findViewById(R.id.tv_follow);
		View rl_follow_topic_layout = parent.findViewById(R.id.ll_topic_item_follow);
		rl_follow_topic_layout.setVisibility(View.GONE);
		
		//将数据内容替换成传递过来的参数
		String signImage = bundleSafeGetStr(getArguments(), "sign");
		String topicPhotoCount = bundleSafeGetStr(getArguments(), "topicPhotoCount");
		String userNickName = bundleSafeGetStr(getArguments(), "userNickName");
		String subjectCount = bundleSafeGetStr(getArguments(), "subjectCount");
		// These argument strings let the header show data before the topic-info request returns. A
		// missing photo sign leaves the image as it is.
		if (!TextUtils.isEmpty(signImage)) {
			ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(signImage), ivImg);
		}
		// topicHead.name comes from onCreate, which runs before onViewCreated.
		tvTopicName.setText(topicHead.name);
		tvImgNum.setText(topicPhotoCount);
		tvCreateName.setText("[创建人] " + userNickName);
		tvSubjectNum.setText("已有" + subjectCount + "个精彩帖子");
		
		setTitleName("#" + StringUtil.ellipStr(topicHead.name, 6) + "#");		
		setListViewListener();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent,
			BaseData data) {
		return FillLayoutHelper.fillSubjectLayout(this, view, (Subject) data);
	}

	@Override
	public ParamBuild payload() {
		// The topic id comes from the arguments, read in onCreate, so the subject list can load
		// before topic info arrives.
		return ParamBuild.create()
				.add("cmd", "Secret.getSubjectListWithCountByTopic")
				.add("topicId", topicHead.topicId);
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		return Subject.parseList(data.jsonString());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		handleClick(v);
	}

	/**
	 * v is final so the login callback can run the same click again after a successful login. A
	 * failed login does nothing.
	 */
	private void handleClick(final View v) {
		switch (v.getId()) {
		case R.id.tv_ext:
			if (topicHead != null) {
				PopupWindowUtils.showCreatePopupWindow(getActivity(), topicHead.name, v);
			}
			StatisticsUtil.onEvent(getActivity(), "topicPublishClick");
			break;
		case R.id.iv_img:
			Bundle bd = new Bundle();
			bd.putString("topicId", topicHead.topicId);
			bd.putString("tagShowName", topicHead.name);
			startFragment(TopicImageList.class, bd);
			break;
		case R.id.tv_follow:
		// Follow and share share the login check, and the inner switch then separates them.
		case R.id.tv_share:
			if (!UserManager.isLogin()) {
				UserManager.toLogin(getActivity(), new UserManager.LoginCallback() {
					
					@Override
					public void onLoginSuccess(UserInfo userInfo) {
						handleClick(v);
					}
					
					@Override
					public void onLoginFailed(int errCode, String errMsg) {
					}
				});
				// Without a login, this break ends the case, and the action runs only through
				// onLoginSuccess.
				break;
			}
			switch (v.getId()) {
			
			case R.id.tv_follow:
				followTopic();
				StatisticsUtil.onEvent(getActivity(), "topicAttentionClick");
				break;
			case R.id.tv_share:
				if (topicHead != null && topicHead.topicId != null) {
					String imageUrl = "";
					// A share image URL is built only when the photo sign is exactly 32 characters
					// long. Otherwise an empty string is passed.
					if (topicHead.topicPhotoSign != null && topicHead.topicPhotoSign.length() == 32) {
						imageUrl = PosterUtil.genImageUrl(topicHead.topicPhotoSign);
					}
					ToastUtil.shortToast(getContext(), R.string.share_remind);
					ShareUtils.doOpenShare(getActivity(), String.valueOf(topicHead.topicId), "topic", "#" + topicHead.name + "#", imageUrl, "");
				}
				StatisticsUtil.onEvent(getActivity(), "topicShareClick");
				break;
			}
			
			break;
		}
	}

	/**
	 * Removes every non-digit character and parses what remains, so "关注话题  (15)" becomes 15. A
	 * label with no digits leaves an empty string, and Integer.parseInt throws
	 * NumberFormatException.
	 */
	private int formatNumString(String str) {
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		String trim = p.matcher(str).replaceAll("").trim();
		return Integer.parseInt(trim);
	}

	/**
	 * The local flag flips before the request returns and is restored on error, so the label
	 * and the flag stay in agreement after a failure.
	 */
	private void followTopic() {
		if (topicHead.mIsTopicLike) {
			topicHead.mIsTopicLike = false;
			BaseApi.requestApi(
					ParamBuild.create().add("cmd", "Secret.cancelFollowTopic")
							.add("ownerUserId", UserManager.getUserId())
							.add("topicId", topicHead.topicId),
							new BaseGirlListener() {
						@Override
						protected void onResponseSucceed(
								Request<ApiResponse> request, ApiResponse data) {
							// The new count comes from the button label, not from topicLikeCount,
							// which is never updated here: "取消关注  (8)" becomes "关注话题  (7)".
							int formatNumString = formatNumString(tvFollow.getText().toString());
							tvFollow.setText("关注话题  (" + (formatNumString - 1) + ")");
				}

				@Override
				public void onError(Request<ApiResponse> request,
						DescribableException error) {
					// Resets the flag to its state before the tap, so the next tap sends the
					// cancel request again.
					topicHead.mIsTopicLike = true;
					super.onError(request, error);
				}

				@Override
				protected void onResponseError(Request<ApiResponse> request,
						ApiResponse data) {
					topicHead.mIsTopicLike = true;
					super.onResponseError(request, data);
				}
			});
		} else {
			topicHead.mIsTopicLike = true;
			BaseApi.requestApi(
					ParamBuild.create().add("cmd", "Secret.followTopicById")
							.add("ownerUserId", UserManager.getUserId())
							.add("topicId", topicHead.topicId),
							new BaseGirlListener() {
						@Override
						protected void onResponseSucceed(
								Request<ApiResponse> request, ApiResponse data) {
							// Same label-based count, going up: "关注话题  (7)" becomes "取消关注  (8)".
							int formatNumString = formatNumString(tvFollow.getText().toString());
							tvFollow.setText("取消关注  (" + (formatNumString + 1) + ")");
				        	ToastUtil.shortToast(getContext(), R.string.topic_attention_succeed);
				}

				@Override
				public void onError(Request<ApiResponse> request,
						DescribableException error) {
					topicHead.mIsTopicLike = false;
					super.onError(request, error);
				}

				@Override
				protected void onResponseError(Request<ApiResponse> request,
						ApiResponse data) {
					topicHead.mIsTopicLike = false;
					super.onResponseError(request, data);
				}
			});

		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.topic_theme;
	}
	
	//滚动时控制头部布局的显示与隐藏
	private void setListViewListener(){
		// The listener returns false, so the list still gets every touch and scrolls as usual. The
		// header changes only when the finger lifts.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(!isHeaderViewShowing && isHeaderViewNeedShow){
						showHeaderView();
					}else if(!isHeaderViewNeedShow && isHeaderViewShowing){
						hideHeaderView();
					}
					break;
				}
				return false;
			}
		});
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Rows 0 and 1 count as the top. Once row 2 or later is first on screen, the
				// header is hidden at the next finger lift.
				if (firstVisibleItem < 2) {
					isHeaderViewNeedShow = true;
				} else {
					isHeaderViewNeedShow = false;
				}
			}
		});
	}
	
	private void showHeaderView(){
		isHeaderViewShowing = true;
		mRLHeaderView.setVisibility(View.VISIBLE);
		// When the header comes back, the list also jumps to its first row so the header and the
		// list top line up.
		getListView().setSelection(0);
	}
	
	private void hideHeaderView(){
		isHeaderViewShowing = false;
		mRLHeaderView.setVisibility(View.GONE);
	}
}
