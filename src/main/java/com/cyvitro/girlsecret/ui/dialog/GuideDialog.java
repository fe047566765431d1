/*
 * Shows a beginner-guide overlay in a popup-styled dialog: an indicator shape frames a target
 * view, and a tip box with a fixed 120dp height sits above it. Any tap on the layout closes it.
 * The setters return this for chaining. setIndicatorCoordinate reads isIndiCircle and mTipWidth,
 * so setIndicatorType and setDialogWidth should be called before it. It sizes the indicator from
 * the target, places the window so the indicator lines up with the target's center, and keeps the
 * indicator within the screen and the tip width.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;

/**
 * 新手指引箭头指示部分
 *
 * @see #setIndicatorType(boolean) 设置指示组件的形状，true为圆形；false为方形
 * @see #setIndicatorCoordinate(float, float, int, int) 设置指示组件的坐标位置
 * @see #setTipMessage(int) 设置弹出提示框中的提示
 */
public class GuideDialog extends Dialog {
	/**
	 * The x position, in dp inside the dialog layout, where the indicator's center should sit. The
	 * window is shifted so that this point lands on the target's horizontal center.
	 */
	private static final int BG_LEFT_PADDING_IN_DP = 105;


	private Context mContext;
	private View mIndicatorView;

	private boolean isIndiCircle = true;

	private View mLayout;
	private TextView mGuideTip;
	private int mTipHeight;
	/**
	 * Until setDialogWidth gives a positive width, this holds the tip's layout width as given,
	 * which can be a negative WRAP_CONTENT or MATCH_PARENT constant.
	 */
	private int mTipWidth;

	@SuppressLint("InflateParams")
	public GuideDialog(Context context) {
		super(context, R.style.Theme_Dialog_Popup);
		mContext = context;

		setCanceledOnTouchOutside(true);
		setCancelable(true);

		mLayout = getLayoutInflater().inflate(R.layout.dialog_guide, null);
		mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mGuideTip = (TextView) mLayout.findViewById(R.id.guide_tip);
		mIndicatorView = mLayout.findViewById(R.id.guide_indicator);
		// Fixes the tip height at 120dp in pixels. setIndicatorCoordinate subtracts this height to
		// place the tip above the target.
		mTipHeight = CCPUtil.dip2px(getContext(), 120);

		ViewGroup.LayoutParams params = mGuideTip.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mTipHeight);
		} else {
			params.height = mTipHeight;
		}

		mTipWidth = params.width;
		mGuideTip.setLayoutParams(params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 设置需要显示的的提示信息
	 */
	public GuideDialog setTipMessage(CharSequence txt) {
		if (mGuideTip != null) {
			mGuideTip.setText(txt);
		}
		return this;
	}

	/**
	 * 设置需要显示的提示信息
	 */
	public GuideDialog setTipMessage(int txtId) {
		if (mGuideTip != null) {
			mGuideTip.setText(txtId);
		}
		return this;
	}

	/**
	 * 设置弹出对话框的宽度，将使弹出框的宽度瞬间改变
	 */
	public GuideDialog setDialogWidth(int width) {
		// Widths of zero or less are ignored, leaving the earlier width in place.
		if (width > 0 && mGuideTip != null) {
			ViewGroup.LayoutParams params = mGuideTip.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(width, mTipHeight);
			} else {
				params.width = width;
			}

			mTipWidth = width;
			mGuideTip.setLayoutParams(params);
		}


		return this;
	}

	public GuideDialog setIndicatorType(boolean isCircle) {
		// Only picks the drawable and records the shape. The size follows later in
		// setIndicatorCoordinate.
		mIndicatorView.setBackgroundResource(isCircle ? R.drawable.shape_guide_indicator_circle : R.drawable.shape_guide_indicator_rect);
		isIndiCircle = isCircle;
		return this;
	}


	/**
	 * 设置指引点的坐标
	 */
	@SuppressLint("RtlHardcoded")
	public GuideDialog setIndicatorCoordinate(float x, float y, int srcW, int srcH) {
		// x and y are taken as the target's top-left corner in screen coordinates, and srcW and
		// srcH as its size in pixels.
		int screenW = DeviceUtil.getScreenWidth(getContext());
		LinearLayout.LayoutParams indiParams = (LinearLayout.LayoutParams) mIndicatorView.getLayoutParams();

		if (indiParams == null) {
			indiParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// 如果是圆形，则取1.5倍长宽中的较大者作为直径
		if (isIndiCircle) {
			// For example, a 100x60 target gives 150x90, and the larger side then makes a 150x150
			// circle.
			indiParams.width = (int) (srcW * 1.5f);
			indiParams.height = (int) (srcH * 1.5f);

			if (indiParams.width > indiParams.height) {
				indiParams.height = indiParams.width;
			} else {
				indiParams.width = indiParams.height;
			}
		} else {
			//如果是方型，则将长宽取为1.2倍
			indiParams.width = (int) (srcW * 1.2f);
			indiParams.height = (int) (srcH * 1.2f);
		}

		indiParams.width = indiParams.width > screenW ? screenW : indiParams.width;

		int bgPadding = CCPUtil.dip2px(getContext(), BG_LEFT_PADDING_IN_DP);
		// Centers the indicator on the background point. At 3x density the padding is 315px, so a
		// width of 150 gives a leftMargin of 240.
		indiParams.leftMargin = bgPadding - indiParams.width / 2;

		// srcW / 2 uses integer division, so an odd width loses half a pixel.
		float dlgX = x + srcW / 2 - bgPadding;

		float dlgY = y - (indiParams.height - srcH) / 2 - mTipHeight;

		// Near the left edge the window is pinned to x=0. The indicator moves left by the overflow
		// and shrinks by half of it, but never below the target's width. With dlgX=-40, a margin
		// of 240 becomes 200 and a width of 150 becomes 130.
		if (dlgX < 0) {
			//左侧越界处理
			indiParams.leftMargin += dlgX;
			indiParams.width += dlgX / 2;
			//指示区域最小需要包含被指示区域
			indiParams.width = indiParams.width < srcW ? srcW : indiParams.width;

			dlgX = 0;
		}

		if (dlgY < 0) {
			dlgY = 0;
		}

		//右侧越界处理
		int offset = (int) (dlgX + mTipWidth - screenW);
		if (offset > 0) {
			indiParams.leftMargin += offset;
		}

		// Pulls the indicator back so its right side stays within mTipWidth. The clamp that
		// follows keeps the margin at zero or more.
		if (indiParams.leftMargin + indiParams.width > mTipWidth) {
			indiParams.leftMargin -= indiParams.leftMargin + indiParams.width - mTipWidth;
		}

		if (indiParams.leftMargin < 0) {
			indiParams.leftMargin = 0;
		}


		mIndicatorView.setLayoutParams(indiParams);

		WindowManager.LayoutParams params = getWindow().getAttributes();

		getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

		int actionHeight = getContext().getResources().getDimensionPixelSize(R.dimen.statusbar_height);
		// The statusbar_height dimension is subtracted from the screen y to get the window's y
		// offset.
		params.y = (int) (dlgY - actionHeight);
		params.x = (int) dlgX;

		// Pushes the changed position to the window. Gravity TOP|LEFT makes x and y count from the
		// top-left corner.
		onWindowAttributesChanged(params);

		return this;
	}

	@Override
	public void show() {
		// Shows only when the context is an Activity that is not finishing, and silently does
		// nothing otherwise.
		if (mContext != null && mContext instanceof Activity
				&& !((Activity) mContext).isFinishing()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		if (isShowing()) {
			super.dismiss();
		}
	}


}
