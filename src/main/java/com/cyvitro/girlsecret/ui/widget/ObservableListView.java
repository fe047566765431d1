/*
 * Works out a pixel scroll offset for a ListView and reports it together with the touch state.
 * dispatchTouchEvent marks the start and end of a drag and remembers the offset when the finger
 * goes down. onScrollChanged records each visible row's height and sums the heights of the rows
 * above the first visible one. It calls the callbacks only when that total changes. On lift or
 * cancel, the reported direction compares the current offset with the one saved at finger-down.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Load-more list that reports its scrolling to an {@link ObservableScrollViewCallbacks}. A ListView
 * has no real scroll offset, so scrollY is worked out from the heights of the rows seen so far.
 */
public class ObservableListView extends EnhanceListView {

    private ObservableScrollViewCallbacks mCallbacks;
    /**
     * Height of each row seen so far, keyed by list position including header views; rows never
     * laid out have no entry.
     */
    private final SparseIntArray mRowHeights = new SparseIntArray();
    private int mScrollY;
    private int mDownScrollY;
    private boolean mDragging;
    private boolean mFirstScroll;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        mCallbacks = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            mRowHeights.put(first + i, getChildAt(i).getHeight());
        }
        View top = getChildAt(0);
        // Part of the first visible row that is already above the top edge.
        int scrollY = -top.getTop();
        for (int i = 0; i < first; i++) {
            // Rows not seen yet count as tall as the current top row, so the offset is only an
            // estimate until those rows have been laid out.
            scrollY += mRowHeights.get(i, top.getHeight());
        }
        if (scrollY != mScrollY) {
            mScrollY = scrollY;
            mCallbacks.onScrollChanged(scrollY, mFirstScroll, mDragging);
            // Cleared after the first reported change, so only that change after a down carries
            // firstScroll true.
            mFirstScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mCallbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDragging = true;
                    mFirstScroll = true;
                    mDownScrollY = mScrollY;
                    mCallbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDragging = false;
                    mCallbacks.onUpOrCancelMotionEvent(mScrollY > mDownScrollY ? ScrollState.UP
                            : mScrollY < mDownScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        // Every touch still goes to the list; the callbacks only observe the gesture.
        return super.dispatchTouchEvent(ev);
    }
}
