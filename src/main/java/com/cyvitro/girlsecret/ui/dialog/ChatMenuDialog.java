/*
 * Pops up a horizontal menu of copy, delete and cancel items for a chat message, above or below
 * it. The constructor builds the row and its margins, and onCreate fills it with three text items
 * separated by thin lines. setCoordinate positions the window relative to the message and picks
 * the background. onCreate attaches the listener from setOnClickListener to every item, so that
 * listener must be set before the dialog is first shown.
 */
package com.cyvitro.girlsecret.ui.dialog;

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

import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.utils.DensityUtil;

/**
 * 聊天相关菜单dialog
 */
public class ChatMenuDialog extends Dialog{
	
	private Context mContext;
	private LinearLayout mLayout;
	private LinearLayout.LayoutParams mParams;
	private LinearLayout.LayoutParams mLineParams;
	/**
	 * Assumed menu height of 50dp, converted to pixels; setCoordinate uses it to decide whether
	 * the menu fits above the message.
	 */
	private int mDialogHeight = CCPUtil.dip2px(getContext(), 50);
	private View.OnClickListener mOnClickListener;

	public ChatMenuDialog(Context context) {
		super(context, R.style.Theme_Dialog_Popup);
		mContext = context;
		setCanceledOnTouchOutside(true);
		mLayout = new LinearLayout(getContext());
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mParams.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.padding_medium);
		mParams.bottomMargin = mParams.topMargin;
		
		//1dp
		mLineParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(getContext(), 1), LinearLayout.LayoutParams.MATCH_PARENT);
		mLineParams.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.padding_large);
		mLineParams.rightMargin = mLineParams.leftMargin;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int[] ids = new int[]{R.id.chat_menu_copy,R.id.chat_menu_delete, R.id.chat_menu_cancel};
		String[] tips = new String[] {getContext().getString(R.string.chat_menu_copy), 
										getContext().getString(R.string.chat_menu_delete),
										getContext().getString(R.string.chat_menu_cancel)};
		for (int i = 0; i < ids.length ; i++) {
			TextView item = new TextView(getContext());
			// Each item carries its menu id, so the shared listener can tell the choices apart by
			// view id.
			item.setId(ids[i]);
			item.setText(tips[i]);
			item.setTextSize(16);
			item.setTextColor(getContext().getResources().getColor(R.color.white));
			item.setBackgroundResource(R.color.transparent);
			item.setGravity(Gravity.CENTER);
			item.setClickable(true);
			item.setOnClickListener(mOnClickListener);
			
			// A separator goes before every item except the first, which gives two lines between
			// the three items.
			if (i > 0) {
				View line = new View(getContext());
				line.setBackgroundResource(R.color.ccp_chat_menu_line);
				mLayout.addView(line, mLineParams);
			}
			
			mLayout.addView(item, mParams);
		}
		
		setContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public ChatMenuDialog setCoordinate(int y,int height,  boolean isReceive){
		Log4Util.d("######. setCoordinate. y = " + y + ", height = " + height + ", dialog height = " + mLayout.getHeight());
		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); 
		int actionHeight = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_height);
		// With TOP gravity, y is an offset from the top, so the action bar height is added to the
		// message position.
		params.y = y + actionHeight; 
		
		Log4Util.d("######. setCoordinate. y2 = " + params.y + ", action height = " + actionHeight);
		
		
		// Example at density 2 with a 96px action bar, so mDialogHeight is 100: y 300 gives 396,
		// which exceeds 196, so the menu moves to 296, above the message. y 50 gives 146, which
		// does not exceed 196, so the menu goes below the message at 146 plus height, with the
		// inverse background.
		if (params.y > mDialogHeight + actionHeight) {
			params.y = params.y - mDialogHeight;
			mLayout.setBackgroundResource(isReceive ? R.drawable.ccp_chat_menu_bg_receive : R.drawable.ccp_chat_menu_bg_send);
		}else {
			params.y = params.y + height;
			mLayout.setBackgroundResource(isReceive ? R.drawable.ccp_chat_menu_bg_receive_inverse : R.drawable.ccp_chat_menu_bg_send_inverse);
		}
		onWindowAttributesChanged(params);
		return this;
	}
	
	public ChatMenuDialog setOnClickListener(View.OnClickListener listener){
		mOnClickListener = listener;
		return this;
	}
	
	@Override
	public void show() {
		if (mContext != null && mContext instanceof Activity) {
			if(!((Activity)mContext).isFinishing()){
				super.show();				
			}
		}
	}
	
	@Override
	public void dismiss() {
		if (isShowing()) {
			super.dismiss();
		}
	}
	
}
