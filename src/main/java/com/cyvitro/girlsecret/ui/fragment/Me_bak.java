package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.event.RedPointEvent;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.model.NewMessageMode;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.MessageActivity;
import com.cyvitro.girlsecret.ui.widget.pulltozoomview.PullToZoomListViewEx;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat") public class Me_bak extends BaseFragment {
	private User mainUser;

	private PullToZoomListViewEx listView;

	private int[] adapterData = { R.string.my_msg, R.string.my_letter, R.string.my_friend, R.string.follow_topic, R.string.my_subject, R.string.my_favo, R.string.my_id };

	private int[] imgData = {};

	private ImageView ivHead;

	private TextView tvNickname;

	private TextView tvLevel;

	private ListAdapter listAdapter;

	private TextView tvDevelopNumber;

	private TextView tvSignNumber;

	private TextView tvTaskNumber;

	private TextView tvGoldNumber;

	private TextView ivRainNew;

	private ImageView ivSignEnd;

	private ImageView ivTaskNew;

	private String[] newNumber = { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0","0","0","0","0" };

	private String mAllSignInData;

	public static final String INTETN_ACTION_CCP_NEW_MESSAGE = "new_message";

	private boolean isOnPause = false;
	public static final String SUBJECT_TYPE = "SUBJECT_TYPE";
	private View headeView;
	private UserInfo currentUser;
	private View ivKing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentfilter = new IntentFilter(INTETN_ACTION_CCP_NEW_MESSAGE);
		if (null == internalReceiver) {
			internalReceiver = new InternalReceiver();
		}
		getContext().registerReceiver(internalReceiver, intentfilter);
	}

	private void requestUserInfo() {
		showLoading();
		ParamBuild paramBuild = ParamBuild.create().add("cmd", "Secret.getUser").add("userId", Integer.valueOf(UserManager.getUserId())).add("ownerUserId", Integer.valueOf(UserManager.getUserId()));
		BaseApi.requestApi(paramBuild, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 currentUser = UserManager.getUserInfo();
		View rootView = inflater.inflate(R.layout.me, container, false);
		return rootView;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (PullToZoomListViewEx) view.findViewById(R.id.list);
		((ListView) listView.getPullRootView()).findViewById(R.id.iv_setting).setOnClickListener(this);
		((ListView) listView.getPullRootView()).findViewById(R.id.iv_edit).setOnClickListener(this);
		ivHead = (ImageView) listView.getPullRootView().findViewById(R.id.iv_head_image);

		android.widget.RelativeLayout.LayoutParams paremaslevel1 = new RelativeLayout.LayoutParams((int) PosterUtil.widthPercentageCeil(getContext(), 200), (int) PosterUtil.widthPercentageCeil(getContext(), 200));

		paremaslevel1.addRule(RelativeLayout.CENTER_IN_PARENT);
		int pading = (int) PosterUtil.heightPercentageCeil(getContext(), 18);
		ivHead.setPadding(pading, pading, pading, pading);
		ivHead.setLayoutParams(paremaslevel1);

		ivHead.setOnClickListener(this);
		tvNickname = (TextView) listView.getPullRootView().findViewById(R.id.tv_nickname);
		headeView = ((ListView) listView.getPullRootView()).findViewById(R.id.lin_head);
		tvDevelopNumber = (TextView) listView.getPullRootView().findViewById(R.id.tv_develop_number);
		tvSignNumber = (TextView) listView.getPullRootView().findViewById(R.id.tv_sign_number);
		tvTaskNumber = (TextView) listView.getPullRootView().findViewById(R.id.tv_task_number);
		tvGoldNumber = (TextView) listView.getPullRootView().findViewById(R.id.tv_gold_number);
		((ListView) listView.getPullRootView()).findViewById(R.id.ll_develop).setOnClickListener(this);
		((ListView) listView.getPullRootView()).findViewById(R.id.ll_sign).setOnClickListener(this);
		((ListView) listView.getPullRootView()).findViewById(R.id.ll_task).setOnClickListener(this);
		((ListView) listView.getPullRootView()).findViewById(R.id.ll_gold).setOnClickListener(this);
		
		ivRainNew = (TextView) listView.getPullRootView().findViewById(R.id.iv_rain_new);
		
		ivSignEnd = (ImageView) listView.getPullRootView().findViewById(R.id.iv_sign_end);
		ivTaskNew = (ImageView) listView.getPullRootView().findViewById(R.id.iv_task_new);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		tvNickname.setText(currentUser.getNickName());
		tvLevel = (TextView) listView.getPullRootView().findViewById(R.id.tv_head_level);
		ivKing = ((ListView) listView.getPullRootView()).findViewById(R.id.iv_king);
		fillFeatures(getContext(), headeView, currentUser.getFeatureX());//载入个人性格

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if (!isLogin()) {
					toLogin(new UserManager.LoginCallback() {
						@Override
						public void onLoginSuccess(UserInfo userInfo) {
							onItemClick(null, null, position, 0);
						}

						@Override
						public void onLoginFailed(int errCode, String errMsg) {
						}
					});
				} else {
					Bundle bundle = new Bundle();
					switch (position) {
					case 1:
						startFragment(MeMessage.class);
						break;
					case 2:
						Intent messageIntent = new Intent(getContext(), MessageActivity.class);
						startActivity(messageIntent);
						break;
					case 3:
						bundle.putString("cmd", "Friend.getFriendList");
						startFragment(MyFriend.class, bundle);
						break;
					case 4:
						bundle.putInt(SUBJECT_TYPE, 102);
						bundle.putString("title", "我关注的话题");
						startFragment(MySubject.class, bundle);
						break;
					case 5:
						// 我的心事
						bundle.putInt(SUBJECT_TYPE, 100);
						bundle.putString("title", "我的心事");
						startFragment(MySubject.class, bundle);
						break;
					case 6:
						// 我的收藏
						bundle.putInt(SUBJECT_TYPE, 101);
						bundle.putString("title", "我的收藏");
						startFragment(MySubject.class, bundle);
						break;
					case 7:
						ToastUtil.shortToast(getContext(), "我的蜜蜜ID:" + UserManager.getUserId());
						break;
					}
				}
				
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		isOnPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isOnPause = false;
		currentUser = UserManager.getUserInfo();//重新去一次数据
		if (isLogin()) {
			ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(currentUser.getHeadImageSign()), ivHead);
			newNumber[1] = CCPSqliteManager.getInstance().queryTotalUnreadNum()+"";
			requestUserInfo();
			showHeadNewImage();
			tvNickname.setText(UserManager.getNickName());
		} else {
			if (newNumber != null) {
				for (int i = 0; i < newNumber.length; i++) {
					newNumber[i] = "0";
				}
			}
			listAdapter.notifyDataSetChanged();
			ivHead.setImageDrawable(null);
			ivHead.setBackgroundResource(R.drawable.login_tips);
			tvNickname.setText(getString(R.string.click_to_login));
			ivRainNew.setVisibility(View.INVISIBLE);
			tvDevelopNumber.setText("0");
			ivSignEnd.setVisibility(View.INVISIBLE);
			tvSignNumber.setText("0");
			ivTaskNew.setVisibility(View.INVISIBLE);
			tvTaskNumber.setText("0");
			tvGoldNumber.setText("0");

		}

		if (!"P".equals(currentUser.getRightStatus())) {
			tvLevel.setVisibility(View.INVISIBLE);
		} else {
			tvLevel.setVisibility(View.VISIBLE);
			tvLevel.setText("LV." + currentUser.getLevel());
		}
		
		if(currentUser.isTalent()){//V型标签
		   ivKing.setVisibility(View.VISIBLE);
		}else{
		 	ivKing.setVisibility(View.INVISIBLE);
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getContext().unregisterReceiver(internalReceiver);
	}

	private void showHeadNewImage() {
		showSignNewImage();
		getNewMessageNumber();
	}

	private void getNewMessageNumber() {
		String str = "";
		String beFormMaxId = Pref.getUserFriend().getString("MeMessagecommentMaxMessageId", "0");
		str += beFormMaxId + ",";
		String opineForMaxId = Pref.getUserFriend().getString("MeMessageopinionMaxMessageId", "0");
		str += opineForMaxId + ",";
		String systemForMaxId = Pref.getUserFriend().getString("MeMessagesystemMaxMessageId", "0");
		str += systemForMaxId + ",";
		String dewForMaxId = Pref.getUserFriend().getString("isFlowerFearyTime", "0");
		str += dewForMaxId + ",";
		String FriendApplyForMaxId = Pref.getUserFriend().getString("FriendApplyMaxId", "0");
		str += FriendApplyForMaxId + ",";
		String DynamictopicFollowForMaxId = Pref.getUserFriend().getString("MeMessagetopicFollowMaxMessageId", "0");
		str += DynamictopicFollowForMaxId + ",";
		
		str += "0";
		ParamBuild param = ParamBuild.create().add("cmd", "Secret.checkNewMessage").add("ownerUserId", UserManager.getUserId()).add("maxIds", str)
				.add("groups", "comment,opinion,system,dew,friend,topicFollow,task");
		BaseApi.requestApi(param, new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
				NewMessageMode parse = NewMessageMode.parse(data.res);
				int newMess = parse.getCommentInt()+parse.getSystemInt()+parse.getOpinionInt();
				if(newMess>99){
					newNumber[0] = "99+";
				}else{
					newNumber[0] = newMess+"";
				}
				newNumber[2] = parse.getFriend();
				if (TextUtils.isEmpty(parse.getDew()) || "0".equals(parse.getDew())) {
					ivRainNew.setVisibility(View.INVISIBLE);
				}else{
					if(parse.getDew().length() > 2){
						ivRainNew.setText("99+");
					}else{
						ivRainNew.setText(parse.getDew());
					}
					ivRainNew.setVisibility(View.VISIBLE);
				}
				if (TextUtils.isEmpty(parse.getTask()) || "0".equals(parse.getTask())) {
					ivTaskNew.setVisibility(View.INVISIBLE);
				}else{
					ivTaskNew.setVisibility(View.VISIBLE);
				}
				int parseInt = Integer.parseInt(parse.getTopicFollow());
				if(parseInt>99){
					newNumber[3] = "99+";
				}else{
					newNumber[3] = parseInt+"";
				}
				if (listAdapter != null) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							listAdapter.notifyDataSetChanged();
						}
					});
				}
			}

		});

	}

	private void showSignNewImage() {
		final SimpleDateFormat mDataFormat = new SimpleDateFormat("yyyyMMdd");
		final String today = mDataFormat.format(new Date());
		mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
		if ("-1".equals(mAllSignInData)) {
			SecretApplication.sendApiForSign(UserManager.getUserId() + "", new SecretApplication.SendApiForSignListener() {
				@Override
				public void onResponseSucceed() {
					mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							if (mAllSignInData.contains(today)) {
								if (ivSignEnd != null) {
									ivSignEnd.setVisibility(View.VISIBLE);
								}
							} else {
								ivSignEnd.setVisibility(View.INVISIBLE);
							}

						}
					});

				}
			});

		} else if (mAllSignInData.contains(today)) {
			ivSignEnd.setVisibility(View.VISIBLE);
		} else {
			ivSignEnd.setVisibility(View.INVISIBLE);
		}
	}

	private void initData() {

		ivHead.setBackgroundResource(R.drawable.homepage_head_bg2);
		tvNickname.setText(mainUser.getNickName());
		tvLevel = (TextView) listView.getPullRootView().findViewById(R.id.tv_head_level);
		if (null != tvLevel) {
			tvLevel.setText("LV." + mainUser.getLevel());
		}
		if (!"P".equals(mainUser.rightStatus)) {
			tvLevel.setVisibility(View.INVISIBLE);
		} else {
			tvLevel.setVisibility(View.VISIBLE);
		}
		fillFeatures(getContext(), headeView, mainUser.featureX);
		ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(mainUser.getHeadImageSign()), ivHead);
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
		super.onResponseSucceed(request, data);
		mainUser = GsonUtil.fromJson(data.res, User.class);
		if (mainUser != null) {
			UserInfo ui = UserManager.getUserInfo();
			ui.setRightStatus(mainUser.rightStatus);
			ui.setFeatureX(mainUser.featureX);
			if (!TextUtils.isEmpty(mainUser.sex)) {
				ui.setSex(mainUser.sex);
			}
			UserManager.saveUserInfo(ui);
			tvDevelopNumber.setText(mainUser.allDew);
			tvSignNumber.setText(mainUser.userSignCount);
			tvTaskNumber.setText(mainUser.userTaskCount);
			tvGoldNumber.setText(mainUser.allMoney);
		}
		hideLoading();
		initData();
	}

	@Override
	public void onError(Request<ApiResponse> requeset, DescribableException error) {
		super.onError(requeset, error);
	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return adapterData.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (position == adapterData.length) {
				view = View.inflate(getContext(), R.layout.me_list_foot_view, null);
				view.findViewById(R.id.lin_girl_privilege_apply).setOnClickListener(Me_bak.this);
				TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
				String rightStatus = UserManager.getUserInfo().getRightStatus();
				if ("none".equals(rightStatus)) {
					tvContent.setText(ResUtil.getString(R.string.my_right));
				} else if ("N".equals(rightStatus)) {
					tvContent.setText(ResUtil.getString(R.string.my_right_apply));
				} else if ("P".equals(rightStatus) || "R".equals(rightStatus)) {
					tvContent.setText(ResUtil.getString(R.string.my_right_apply_pass));
				} else if ("F".equals(rightStatus)) {
					tvContent.setText("女生特权未通过");
				}

			} else {
				view = View.inflate(getContext(), R.layout.me_list_item, null);
				TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
				if (newNumber[position].equals("0")) {
					tvMsg.setVisibility(View.GONE);
				} else {
					tvMsg.setText(newNumber[position]);
				}
				switch (position) {
				case 4:
				case 5:
				case 6:
					tvMsg.setVisibility(View.INVISIBLE);
					break;

				default:
					break;
				}

				TextView tvName = (TextView) view.findViewById(R.id.tv_name);
				tvName.setText(adapterData[position]);
				tvName.setCompoundDrawablesWithIntrinsicBounds(position < imgData.length ? imgData[position] : 0, 0, 0, 0);
			}
			return view;
		}

	}

	@Override
	public void onClick(final View v) {
		super.onClick(v);
		final int id = v.getId();
		if (id == R.id.iv_setting) {
			startFragment(Setting.class);
			StatisticsUtil.onEvent(getActivity(), "me_setting_click");
		} else if (id == R.id.lin_girl_privilege_apply) {
			Bundle bundle = new Bundle();
			bundle.putString("url", Constants.Right_URL);
			startFragment(RightWebView.class, bundle);
		} else {
			onClickCheckLogin(id, true);
			if (id == R.id.iv_edit) {
				StatisticsUtil.onEvent(getActivity(), "me_edit_click");
			}
		}

	}

	private void onClickCheckLogin(final int viewId, final boolean showHeaderPage) {
		if (!isLogin()) {
			toLogin(new UserManager.LoginCallback() {
				@Override
				public void onLoginSuccess(UserInfo userInfo) {
					onClickCheckLogin(viewId, false);
				}

				@Override
				public void onLoginFailed(int errCode, String errMsg) {
				}
			});
		} else {
			Bundle bundle = new Bundle();
			switch (viewId) {
			case R.id.iv_edit:
				startFragment(EditUser.class);
				break;
			case R.id.iv_head_image:
				if (showHeaderPage) {
					ArrayList<String> signs = new ArrayList<String>();
					signs.add(UserManager.getUserInfo().getHeadImageSign());
					bundle.putSerializable("sign", signs);
					bundle.putInt("pos", 0);
					startFragment(SignImageLook.class, bundle);
				}
				break;
			case R.id.ll_develop:
				ivRainNew.setVisibility(View.INVISIBLE);
				startFragment(FlowerFaery.class);
				break;
			case R.id.ll_sign:
				startFragment(SignInFragment.class);
				StatisticsUtil.onEvent(getActivity(), "userCenterSignClick");
				break;
			case R.id.ll_task:
				ivTaskNew.setVisibility(View.INVISIBLE);
				startFragment(Task.class);
				break;
			case R.id.ll_gold:
				bundle.putString("status", "gold");
				bundle.putString("url", Constants.Award_URL);
				bundle.putString("title", "我的金币");
				startFragment(AwardWebView.class, bundle);
				break;
			}
		}
	}

	class InternalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			newNumber[1] = CCPSqliteManager.getInstance().queryTotalUnreadNum()+"";
			if (isOnPause && !TextUtils.isEmpty(newNumber[1]) && !"0".equals(newNumber[1])) {
				EventBus.getDefault().post(new RedPointEvent());
			}
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	InternalReceiver internalReceiver = null;

	@Override
	public boolean isLoadingShow() {
		return isLogin();
	}
	
	
	/**
	 * 动态加载性格签名
	 * 
	 * @param mContext
	 */
	private void fillFeatures(Context mContext, View header, List<Feature> featureX) {
		LinearLayout mLLOne = (LinearLayout) header.findViewById(R.id.ll_show_one);
		LinearLayout mLLTwo = (LinearLayout) header.findViewById(R.id.ll_show_two);
		LinearLayout mLLFeatureAdd =  (LinearLayout)header.findViewById(R.id.ll_me_feature_add);
		
		mLLOne.removeAllViews();
		mLLTwo.removeAllViews();

		if(!UserManager.isLogin()){
		  mLLFeatureAdd.setVisibility(View.GONE);
		  mLLOne.setVisibility(View.GONE);
		  mLLTwo.setVisibility(View.GONE);
		  
		}
		else{
		if (featureX != null && featureX.size() > 0) {
			mLLFeatureAdd.setVisibility(View.GONE);
			mLLOne.setVisibility(View.VISIBLE);
			mLLTwo.setVisibility(View.VISIBLE);
			for (int i = 0; i < featureX.size(); i++) {
				if (i < 4) {
					mLLOne.addView(FillLayoutHelper.createFreatrueTextView(i, featureX, mContext));
				} else {
					mLLTwo.addView(FillLayoutHelper.createFreatrueTextView(i, featureX, mContext));
				}
			}
			for (int i = featureX.size(); i < 8; i++) {
				TextView mTextView = (TextView) FillLayoutHelper.createFreatrueTextView(0, featureX, mContext);
				mTextView.setVisibility(View.INVISIBLE);
				mLLTwo.addView(mTextView);
			}
			//数目不足隐藏第二行
			if(featureX.size()<5){
				mLLTwo.setVisibility(View.GONE);
			}
		} else {
			//未回答展示
			mLLFeatureAdd.setVisibility(View.VISIBLE);
			mLLOne.setVisibility(View.INVISIBLE);
			mLLTwo.setVisibility(View.GONE);
			header.findViewById(R.id.tv_me_feature_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("userId", String.valueOf(UserManager.getUserInfo().getUserId()));
					bundle.putBoolean("IsFromeToFriend", false);
					startFragment(AnswerQuestion.class, bundle);
				}
			});
		}//未回答性格标签结束
		}

	}
}
