/*
 * Slides its content horizontally between scroll offset 0 and offsetWidth. changStatus starts a
 * 320 ms Scroller animation, and computeScroll, run as each frame draws, moves to the scroller's
 * current x and invalidates again until the animation finishes. setOffsetWidth must be called
 * first, since the default width of 0 gives no movement.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Scroller;

import com.cyvitro.girlsecret.ui.widget.scale.ScaleLinearLayout;

public class ScrollyLinearLayout extends ScaleLinearLayout{

	private Scroller scroller;
	private final int changeTime = 320;
	private int offsetWidth;
	public ScrollyLinearLayout(Context context) {
		super(context);
		scroller = new Scroller(getContext());
	}

	public ScrollyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(getContext());
	}

	public void changStatus(boolean isHideAreaShow){
		int x = getScrollX();
		if(isHideAreaShow){
			if(x != offsetWidth){
				// Starts from 0 rather than the current x, e.g. with a width of 200 it animates
				// from 0 to 200.
				scroller.startScroll(0, 0, offsetWidth, 0, changeTime);
			}
		}else{
			if(x != 0){
				scroller.startScroll(offsetWidth, 0, -offsetWidth, 0, changeTime);
			}
		}
		invalidate();
	}

	public int getChangStatusTime(){
		return changeTime;
	}

	public void showHideArea(){
		scrollTo(offsetWidth, 0);
	}
	
	public void setOffsetWidth(int length){
		offsetWidth = length;
	}
	
	@Override
	public void computeScroll() {
		if(scroller.computeScrollOffset()){
			 int x = scroller.getCurrX();
            scrollTo(x, 0);
            invalidate();
        }
	}
	
}
