/*
 * Builds a dialog anchored to the bottom of the screen that holds a vertical column of tappable
 * text rows, made from two parallel arrays of ids and labels. The constructor sizes the window and
 * prepares the column and its layout params. onCreate installs the column as the content, and
 * setData fills it. Each row gets the listener that setOnClickListener stored at the moment
 * setData runs, so that setter must be called first; rows built earlier keep whatever listener was
 * current then.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.DensityUtil;

public class BottomDialog extends Dialog {
	
	protected int[] mIds;
	protected String[] mTips;
	private LinearLayout mLayout;
	private LayoutParams mParams, mLineParams;
	private View.OnClickListener mOnClickListener;

	public BottomDialog(Context context){
		super(context, R.style.Theme_Dialog);
		// Stretches the window to the full screen and pins it to the bottom before the dialog is
		// shown.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		getWindow().setGravity(Gravity.BOTTOM);
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		onWindowAttributesChanged(lp);
		setCanceledOnTouchOutside(true);

		mLayout = new LinearLayout(getContext());
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.BOTTOM);
		int bottomPadding = getContext().getResources().getDimensionPixelSize(R.dimen.padding_large);
		mLayout.setPadding(0, 0, 0, bottomPadding);
		// Rows other than the last are the screen width less 15dp. For example, if 15dp converts
		// to 45px, a 1080px screen gives 1035px rows. Separators are full width and 1dp tall.
		int width = context.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(context, 15);
		mParams = new LayoutParams(width,
				getContext().getResources().getDimensionPixelSize(R.dimen.bottom_dialog_item_height));
		mLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getContext(), 1));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 设置数据
	 * 
	 * @param ids
	 * @param tips
	 */
	public void setData(final int[] ids, final String[] tips){
        // Null or empty arrays leave the dialog unchanged. tips must hold at least as many entries
        // as ids, because each index reads both. Each call appends rows and nothing removes
        // earlier ones.
        if (ids != null && tips != null && ids.length != 0 && tips.length != 0){
        	mIds = ids;
        	mTips = tips;
        	
            for (int i = 0; i < mIds.length; i++) {
                TextView listItem = new TextView(getContext());
                listItem.setId(mIds[i]);
                listItem.setText(mTips[i]);
                listItem.setTextSize(16);
                listItem.setTextColor(getContext().getResources().getColor(R.color.bottom_dialog_txt_color));
                listItem.setBackgroundResource(R.drawable.shape_bottom_dialog_item_bg);
                listItem.setGravity(Gravity.CENTER);
                listItem.setClickable(true);
                listItem.setOnClickListener(mOnClickListener);
                // 最后一项与上方隔开
                if (i == mIds.length - 1){
                	mParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                			getContext().getResources().getDimensionPixelSize(R.dimen.bottom_dialog_item_height));
        			mParams.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.padding_medium);
                	mLayout.addView(listItem, mParams);
                } else {
                	// All rows except the last share mParams, so its top margin is reset to zero
                	// on each pass.
                	mParams.topMargin = 0;
            		mLayout.addView(listItem, mParams);
	                //设置 line
	                if (i < mIds.length - 2){
		             	View vLine = new View(getContext());
		             	vLine.setBackgroundResource(R.color.list_line);
		             	mLayout.addView(vLine, mLineParams);
	                }
                }
            }
        }
	}

	/**
	 * 设置点击事件
	 * 
	 * @param onClickListener
	 */
	public void setOnClickListener(View.OnClickListener onClickListener){
		mOnClickListener = onClickListener;
	}

}
