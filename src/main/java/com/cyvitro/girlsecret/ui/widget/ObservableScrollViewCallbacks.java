package com.cyvitro.girlsecret.ui.widget;

/**
 * Receives the scrolling of an observable list.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * scrollY is the vertical scroll offset in pixels; firstScroll is true for the first change
     * after the finger went down, and dragging is true while the finger is down.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when the finger goes down, before any scroll of that gesture is reported.
     */
    void onDownMotionEvent();

    /**
     * Called when the finger is lifted or the gesture is cancelled. UP means the list was scrolled
     * further down its content since the finger went down (scrollY grew), DOWN back towards the
     * top, STOP not at all.
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
