/*
 * Wraps one Activity and edits a custom action bar inside its layout by looking up child views by
 * resource id on every call, so results depend on the view hierarchy present at call time. Each
 * setter does nothing when its view is absent from the layout, which lets screens without the bar
 * call it freely. Back-button setup falls back to the activity's own back handling, and key events
 * can be passed on to a parent activity.
 */
package com.cyvitro.girlsecret.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;

public class ActivityHelper {
	protected Activity mActivity;

	/**
	 * Only way to build one from outside, since the constructor is protected; subclasses can still
	 * extend it.
	 */
	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}

	protected ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 设置action bar的显示与隐藏
	 * 
	 */
	public void setActionBarVisibility(int visibility) {
		// Returns null before the content view containing the bar is set, in which case the call
		// is ignored.
		View actionBar = mActivity.findViewById(R.id.actionbar);
		if (actionBar != null) {
			actionBar.setVisibility(visibility);
		}
	}
	

	/**
	 * 设置action bar中标题
	 */
	public void setActionBarTitle(CharSequence title) {
		TextView titleText = (TextView) mActivity
				.findViewById(R.id.actionbar_title);
		if (titleText != null) {
			titleText.setText(title);
			// Forces the title visible, so a layout that hides it by default shows it once a title
			// is set.
			titleText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取标题view
	 * */
	public TextView getActionBarTitleView() {
		TextView titleText = (TextView) mActivity
				.findViewById(R.id.actionbar_title);
		return titleText;
	}

	/**
	 * 设置action bar左侧返回btn
	 */
	public void setActionBarBackButton(final View.OnClickListener listener) {
		ImageView backButton = (ImageView) mActivity
				.findViewById(R.id.actionbar_btn_back);
		if (backButton != null) {
			backButton.setVisibility(View.VISIBLE);
			// With no listener, the button defaults to the activity's back behaviour, e.g.
			// finishing it.
			if (listener != null) {
				backButton.setOnClickListener(listener);
			} else {
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActivity.onBackPressed();
					}
				});
			}
		}
	}

	/**
	 * 获取返回按钮view
	 */
	public View getActionBarBackButton() {
		return mActivity.findViewById(R.id.actionbar_btn_back);
	}

	/**
	 * 设置action bar右侧more btn
	 */
	public void setActionBarMoreButton(View.OnClickListener click) {
		ImageView codeButton = (ImageView) mActivity
				.findViewById(R.id.actionbar_btn_more);
		if (codeButton != null) {
			codeButton.setVisibility(View.VISIBLE);
			// The listener is set as given, so passing null leaves the button visible but clears
			// its click handler.
			codeButton.setOnClickListener(click);
		}
	}

	/**
	 * 设置自定义右侧button
	 * */
	public void setActionBarRightLayout(View view) {
		ViewGroup rootView = (ViewGroup) mActivity
				.findViewById(R.id.actionbar_custom_rightbutton_container);
		if (rootView != null) {
			// Appends on each call, so calling twice adds two buttons; a view that already has a
			// parent makes addView throw.
			rootView.addView(view);
		}
	}

	/**
	 * 设置自定义左侧button
	 * */
	public void setActionBarLeftLayout(View view) {
		ViewGroup rootView = (ViewGroup) mActivity
				.findViewById(R.id.actionbar_custom_leftbutton_container);
		if (rootView != null) {
			rootView.addView(view);
		}
	}

	/**
	 * 将按键事件交给父Activity处理，没有父Activity时返回false。
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity parent = mActivity.getParent();
		// Short-circuits to false when there is no parent, e.g. an activity not hosted inside
		// another.
		return parent != null && parent.onKeyDown(keyCode, event);
	}
}
