/*
 * Base for prompt dialogs built from layout_dialog_base: one content area plus a positive and a
 * negative button. Subclasses fill the content area with addContentView, and callers chain the
 * button setters, each of which returns this. Both buttons start out only dismissing the dialog; a
 * listener passed to a setter is wrapped so the dialog dismisses before the listener runs. show
 * and dismiss do nothing when the context is finishing or is not an Activity, or when the dialog
 * is not showing.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvitro.girlsecret.R;

/**
 * 自定义基础dialog<br/>
 */
public abstract class BaseDialog extends Dialog{
	
	protected Context mContext;
	
	private static final String TAG = "BaseDialog";
	
	/**
	 * Default params for added content: full width, wrapped height, centered.
	 */
	private LinearLayout.LayoutParams mSubParams;
	
	private LinearLayout mContentView;
	private Button mPositiveBtn;
	private Button mNegativeBtn;
	private View mBtnLineView;
	
	private View.OnClickListener mDefaultListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) { 
			dismiss();
		}
	};

	BaseDialog(Context context) {
		super(context, R.style.PromptDialog);
		mContext = context;
		init();
	}

	BaseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		init();
	}
	
	/**
	 * Called from both constructors. Every later method relies on the button and content views
	 * looked up here, so the layout must contain those ids.
	 */
	private void init(){
		setContentView(R.layout.layout_dialog_base);
		mPositiveBtn = (Button) findViewById(R.id.positive_btn);
		mNegativeBtn = (Button) findViewById(R.id.negative_btn);
		mBtnLineView = findViewById(R.id.btn_line);
		mPositiveBtn.setOnClickListener(mDefaultListener);
		mNegativeBtn.setOnClickListener(mDefaultListener);
		
		mContentView = (LinearLayout) findViewById(R.id.dialog_content_layout);
		mSubParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mSubParams.gravity = Gravity.CENTER;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "dialog. onCreate. savedInstanceState = " + savedInstanceState);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Each addContentView variant clears the content area first, so it only ever holds the last
	 * view added.
	 */
	protected void addContentView(View view){ 
		mContentView.removeAllViews();
		mContentView.addView(view, mSubParams);
	}
	
	protected void addContentView(View view, LinearLayout.LayoutParams params){ 
		mContentView.removeAllViews();
		mContentView.addView(view, params);
	}
	
	protected void addContentView(int layoutId){ 
		mContentView.removeAllViews();
		mContentView.addView(View.inflate(getContext(), layoutId, null), mSubParams);
	}
	
	protected void addContentView(int layoutId, LinearLayout.LayoutParams params){ 
		mContentView.removeAllViews();
		mContentView.addView(View.inflate(getContext(), layoutId, null), params);
	}
	
	/**
	 * A null listener leaves the current one in place, which is the dismiss-only default unless a
	 * listener was set earlier.
	 */
	public BaseDialog setPositiveBtn(View.OnClickListener listener) {
		if (mPositiveBtn != null && listener != null) {
			mPositiveBtn.setOnClickListener(new OnClickLisenerWrapper(listener));
		}
		return this;
	}
	
	public BaseDialog setPositiveBtn(int textId, View.OnClickListener listener) {
		if (mPositiveBtn != null) {
			// Only positive ids are treated as string resources; 0 or less keeps the current
			// label.
			if(textId > 0){
				mPositiveBtn.setText(textId);				
			}
			if (listener != null) {
				mPositiveBtn.setOnClickListener(new OnClickLisenerWrapper(listener));
			}
		}
		return this;
	}
	
	public BaseDialog setPositiveBtn(String text, View.OnClickListener listener) {
		if (mPositiveBtn != null) {
			if(!TextUtils.isEmpty(text)){
				mPositiveBtn.setText(text);				
			}
			if (listener != null) {
				mPositiveBtn.setOnClickListener(new OnClickLisenerWrapper(listener));
			}
		}
		return this;
	}
	
	public BaseDialog enablePositionBtn(){
		if(mPositiveBtn != null){
			mPositiveBtn.setEnabled(true);
		}
		return this;
	}
	
	public BaseDialog disablePositionBtn(){
		if(mPositiveBtn != null){
			mPositiveBtn.setEnabled(false);
		}
		return this;
	}
	
	public BaseDialog setNegativeBtn(View.OnClickListener listener) {
		if (mNegativeBtn != null && listener != null) {
			mNegativeBtn.setOnClickListener(new OnClickLisenerWrapper(listener));
		}
		return this;
	}
	
	public BaseDialog setNegativeBtn(int textId, View.OnClickListener listener) {
		if (mNegativeBtn != null) {
			if(textId > 0){
				mNegativeBtn.setText(textId);				
			}
			if (listener != null) {
				mNegativeBtn.setOnClickListener(new OnClickLisenerWrapper(listener));
			}
		}
		return this;
	}
	
	public BaseDialog setNegativeBtn(String text, View.OnClickListener listener) {
		if (mNegativeBtn != null) {
			if(!TextUtils.isEmpty(text)){
				mNegativeBtn.setText(text);				
			}
			if (listener != null) {
				mNegativeBtn.setOnClickListener(new OnClickLisenerWrapper(listener));
			}
		}
		return this;
	}
	
	/**
	 * Also hides the divider between the buttons and gives the remaining positive button the
	 * single-button background; hidePositiveButton does the same for the other side.
	 */
	public BaseDialog hideNegativeButton(){
		if(mNegativeBtn != null){
			mNegativeBtn.setVisibility(View.GONE);
		}
		if(mBtnLineView != null){
			mBtnLineView.setVisibility(View.GONE);
		}
		if(mPositiveBtn != null){
			mPositiveBtn.setBackgroundResource(R.drawable.promptdialog_select_button_onlyone);
		}
		return this;
	}
	
	public BaseDialog hidePositiveButton(){
		if(mPositiveBtn != null){
			mPositiveBtn.setVisibility(View.GONE);
		}
		if(mBtnLineView != null){
			mBtnLineView.setVisibility(View.GONE);
		}
		if(mNegativeBtn != null){
			mNegativeBtn.setBackgroundResource(R.drawable.promptdialog_select_button_onlyone);
		}
		return this;
	}
	
	public BaseDialog hideButtons() {
		// Requires the layout to contain dialog_btns and dialog_line; otherwise findViewById
		// returns null and this line throws.
		findViewById(R.id.dialog_btns).setVisibility(View.GONE);
		findViewById(R.id.dialog_line).setVisibility(View.GONE);
		return this;
	}
	
	@Override
	public void show() {
		// With a context that is not an Activity, the dialog is never shown.
		if (mContext != null && mContext instanceof Activity) {
			if(!((Activity)mContext).isFinishing()){
				super.show();				
			}
		}
	}
	
	@Override
	public void dismiss() {
		// Skips dismissal when the dialog is not showing, so a second dismiss, such as a listener
		// dismissing again after its wrapper did, does nothing.
		if (isShowing()) {
			super.dismiss();
		}
	}
	
	/**
	 * Dismisses the dialog before forwarding the click, so the wrapped listener runs once the
	 * dialog is already closing.
	 */
	protected class OnClickLisenerWrapper implements  View.OnClickListener{
		private View.OnClickListener mListener;
		OnClickLisenerWrapper(View.OnClickListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View v) {
			dismiss();
			if(mListener != null){
				mListener.onClick(v);
			}
		}
	}
}
