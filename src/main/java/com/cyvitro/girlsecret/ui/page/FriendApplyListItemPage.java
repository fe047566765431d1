/*
 * Renders one friend-request row and handles its taps. The row shows the avatar with wing,
 * nickname, relative time, request message and an accept/added button. The constructor stores the
 * model, then runs findView, initData and addOnClick in order. Tapping the avatar or the message
 * opens the requester's profile. Tapping the button while isFriend is "0" sends an approval
 * request; on success the model and the button both switch to the added state. The delete control
 * calls the abstract deleterListener that each subclass supplies.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.FriendApplyModel;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.widget.ImageViewWithWing;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

public abstract class FriendApplyListItemPage extends BasePage {
	private FriendApplyModel mFriendApplyModel;
	private TextView tvNickName;
	private TextView tvTime;
	private TextView tvReply;
	private int mMianHeight;
	private LinearLayout llDescriable;
	private TextView tvTopicName;
	private LinearLayout llTopicName;
	private LinearLayout llHeadImage;
	private TextView tvDeleter;
	protected static final String IsFriend = "1";
	/**
	 * The model's isFriend is compared against these two strings.
	 */
	private static final String NotIsFriend = "0";
	public FriendApplyListItemPage(Context context,
			FriendApplyModel FriendApplyModel) {
		super(context, null);
		mFriendApplyModel = FriendApplyModel;
		init();
	}

	@Override
	protected void initPage() {
		view = View.inflate(context, R.layout.friendapply_item_page, null);
	}

	private void init() {
		findView();
		initData();
		addOnClick();
	}

	private void findView() {
		llHeadImage = (LinearLayout) view.findViewById(R.id.ll_headimage);
		llDescriable = (LinearLayout) view.findViewById(R.id.ll_descriable);
		tvNickName = (TextView) view.findViewById(R.id.tv_nickname);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		tvReply = (TextView) view.findViewById(R.id.tv_reply);
		llTopicName = (LinearLayout) view.findViewById(R.id.ll_topic_name);
		tvTopicName = (TextView) view.findViewById(R.id.tv_topic_name);
		tvDeleter = (TextView) view.findViewById(R.id.ll_deleter);
		//备注信息的宽度
		int width = DeviceUtil.getScreenWidth(context)-ScaleCalculator.getInstance().scaleWidthDip(171);
		LinearLayout.LayoutParams mParamsDesc = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		llDescriable.setLayoutParams(mParamsDesc);
	}

	private void initData() {
		initTextView();
		ImageViewWithWing mWingImag = new ImageViewWithWing(context,mFriendApplyModel.mUser);
		llHeadImage.addView(mWingImag.getView());
	}
	
	private void initTextView(){
		tvNickName.setText(mFriendApplyModel.mUser.nickName);
		tvTime.setText(PosterUtil.verboseTime(mFriendApplyModel.time));
		tvReply.setText(mFriendApplyModel.friendMessage);
		setIsFriendState(mFriendApplyModel.isFriend);
	}
	private void addOnClick(){
		llHeadImage.setOnClickListener(this);
		llDescriable.setOnClickListener(this);
		llTopicName.setOnClickListener(this);
		tvDeleter.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Both the message block and the avatar open OtherHome for opUserId.
		case R.id.ll_descriable:
		case R.id.ll_headimage:
			//他人信息的界面
			Bundle bundle = new Bundle();
			bundle.putString("userId", mFriendApplyModel.opUserId);
			mBaseActivity.startFragment(OtherHome.class, bundle);
			break;
		case R.id.ll_topic_name:
			//通过添加好友
			if (NotIsFriend.equals(mFriendApplyModel.isFriend)) {
				ParamBuild param = ParamBuild.create()
						.add("cmd", "Friend.pass")
						.add("ownerUserId", mFriendApplyModel.ownerUserId)
						.add("otherUserId", mFriendApplyModel.opUserId)
						.add("isPass", 1);
				// On success the model is updated before the view, so a row rebuilt from the same
				// model keeps the added state. On failure both stay unchanged and a toast appears
				// after the base handler runs.
				BaseApi.requestApi(param, new BaseGirlListener() {

					@Override
					protected void onResponseSucceed(
							Request<ApiResponse> request, ApiResponse data) {
						ToastUtil.toast(context, "闺蜜添加成功");
						mFriendApplyModel.isFriend = IsFriend;
						setIsFriendState(IsFriend);
					}

					@Override
					public void onError(Request<ApiResponse> request,
							DescribableException error) {
						super.onError(request, error);
						ToastUtil.toast(context, "闺蜜添加失败");
					}
				});
			}
			break;
		case R.id.ll_deleter:
			deleterListener();
			break;
		}
		// The base handler runs after every case, including opening the profile and deleting.
		super.onClick(view);
	}
	public abstract void deleterListener();
	
	/**
	 * For "0" the button shows the accept text and background. Any other value, null included,
	 * shows the added text in grey on a white background.
	 */
	public void setIsFriendState(String state) {
		if (NotIsFriend.equals(state)) {
			tvTopicName.setText("接受");
			tvTopicName.setBackgroundResource(R.drawable.friendapply_bg);
		} else {
			tvTopicName.setText("已添加");
			tvTopicName.setTextColor(ResUtil.getColor(R.color.color_C1C1C1));
			tvTopicName.setBackgroundResource(R.color.white);
		}
	}
}
