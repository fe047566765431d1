package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Row that slides sideways to show the buttons hidden past its right edge. When the finger is
 * lifted it settles fully open or fully closed, whichever is nearer.
 */
public class GoodHorizontalScrollView extends HorizontalScrollView {

    public GoodHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getChildCount() > 0) {
            // Width of the buttons hidden past the right edge; 0 when the child fits.
            int hidden = Math.max(0, getChildAt(0).getWidth() - getWidth());
            // The row snaps at the halfway point. With hidden 300, scrollX 150 opens fully and 149
            // closes.
            smoothScrollTo(getScrollX() * 2 >= hidden ? hidden : 0, 0);
        }
        return handled;
    }
}
