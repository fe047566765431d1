/*
 * Rotates through a list of track entries as a two-line ticker. Each round puts one entry on the
 * first TextView and the next entry on the second. It then fades the first out upward and the
 * second in from below, and posts a delayed message whose handler starts the next round. The
 * handler, mCurrentIndex and mTrackList carry the loop state between rounds; endAnimation cancels
 * pending rounds and StartAnimation posts one at once.
 */
package com.cyvitro.girlsecret.ui.page;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.TrackMode;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.List;

public class TextViewAnimationPage extends BasePage {

	/** 执行动画的时间 **/
	private int mDurationTime = 1000;
	/**
	 * Vertical travel in pixels: the outgoing line moves from 0 to minus this value, and the
	 * incoming line moves from this value to 0.
	 */
	public int mTraslateHeight = 60;
	private List<TrackMode> mTrackList;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (mTrackList != null) {
				initData(mTrackList);

			}

		}

	};
	private TextView mTvOne;
	private TextView mTvTwo;
	/**
	 * Grows by one per round and is always used modulo the list size, so it never indexes past the
	 * end of the list.
	 */
	private int mCurrentIndex = 0;

	public TextViewAnimationPage(Context context, Dialog mAlertDialog,
			List<TrackMode> TextList) {
		super(context, null);
		// The view field must already be inflated here; initPage inflates only while it is still
		// null.
		mTvOne = (TextView) view.findViewById(R.id.tv_one);
		mTvTwo = (TextView) view.findViewById(R.id.tv_two);
		// A non-empty list starts the rotation loop straight from the constructor.
		if (TextList != null) {
			initData(TextList);
		}

	}

	/**
	 * 设置文本的颜色
	 * 
	 * @param mColor
	 */
	public void setTextColor(int mColor) {
		mTvOne.setTextColor(mColor);
		mTvTwo.setTextColor(mColor);
	}

	@Override
	protected void initPage() {
		if (view == null) {
			view = View.inflate(context, R.layout.textviewanim_page, null);
		}
	}

	/**
	 * 设置TextView的高度和宽度
	 * 
	 * @param mWidth
	 * @param mHeight
	 */
	public void setGravity(int mWidth, int mHeight) {
		// One params object carrying the given width and height is shared by both lines and
		// replaces their layout params, so both views need a RelativeLayout parent.
		RelativeLayout.LayoutParams paramsOne = new RelativeLayout.LayoutParams(
				mWidth, mHeight);
		mTvOne.setLayoutParams(paramsOne);
		mTvTwo.setLayoutParams(paramsOne);
	}

	public void initData(List<TrackMode> TextList) {
		mTrackList = TextList;
		if (mTrackList == null || mTrackList.size() == 0) {
			return;
		}
		// The item's time must be an integer string, or parseInt throws. For example, with 3 items
		// and index 2, the first line shows item 2, the index becomes 3, and the second line shows
		// item 3 % 3 = 0.
		mTvOne.setText(PosterUtil.verboseTime(Integer
				.parseInt(mTrackList.get(mCurrentIndex % mTrackList.size()).time))
				+ " "
				+ mTrackList.get(mCurrentIndex % mTrackList.size()).content);
		mCurrentIndex++;
		mTvTwo.setText(PosterUtil.verboseTime(Integer
				.parseInt(mTrackList.get(mCurrentIndex % mTrackList.size()).time))
				+ " "
				+ mTrackList.get(mCurrentIndex % mTrackList.size()).content);
		// 一出场动画
		showAnimation(false, mTvOne, 1.0f, 0.0f, 1.0f, 0.0f, 0,
				-mTraslateHeight, 1, 0, mDurationTime, true);
		// 二入场动画
		showAnimation(true, mTvTwo, 0.0f, 1.0f, 0.0f, 1.0f, mTraslateHeight, 0,
				0, 1, mDurationTime, true);

		// The next round is posted 1000 ms after the animation's own duration, so with the default
		// 1000 ms each round starts 2000 ms after the previous one.
		mHandler.sendEmptyMessageDelayed(0, mDurationTime + 1000);
	}

	/**
	 * 结束动画的时候执行此方法
	 */
	public void endAnimation() {
		// Passing null removes every pending message on this handler, so no further round starts;
		// animations already running still finish.
		mHandler.removeCallbacksAndMessages(null);
	}

	public void StartAnimation() {
		if (mTrackList == null || mTrackList.size() == 0) {
			return;
		}
		mHandler.sendEmptyMessageDelayed(0, 0);
	}

	private void showAnimation(final boolean mIsshow, final View view,
			float mScaleFromX, float mScaleToX, float mScaleFromY,
			float mScaleToY, int mTransFromY, int mTransToY, int mAlphaFrom,
			int mAlphaTo, int mDuraTime, boolean mIsFillAfert) {
		// true makes the child animations share the set's interpolator.
		AnimationSet mAnimSet = new AnimationSet(true);
		// 缩放动画
		ScaleAnimation mScaleAnimation = new ScaleAnimation(mScaleFromX,
				mScaleToX, mScaleFromY, mScaleToY, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mScaleAnimation.setDuration(mDuraTime);
		mScaleAnimation.setFillAfter(true);

		// 平移动画
		TranslateAnimation mTranslateStart = new TranslateAnimation(0, 0,
				mTransFromY, mTransToY);
		mTranslateStart.setDuration(mDuraTime);
		mTranslateStart.setFillAfter(mIsFillAfert);

		// 透明度动画
		AlphaAnimation mAlphaAnimation = new AlphaAnimation(mAlphaFrom,
				mAlphaTo);
		mAlphaAnimation.setDuration(mDuraTime);
		mAlphaAnimation.setFillAfter(mIsFillAfert);

		// 添加动画
		mAnimSet.addAnimation(mAlphaAnimation);
		mAnimSet.addAnimation(mTranslateStart);
		view.startAnimation(mAnimSet);

		mAnimSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the animation ends, the outgoing line is hidden and the incoming one
				// shown, so visibility matches the final alpha.
				if (!mIsshow) {
					view.setVisibility(View.INVISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
