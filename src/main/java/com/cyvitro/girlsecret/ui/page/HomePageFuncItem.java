/*
 * Home-page function tile that inflates its layout into itself and offers setters for the icon, a
 * message-count badge and a name; setFuncItem applies all three in one call.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;

public class HomePageFuncItem extends RelativeLayout {
	private ImageView mIVFunc;
	private TextView mTVFuncName;
	private TextView mTVMsgNum;
	
	public HomePageFuncItem(Context context) {
		this(context, null, 0);
	}

	public HomePageFuncItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomePageFuncItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Passing this as root attaches the inflated views directly to the tile, so the lookups
		// below search within it.
		View convertView = LayoutInflater.from(context).inflate(R.layout.item_func_homepage, this);
		mIVFunc = (ImageView) convertView.findViewById(R.id.iv_item_func);
		mTVMsgNum = (TextView) convertView.findViewById(R.id.tv_msg_item_func);
		mTVFuncName = (TextView) convertView.findViewById(R.id.tv_name_item_func);
	}

	public void setFuncIcon(int icon){
		this.mIVFunc.setImageResource(icon);
	}
	
	public void setMsgCount(String count){
		// The badge shows for any count other than "" or "0", null included. INVISIBLE keeps its
		// space, so hiding it does not shift the layout.
		boolean hasMsg = (!"".equals(count) && !"0".equals(count));
		this.mTVMsgNum.setVisibility(hasMsg ? View.VISIBLE : View.INVISIBLE);
		this.mTVMsgNum.setText(count);
	}
	
	/**
	 * name is a string resource id, not the text itself.
	 */
	public void setFuncName(int name){
		this.mTVFuncName.setText(name);
	}
	
	public void setFuncItem(int iconId, String num, int nameId){
		this.setFuncIcon(iconId);
		this.setMsgCount(num);
		this.setFuncName(nameId);
	}
}
