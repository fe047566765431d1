/*
 * A BaseDialog that shows a single centered message, with the confirm_cancel string as its default
 * text. Both constructors call init, which builds the text view in code using dimen paddings and
 * 18sp hint-colored text. onCreate then adds that view as content, so setMessage works before and
 * after the dialog is shown. The back key or a tap outside cancels it, and show and dismiss are
 * guarded the same way as the other dialogs here.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;

public class PromptDialog extends BaseDialog {
	private TextView mContentTextView;

	public PromptDialog(Context context) {
		super(context, R.style.PromptDialog);
		init();
	}

	public PromptDialog(Context context, int style) {
		super(context, style);
		init();
	}

	/**
	 * Runs from both constructors, so the text view always exists before onCreate and before any
	 * setMessage call.
	 */
	private void init() {
		mContentTextView = new TextView(mContext);
		mContentTextView.setGravity(Gravity.CENTER);

		int paddingH = mContext.getResources().getDimensionPixelSize(R.dimen.prompt_dialog_padding_horizontal);
		int paddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.prompt_dialog_padding_top);
		int paddingBottom = mContext.getResources().getDimensionPixelSize(R.dimen.prompt_dialog_padding_bottom);
		mContentTextView.setPadding(paddingH, paddingTop, paddingH, paddingBottom);
		mContentTextView.setTextSize(18);
		mContentTextView.setTextColor(mContext.getResources().getColor(R.color.edit_hint_color));

		mContentTextView.setText(R.string.confirm_cancel);

		// 可通过返回键或点击空白区域取消dialog
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addContentView(mContentTextView);
	}

	/**
	 * 设置显示的提示字符串
	 *
	 * @param msgId 提示的字符串ID
	 */
	public PromptDialog setMessage(int msgId) {
		// Each call logs the text view and the message id at debug level, then replaces the
		// current text.
		Log.d("PromptDialog", "setMessage. text view = " + mContentTextView + ", msg id = " + msgId);
		if (mContentTextView != null) {
			mContentTextView.setText(msgId);
		}
		return this;
	}

	/**
	 * 设置显示的提示字符串
	 *
	 * @param msg 提示的字符串
	 */
	public PromptDialog setMessage(String msg) {
		Log.d("PromptDialog", "setMessage. text view = " + mContentTextView + ", msg = " + msg);

		if (mContentTextView != null) {
			mContentTextView.setText(msg);
		}
		return this;
	}

	@Override
	public void show() {
		// Nothing is shown unless the context is an Activity that is not finishing.
		if (mContext != null && mContext instanceof Activity
				&& !((Activity) mContext).isFinishing()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		// Skips super.dismiss when the dialog is not showing.
		if (isShowing()) {
			super.dismiss();
		}
	}
}
