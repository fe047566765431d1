/*
 * Shows a grid of color swatches with no buttons; tapping a swatch reports its color to the
 * listener and dismisses the dialog. The colors come from setColors, or from the six defaults
 * through useDefaultColors.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.content.Context;
import android.view.View;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.ui.widget.GridLayout;

public class ChooseColorDialog extends BaseDialog{
	
	private GridLayout mContentView; 
	private OnChooseColorListener mListener;
	//Color.BLACK, Color.GRAY, Color.RED, Color.BLUE, Color.YELLOW, Color.GREEN
	private int[] mColors = new int[]{0xFF000000, 0xFF888888, 0xFFFF0000, 0xFF0000FF, 0xFFFFFF00, 0xFF00FF00};

	public ChooseColorDialog(Context context) {
		super(context, R.style.PromptDialog);
		// BaseDialog's own private init runs first inside the super constructor; this init then
		// places the grid as the content view and hides both buttons.
		init();
	}

	public ChooseColorDialog(Context context, int theme) {
		super(context, theme);
		init();
	}
	
	private void init(){
		mContentView = new GridLayout(getContext());
		mContentView.setItemSqure(true);
		int padding = CCPUtil.dip2px(getContext(), 10);
		mContentView.setPadding(padding, padding, padding, padding);
		mContentView.setColumnCount(2);
		addContentView(mContentView);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		hideButtons();
	}
	
	/** 设置颜色列表 */
	public ChooseColorDialog setColors(int[] colors){
		// Null or empty input adds nothing, and each call appends its swatches to those already in
		// the grid.
		if (colors != null && colors.length >0) {
			for(final int color : colors){
				View view = new View(getContext());
				view.setBackgroundColor(color);
				// The color is stored as the view's tag and read back on click, so one listener
				// body serves every swatch.
				view.setTag(color);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onChooseColor((Integer)v.getTag());
						}
						dismiss();
					}
				});
				mContentView.addView(view);
			}
		}
		return this;
	}
	
	/**
	 * 使用默认颜色：<br/>
	 * int[] colors = new int[]{Color.BLACK, Color.GRAY, Color.RED, Color.BLUE, Color.YELLOW, Color.GREEN};<br/>
	 * @return {@link ChooseColorDialog}<br/>
	 */
	public ChooseColorDialog useDefaultColors(){
		setColors(mColors);
		return this;
	}
	
	/** {@link OnChooseColorListener} */
	public ChooseColorDialog setOnChooseColorListener(OnChooseColorListener listener){
		mListener = listener;
		return this;
	}

	public interface OnChooseColorListener{
		/**
		 * 选择的颜色
		 * @param color 颜色值
		 */
		public void onChooseColor(int color);
	}

}
