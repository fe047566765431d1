/*
 * Passes each scroll change of the ScrollView, with the view and the old offsets, to the one
 * listener set by setScrollViewListener.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its {@link ScrollViewListener}.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollViewListener mListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Without a listener, scrolling works as usual and nothing is reported.
        if (mListener != null) {
            mListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
