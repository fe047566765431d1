package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Image grid inside a list row: it is as tall as all its rows (it never scrolls itself), and a
 * touch on its empty space goes to the OnTouchInvalidPositionListener.
 */
public class MainGridView extends GridView {

    public interface OnTouchInvalidPositionListener {
        /** action is the MotionEvent action; returns true when it handled the touch. */
        boolean onTouchInvalidPosition(int action);
    }

    private OnTouchInvalidPositionListener mListener;

    public MainGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec holds its size in 30 bits, so MAX_VALUE >> 2 is the largest size. AT_MOST
        // with it makes the grid measure all rows and take their full height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The listener is asked only when the touch lands outside every item. It runs before the
        // grid's own handling.
        boolean handled = mListener != null && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION
                && mListener.onTouchInvalidPosition(ev.getActionMasked());
        // The grid always handles the event too. The touch counts as consumed if either side used
        // it.
        return super.onTouchEvent(ev) || handled;
    }
}
