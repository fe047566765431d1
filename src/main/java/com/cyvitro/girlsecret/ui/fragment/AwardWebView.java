/*
 * Shows a web page screen with a fixed title and a right-hand icon that opens a small popup menu.
 * The menu has two rows: one opens FlowerFearyList with status "GoldList", the other opens
 * BaseWebView on the money rules URL and logs a statistics event. onClick serves the back icon,
 * the menu icon and both popup rows, and each row dismisses the popup after starting its screen.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;

public class AwardWebView extends BaseWebView {
	private ImageView rightView;
	private TextView mGoldList;
	private LinearLayout mGoldListLl;
	private LinearLayout mGoldRulLl;
	private TextView mGoldRul;
	private PopupWindow mPopupWindow;
	private ImageView mGoldListImage;
	private ImageView mGoldRulImage;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rightView = (ImageView) view.findViewById(R.id.iv_ext);
		setTitleName("我的金币");
		setRightShow(2);
	}

	/**
	 * The bundle is created on every click but filled only for the two popup rows.
	 */
	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.iv_back:
			getActivity().onBackPressed();
			break;
		case R.id.iv_ext:
			showPopupWindow(rightView);
			break;
		case R.id.ll_flowerfae_popupw_task:
			bundle.putString("status", "GoldList");
			startFragment(FlowerFearyList.class, bundle);
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			break;
		case R.id.ll_controlmp:
			bundle.putString("url", Constants.Money_Rules_URL);
			startFragment(BaseWebView.class, bundle);
			StatisticsUtil.onEvent(getContext(), "otherHomeMoneyClick");
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each call inflates a new popup view and replaces mPopupWindow. measure(0, 0) gives the
	 * view's natural size, which is used as the window size. The window is focusable and touchable
	 * outside, with a background drawable, so it can close on outside touches. It drops below the
	 * icon, shifted left by 20 height-percentage units.
	 */
	private void showPopupWindow(View view) {
		View mPwView = View.inflate(getContext(),
				R.layout.friend_popupwindow, null);
		mGoldListLl = (LinearLayout) mPwView.findViewById(R.id.ll_flowerfae_popupw_task);
		mGoldList = (TextView) mPwView.findViewById(R.id.tv_maopao);
		mGoldListImage = (ImageView) mPwView.findViewById(R.id.tv_maopao_image);
		mGoldList.setText("财 富 榜");
		mGoldListImage.setImageResource(R.drawable.goldlist);
		mGoldRulLl = (LinearLayout) mPwView.findViewById(R.id.ll_controlmp);
		mGoldRul = (TextView) mPwView.findViewById(R.id.tv_controlmp);
		mGoldRulImage = (ImageView) mPwView.findViewById(R.id.tv_controlmp_image);
		mGoldRul.setText("金币规则");
		mGoldRulImage.setImageResource(R.drawable.goldrule);
		mGoldListLl.setOnClickListener(this);
		mGoldRulLl.setOnClickListener(this);
		mPwView.measure(0, 0);
		mPopupWindow = new PopupWindow(mPwView, mPwView.getMeasuredWidth(),
				mPwView.getMeasuredHeight());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAsDropDown(view, -(int) PosterUtil
				.heightPercentageCeil(getContext(), 20),
				(int) PosterUtil.heightPercentageCeil(getContext(), 0));
	}


}
