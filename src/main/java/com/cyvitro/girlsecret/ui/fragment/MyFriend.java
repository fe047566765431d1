/*
 * Shows the signed-in user's friend list, one row per UserDetail, with a winged avatar, nickname,
 * similarity text, feature line, an animated bubble of track entries and a horizontally scrolled
 * row holding a delete action. The list request uses a cmd from the fragment arguments or falls
 * back to the friend list command. Each created row's animation page is kept in mPageList so that
 * pause, resume and destroy can stop or start all of them together, and mViewHostList lets onStop
 * scroll every row back. The title bar fetches a count of new friend applications, and the list is
 * refreshed after returning from that screen.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.TrackMode;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserDetail;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.page.TextViewAnimationPage;
import com.cyvitro.girlsecret.ui.widget.GoodHorizontalScrollView;
import com.cyvitro.girlsecret.ui.widget.ImageViewWithWing;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.cyvitro.girlsecret.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class MyFriend extends BaseListFragment {

	/**
	 * Main-thread handler used to delay stopping the animations by one second; recyle sets it to
	 * null at the end of the destroy run.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds one page per created row; entries are added only when a row is inflated, so recycled
	 * rows keep reusing their entry.
	 */
	private List<TextViewAnimationPage> mPageList = new ArrayList<TextViewAnimationPage>();
	/**
	 * Holder of every created row, kept so onStop can reset each row's horizontal scroll.
	 */
	private List<ViewHost> mViewHostList = new ArrayList<MyFriend.ViewHost>();
	private View list;
	private View rlEmpty;
	private Bundle mBundle;
	private TextView tvNewNumber;
	/**
	 * Set when the friend-apply screen is opened from the title; onResume clears it and refreshes
	 * the list once on return.
	 */
	private boolean isInFriendApply = false;
	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop animations and release references a bit later
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mPageList != null) {
					for (int i = 0; i < mPageList.size(); i++) {
						mPageList.get(i).endAnimation();
					}
					recyle();
				}
			}
		}, 1000);
	}
	
	/**
	 * Called only from the delayed destroy run, after every page's animation has ended, so the
	 * pages, views, arguments and holders can be collected.
	 */
	protected void recyle()
	{
		mPageList = null;
		handler = null;
		rlEmpty = null;
		list = null;
		mBundle = null;
		mViewHostList = null;
		System.gc();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(view);
		list = view.findViewById(R.id.list);
		rlEmpty = view.findViewById(R.id.rl_empty);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Scrolls every row's horizontal view back to its left edge, so rows show unscrolled when
		// the fragment is next seen.
		for (ViewHost mViewHost : mViewHostList) {
			mViewHost.mHsvMain.scrollTo(0, 0);
		}
	}

	/**
	 * Cached views of one row, stored as the row view's tag so a recycled convertView skips the
	 * lookups and the page creation.
	 */
	class ViewHost {
		LinearLayout mImageLinearLayout;
		TextView mUserName;
		LinearLayout mLlBubble;
		ImageViewWithWing mWingImag;
		TextViewAnimationPage mPage;
		TextView mImilarity;
		TextView tvFeature;
		List<TextView> mFeatureList = new ArrayList<TextView>();
		LinearLayout mLLmain;
		LinearLayout mLLDescribe;
		public TextView mTvDeleter;
		GoodHorizontalScrollView mHsvMain;
	}

	@Override
	public int getLayoutId() {
		return R.layout.myfriend_fragment;
	}

	/**
	 * Wires the back arrow and the friend-apply title, then starts the new-application count
	 * request, after tvNewNumber is bound, so the response has a badge to fill.
	 */
	private void setTitle(View view) {
		ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
		TextView tvTitleLeft = (TextView) view
				.findViewById(R.id.myfriend_title_left);
		tvNewNumber = (TextView) view.findViewById(R.id.tv_topic_no_see_number);
		
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(getMActivity() != null)
					getMActivity().finish();
			}
		});
		tvTitleLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the badge at once and marks the visit so that onResume reloads the list on
				// return.
				tvNewNumber.setVisibility(View.GONE);
				isInFriendApply = true;
				startFragment(FriendApply.class);
			}
		});
		sendApiGetNewNumber();
	}
	
	private void sendApiGetNewNumber() {
		getArguments();
		// The stored friend-apply max id, "0" when none is saved, is sent as maxId together with
		// type friend.
		String mFriendApplyMaxId = Pref.getUserFriend().getString("FriendApplyMaxId", "0");
		ParamBuild mParam = ParamBuild.create()
				.add("cmd", "Secret.hasNewSubjectMessage")
				.add("ownerUserId", String.valueOf(UserManager.getUserId()))
				.add("maxId", mFriendApplyMaxId)
				.add("type", "friend");
		
		BaseApi.requestApi(mParam, new BaseGirlListener() {

			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data) {
				// The badge shows the returned value unless it reads "0"; for example a result of
				// 3 shows "3", while a zero leaves the badge as it was.
				if(data.res.toString() != null && !data.res.toString().equals("0"))
				{
					tvNewNumber.setVisibility(View.VISIBLE);
					tvNewNumber.setText(data.res.toString());
				}
			}
			@Override
			public void onError(Request<ApiResponse> request,
					DescribableException error) {
				super.onError(request, error);
				// On failure, only a short toast is shown and the badge keeps its state.
				ToastUtil.shortToast(getContext(), "获取闺蜜申请数量失败");
			}
		});
	}

	/**
	 * Builds a new row or reuses one for a UserDetail. A new row gets its holder, wing image and
	 * animation page created once and registered in both lists. A reused row stops its old
	 * animation and scrolls back before the data is bound again.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			BaseData data) {
		final UserDetail mUserDetail = (UserDetail) data;
		View view = null;
		ViewHost mViewHost = null;
		if (convertView == null) {
			view = View.inflate(getContext(), R.layout.myfriend_item, null);
			mViewHost = new ViewHost();
			mViewHost.mImageLinearLayout = (LinearLayout) view
					.findViewById(R.id.ll_headimage);
			mViewHost.mUserName = (TextView) view
					.findViewById(R.id.ib_username);
			mViewHost.mImilarity = (TextView) view
					.findViewById(R.id.ib_similarity);
			mViewHost.mLlBubble = (LinearLayout) view
					.findViewById(R.id.ll_bubble);
			mViewHost.mLLDescribe = (LinearLayout) view
					.findViewById(R.id.ll_describe);
			mViewHost.mLLmain = (LinearLayout) view
					.findViewById(R.id.ll_frienddesc_main);
			mViewHost.mHsvMain = (GoodHorizontalScrollView) view
					.findViewById(R.id.hsv_myfriend_main);
			mViewHost.mTvDeleter = (TextView) view
					.findViewById(R.id.ll_deleter);
			// The description width is the screen width minus 80 scaled dip; for example, a 1080
			// px screen with 80 dip scaled to 240 px gives 840 px.
			int width = DeviceUtil.getScreenWidth(getContext())
					- ScaleCalculator.getInstance().scaleWidthDip(80);
			LinearLayout.LayoutParams mParamsDesc = new LinearLayout.LayoutParams(
					width, LinearLayout.LayoutParams.WRAP_CONTENT);
			mViewHost.mLLDescribe.setLayoutParams(mParamsDesc);
			mViewHost.tvFeature = (TextView) view.findViewById(R.id.tv_feature);
			mViewHost.mWingImag = new ImageViewWithWing(getContext(), null);
			// Empties the avatar container so that it holds only the wing image view.
			mViewHost.mImageLinearLayout.removeAllViews();
			mViewHost.mImageLinearLayout.addView(mViewHost.mWingImag.getView());
			mViewHost.mPage = new TextViewAnimationPage(getContext(), null,null);
			mViewHost.mPage.setTextColor(getContext().getResources().getColor(R.color.little_title_color));
			mViewHost.mLlBubble.addView(mViewHost.mPage.view);
			// Registered only for new rows, so each page appears once in the list however often
			// its row is recycled.
			mPageList.add(mViewHost.mPage);
			mViewHostList.add(mViewHost);
			view.setTag(mViewHost);
		} else {
			view = convertView;
			mViewHost = (ViewHost) view.getTag();
			// A reused row may still be animating the previous user's tracks, so it is stopped
			// before the new data is bound.
			mViewHost.mPage.endAnimation();
			mViewHost.mHsvMain.scrollTo(0, 0);
		}

		// The bubble is hidden when the track list is null or empty; otherwise the page is given
		// the tracks.
		if (mUserDetail.mUser.track == null
				|| mUserDetail.mUser.track.size() == 0) {
			mViewHost.mLlBubble.setVisibility(View.GONE);
		} else {
			mViewHost.mLlBubble.setVisibility(View.VISIBLE);
			List<TrackMode> mTrackList = mUserDetail.mUser.track;
			mViewHost.mPage.initData(mTrackList);
		}
		mViewHost.mImilarity.setText(PosterUtil
				.verboseSimilarity(mUserDetail.similarity));
		// A minimal User with only sex, avatar sign, level and id, built for the wing image's init
		// below.
		User user = new User();
		user.sex = mUserDetail.sex;
		user.headImageSign = mUserDetail.headImageSign;
		user.setLevel(mUserDetail.level);
		user.userId = mUserDetail.userId;
		// Opens OtherHome with this friend's userId; every bind sets a fresh listener, so the
		// captured mUserDetail is always the row's current item.
		mViewHost.mLLmain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Bundle params = new Bundle();
				params.putString("userId", mUserDetail.userId);
				startFragment(OtherHome.class, params);
			}
		});
		mViewHost.mTvDeleter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Asks for confirmation first; only the confirm click of the dialog sends
				// Friend.cancel.
				DialogUtils.showPromptDialog(getMActivity(),
						R.string.confirm_del_friend,
						new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ParamBuild param = ParamBuild.create()
										.add("cmd", "Friend.cancel")
										.add("ownerUserId",
												UserManager.getUserId())
										.add("otherUserId", mUserDetail.userId);
								BaseApi.requestApi(param, new BaseGirlListener() {
									@Override
									protected void onResponseSucceed(
											Request<ApiResponse> request,
											ApiResponse data) {
										// Success needs a non-null response whose err reads "ok";
										// the list is then reloaded so the removed friend drops
										// out, and any other err shows the failure toast.
										if (null != data
												&& "ok".equals(data.err
														.toString())) {
											refresh();
											ToastUtil.shortToast(
													getContext(), "删除成功");

										} else {
											ToastUtil.shortToast(
													getContext(), "删除失败");
										}
									}

									@Override
									public void onError(
											Request<ApiResponse> request,
											DescribableException error) {
										super.onError(request, error);
										ToastUtil.shortToast(
												getContext(), "删除失败");
									}
								});
							}
						});
			}
		});
		mViewHost.mWingImag.init(user);
		mViewHost.mUserName.setText(mUserDetail.nickName);
		// An empty featureX list shows a fixed placeholder sentence; otherwise the features are
		// formatted as HTML by FillLayoutHelper and rendered through Html.fromHtml.
		if (mUserDetail.mUser.featureX.size() == 0)
			mViewHost.tvFeature.setText("她还没有添加特征");
		else {
			mViewHost.tvFeature.setText(Html.fromHtml(FillLayoutHelper
					.fillFeatureStr(mUserDetail.mUser.featureX, true)));
		}
		return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are kept for payload, which reads an optional cmd from them.
		mBundle = getArguments();
	}

	@Override
	public ParamBuild payload() {
		String cmd;
		if (mBundle != null && mBundle.get("cmd") != null) {
			cmd = (String) mBundle.get("cmd");
		} else {
			cmd = "Friend.getFriendList";
		}
		return ParamBuild.create().add("cmd", cmd)
				.add("ownerUserId", String.valueOf(UserManager.getUserId()));
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {

		// Each response item becomes a UserDetail, which getView relies on when it casts its data.
		return UserDetail.parseList(data);
	}

	@Override
	public boolean isLoadingShow() {

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops every page's animation one second after pausing; onResume starts them all again.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mPageList != null) {
					for (int i = 0; i < mPageList.size(); i++) {
						mPageList.get(i).endAnimation();
					}
				}
			}
		}, 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only once after the friend-apply screen, because the flag is cleared before
		// refresh.
		if(isInFriendApply)
		{
			isInFriendApply = false;
			refresh();
		}
		if (mPageList != null) {
			for (int i = 0; i < mPageList.size(); i++) {
				mPageList.get(i).StartAnimation();
			}
		}
	}

	
	@Override
	public void showEmptyData() {
		super.showEmptyData();
		list.setVisibility(View.GONE);
		rlEmpty.setVisibility(View.VISIBLE);
		ImageView ivImg = (ImageView) rlEmpty.findViewById(R.id.iv_img);
		TextView tvInfoOne = (TextView) rlEmpty.findViewById(R.id.tv_info_one);
		TextView tvInfoTwo = (TextView) rlEmpty.findViewById(R.id.tv_info_two);
		TextView tvFindFriend = (TextView) rlEmpty.findViewById(R.id.tv_bt);
		rlEmpty.findViewById(R.id.ll_empty_bt2).setVisibility(View.GONE);
		ivImg.setImageResource(R.drawable.empty_my_letter);
		tvInfoOne.setText("你还没有闺蜜哦");
		tvInfoTwo.setText("快进入找闺蜜里面寻找心灵相通的那个她吧");
		tvFindFriend.setText("找闺蜜");
		UIUtil.setTextViewDrawable(tvFindFriend, R.drawable.empty_my_friend_icon, 0, 0, 0);
		tvFindFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mMainActivityIntent = new Intent(getActivity(),MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity
				// instead of stacking a new one on top of this screen.
				mMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putInt("TAB_TYPE", 3);
				mMainActivityIntent.putExtras(bundle);
				startActivity(mMainActivityIntent);
			}
		});
	}

	@Override
	public void hideEmptyData() {
		// Reverses showEmptyData's view swap without calling the superclass.
		list.setVisibility(View.VISIBLE);
		rlEmpty.setVisibility(View.GONE);
	}
	boolean IsFirst = true;
}
