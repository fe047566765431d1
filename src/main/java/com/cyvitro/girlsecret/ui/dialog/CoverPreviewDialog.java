/*
 * Shows a full-screen preview of one head cover beside the current user's portrait and nickname,
 * and lets the user buy and apply it in one step. The cover comes in as a serializable argument in
 * onCreate, and onViewCreated fills the image, name and price label from it. A tap on the use
 * controls either applies the cover at once or asks for confirmation first, and then calls
 * buyAndSetCover. The isUserBtnUseing flag is set before the request and cleared in both
 * callbacks, so further taps are ignored while a request is pending.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.event.UseThemeEvent;
import com.cyvitro.girlsecret.model.HeadCoverInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

/**
 * 背景图预览dialog
 */
public class CoverPreviewDialog extends DialogFragment implements View.OnClickListener {


	private HeadCoverInfo mHeadCover; // 封面修饰信息
	/**
	 * 是否正在处理使用状态，如果正在处理则不在接受用户的任何使用请求
	 */
	private boolean isUserBtnUseing = false;

	private ImageView mIVCover;
	private ImageView mIVUserPortrait;
	private TextView mTVUserName;
	private TextView mTVCoverName;
	private TextView mTVCoverPrice;
	private TextView mTVUse;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// The arguments must carry a HeadCoverInfo under "headCoverModel". getArguments returns
		// null when no arguments were set, so this line then throws.
		this.mHeadCover = (HeadCoverInfo) bundle.getSerializable("headCoverModel");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		//设置dialog背景透明
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(000000));
		// The title feature has to be requested before the content is set. DialogFragment sets the
		// content only after onCreateView returns, so it is requested here.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return inflater.inflate(R.layout.dialog_cover_preview, container, false);
	}

	@Override
	public void onStart() {
		int width = DeviceUtil.getScreenWidth(getActivity());
		int height = DeviceUtil.getScreenHeight(getActivity());
		// The window is sized to the full screen width and height before super.onStart, which is
		// where DialogFragment shows the dialog.
		getDialog().getWindow().setLayout(width, height);
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		this.mIVCover = (ImageView) view.findViewById(R.id.iv_cover_coverpre);
		this.mIVUserPortrait = (ImageView) view.findViewById(R.id.iv_userportrait_coverpre);
		this.mTVUserName = (TextView) view.findViewById(R.id.tv_username_coverpre);
		this.mTVCoverName = (TextView) view.findViewById(R.id.tv_covername_coverpre);
		this.mTVCoverPrice = (TextView) view.findViewById(R.id.tv_price_coverpre);
		this.mTVUse = (TextView) view.findViewById(R.id.tv_use_coverpre);
		this.mTVUse.setOnClickListener(this);

		view.findViewById(R.id.iv_close_coverpre).setOnClickListener(this);
		view.findViewById(R.id.tv_use_coverpre).setOnClickListener(this);
		view.findViewById(R.id.ll_btn_use_coverpre).setOnClickListener(this);

		// The portrait is requested as a 300*300 circle image and loads even when mHeadCover is
		// null.
		ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(UserManager.getUserInfo().getHeadImageSign(), "300*300"), mIVUserPortrait);

		if (mHeadCover != null) {
			ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(mHeadCover.getImageSign()), mIVCover);
			mTVUserName.setText(UserManager.getNickName());
			mTVCoverName.setText(mHeadCover.getName());
			// The price label has three cases: owned shows "已购买", a money of exactly the string
			// "0" shows "免费", and any other value shows in larger pink text, so money "50" becomes
			// "50金币".
			if ("Y".equals(mHeadCover.getOwnerStatus())) {
				mTVCoverPrice.setText("已购买");
			} else {
				if ("0".equals(mHeadCover.getMoney())) {
					mTVCoverPrice.setText("免费");
				} else {
					mTVCoverPrice.setTextSize(23);
					mTVCoverPrice.setTextColor(getResources().getColor(R.color.color_f95384));
					mTVCoverPrice.setText(mHeadCover.getMoney() + "金币");
				}
			}
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_close_coverpre:
				dismiss();
				break;
			case R.id.ll_btn_use_coverpre:
			case R.id.tv_use_coverpre:

				// Owned and free covers go straight to buyAndSetCover. A paid cover is bought only
				// after the user picks "是" in the prompt, and "否" has a null listener, so it does
				// nothing.
				if (!isUserBtnUseing) {
					if ("Y".equals(mHeadCover.getOwnerStatus())) {
						buyAndSetCover();
					} else {
						if ("0".equals(mHeadCover.getMoney())) {
							buyAndSetCover();
						} else {
							DialogUtils.showPromptDialog(getActivity(),
									"是否消费" + mHeadCover.getMoney() + " 金币购买?",
									"是", "否", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											buyAndSetCover();
										}
									}, null);
						}
					}
				}


				break;
		}

	}


	/**
	 * 购买封面，然后设置当前封面
	 */
	private void buyAndSetCover() {
		final LoadingDialog loadingDialog = DialogUtils.getLoadingDialog(getActivity());
		loadingDialog.show();

		// The flag is set before the request goes out, so a second tap made while waiting cannot
		// start a duplicate purchase.
		isUserBtnUseing = true;

		// One command both buys and applies the cover. It sends the current user's id and the
		// cover's image sign.
		BaseApi.requestApi(
				ParamBuild.create().add("cmd", "Secret.setHeadCoverInfo")
						.add("ownerUserId", UserManager.getUserId())
						.add("coverImageSign", mHeadCover.getImageSign())
				,
				new BaseGirlListener() {
					@Override
					protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
						isUserBtnUseing = false;
						//刷新当前封面
						UserManager.setCoverImageSign(mHeadCover.getImageSign());
						// Marks the cover held by this dialog as owned, so the local user state
						// agrees with the server.
						mHeadCover.setOwnerStatus("Y");

						//刷新界面
						EventBus.getDefault().post(new UseThemeEvent());

						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						// The loading dialog is closed before the preview itself is dismissed.
						dismiss();
					}

					@Override
					protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
						isUserBtnUseing = false;
						// On failure the preview stays open and the flag is cleared, so the user
						// can tap again to retry.
						ToastUtil.shortToast(getActivity(), "购买失败,请稍后重试");
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					}
				});
	}

}
