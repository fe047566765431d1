/*
 * Builds the content of a two-button prompt dialog from a message, a left and a right button
 * label, and one listener for each button, all fixed at construction. The constructor passes the
 * dialog to the superclass, then init finds the widgets, sizes them, fills in the text and wires
 * the clicks. That order matters because each later step uses the widgets found first. A click on
 * either button runs its listener, if one was given, and then dismisses the dialog.
 */
package com.cyvitro.girlsecret.ui.page;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;

/**
 * 提示dialog页面
 * 
 */
public class PromptDialogPage extends BasePage {

	private String mMessage;
	private String mLeftButtm;
	private String mRightButtom;

	private TextView tvMessage;
	private TextView tvLeft;
	private TextView tvRight;
	private LinearLayout llMain;
	private LinearLayout lloutMain;

	private PromptDialogListener mleftListener;
	private PromptDialogListener mRightListener;

	public PromptDialogPage(Context context, Dialog mAlertDialog,
			String message, String leftButtom, String rightButtom,
			PromptDialogListener leftListener, PromptDialogListener rightListener) {
		super(context, mAlertDialog);
		mMessage = message;
		mLeftButtm = leftButtom;
		mRightButtom = rightButtom;
		mleftListener = leftListener;
		mRightListener = rightListener;
		init();
	}

	@Override
	protected void initPage() {
		view = View.inflate(context, R.layout.promptdialog_page, null);
	}

	/**
	 * 变量初始化
	 */
	private void init() {
		findView();
		setParames();
		setTextView();
		addOnClick();
	}

	/**
	 * 查找控件
	 */
	private void findView() {
		lloutMain = (LinearLayout) view.findViewById(R.id.ll_prodp_outmain);
		llMain = (LinearLayout) view.findViewById(R.id.ll_prodp_main);
		tvMessage = (TextView) view.findViewById(R.id.tv_prodp_message);
		tvLeft = (TextView) view.findViewById(R.id.tv_prodp_left);
		tvRight = (TextView) view.findViewById(R.id.tv_prodp_right);
	}

	/**
	 * 设置布局参数
	 */
	private void setParames() {
		// The inner panel's width is the screen width minus 80 before PosterUtil.px converts it,
		// and its height is 281 in the same units; the outer layout spans the whole screen.
		int mWidth = PosterUtil.px(context,
				DeviceUtil.getScreenWidth(context) - 80);
		int height = PosterUtil.px(context, 281);
		LinearLayout.LayoutParams paramsllMain = new LinearLayout.LayoutParams(
				mWidth, height);
		llMain.setLayoutParams(paramsllMain);
		LinearLayout.LayoutParams paramsllOutMain = new LinearLayout.LayoutParams(
				DeviceUtil.getScreenWidth(context),
				DeviceUtil.getScreenHeight(context));
		lloutMain.setLayoutParams(paramsllOutMain);
	}

	/**
	 * 设置页面文本显示
	 */
	private void setTextView() {
		tvMessage.setText(mMessage);

		tvLeft.setText(mLeftButtm);
		tvRight.setText(mRightButtom);
	}

	/**
	 * 添加监听事件
	 */
	private void addOnClick() {
		tvLeft.setOnClickListener(this);
		tvRight.setOnClickListener(this);
	}

	/**
	 * 公共点击处理
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.tv_prodp_left:
			// A null listener is allowed; the dialog still closes.
			if (mleftListener != null) {
				mleftListener.Listener();
			}
			// Dismissal comes after the listener, so the listener runs while the dialog is still
			// showing.
			dismisAlertDialog();
			break;
		case R.id.tv_prodp_right:
			if (mRightListener != null) {
				mRightListener.Listener();
			}
			dismisAlertDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * Callback with no arguments, run when its button is tapped and just before the dialog closes.
	 */
	public interface PromptDialogListener {
		public void Listener();
	}

}
