/*
 * A horizontal pager: each child is measured and laid out at the flipper's full width, side by
 * side, and the scroll position picks which page shows. Drags move the scroll position directly.
 * On release, processVelocity picks a page, sets mCurrentIndex and starts mScroller, which
 * computeScroll then follows frame by frame. Horizontal swipes are taken from the children only
 * after setInterceptTouchEvent(true).
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages of equal width side by side, one shown at a time; a horizontal swipe or fling moves to
 * the next or previous page. Used for the pages of the emoji panel.
 */
public class CCPFlipper extends ViewGroup {

    /**
     * Fling speed in px/s above which a swipe turns the page whatever its distance.
     */
    private static final int SNAP_VELOCITY = 600;

    /**
     * Runs the page animation; computeScroll reads it on each frame until it finishes.
     */
    private final Scroller mScroller;
    private final int mTouchSlop;
    /**
     * Obtained on the first touch event and recycled on up or cancel, so each gesture starts with
     * a fresh tracker.
     */
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging = false;
    private boolean mInterceptTouchEvent = false;
    /**
     * The page being shown or animated to; it is set when an animation starts, not when it ends.
     */
    private int mCurrentIndex = 0;

    private OnFlipperPageListener mOnFlipperPageListener;
    private OnCCPFlipperMeasureListener mOnCCPFlipperMeasureListener;

    public CCPFlipper(Context context) {
        this(context, null);
    }

    public CCPFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child gets exactly the flipper's width, so each page fills one screen width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        // An exact height from the parent wins over the tallest child.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
        // Called on every measure pass, which can happen several times for one layout.
        if (mOnCCPFlipperMeasureListener != null) {
            mOnCCPFlipperMeasureListener.onCCPFlipperMeasure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i*width to (i+1)*width; with width 720, page 2 spans 1440 to 2160.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // After a size change the scroll is snapped to the current page's new offset, unless an
        // animation is still running.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentIndex * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While interception is off, the children get every touch and the flipper only sees
        // touches they leave unhandled.
        if (!mInterceptTouchEvent) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                // A touch landing on a moving page is taken at once, so the user can catch it
                // mid-animation.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // The swipe must pass the touch slop and be more horizontal than vertical. mLastX
                // is reset here so the slop distance is not applied as a jump.
                if (dx > mTouchSlop && dx > dy) {
                    mDragging = true;
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mDownX = mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which scrolls toward later pages.
                int delta = (int) (mLastX - ev.getX());
                mLastX = ev.getX();
                // Keeps the scroll within the pages; with 3 pages of width 720 it stays in 0 to
                // 1440.
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                int target = Math.max(0, Math.min(maxScroll, getScrollX() + delta));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                int page;
                // A positive velocity means the finger moved right, so the flipper goes back one
                // page.
                if (velocityX > SNAP_VELOCITY) {
                    page = mCurrentIndex - 1;
                } else if (velocityX < -SNAP_VELOCITY) {
                    page = mCurrentIndex + 1;
                } else {
                    // Picks the nearest page: scrollX 1000 with width 720 gives (1000+360)/720 =
                    // 1.
                    page = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : mCurrentIndex;
                }
                // The page may be -1 or one past the last; processVelocity clamps it.
                processVelocity(page, Math.abs(velocityX));
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
        }
        return true;
    }

    /**
     * Moves to page index (kept within the pages). A positive velocity in px/s animates the move
     * faster the quicker the fling; zero or less animates at the default speed.
     */
    public void processVelocity(int index, int velocity) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(count - 1, index));
        int start = mCurrentIndex;
        mCurrentIndex = index;
        int dx = index * getWidth() - getScrollX();
        if (dx != 0) {
            // The duration is 2 ms per pixel, lowered for a fast fling and capped at 500. For dx
            // 720 at 2400 px/s it is min(1440, 300+100) = 400 ms; at zero velocity, 1440 is capped
            // to 500.
            int duration = Math.abs(dx) * 2;
            if (velocity > 0) {
                duration = Math.min(duration, Math.abs(dx) * 1000 / velocity + 100);
            }
            mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(duration, 500));
            invalidate();
        }
        // Fires as the animation starts, only when the page actually changes.
        if (mOnFlipperPageListener != null && start != index) {
            mOnFlipperPageListener.onFlipperPage(start, index);
        }
    }

    public int getVisiableIndex() {
        return mCurrentIndex;
    }

    /**
     * Stops any page animation and goes back to the first page.
     */
    public void releaseFlipper() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // Resets the page without notifying the page listener.
        mCurrentIndex = 0;
        scrollTo(0, 0);
    }

    /**
     * With true, horizontal swipes that start on a page are taken from the page (the emoji grids)
     * to turn the page.
     */
    public void setInterceptTouchEvent(boolean intercept) {
        mInterceptTouchEvent = intercept;
    }

    public void setOnFlipperListner(OnFlipperPageListener listener) {
        mOnFlipperPageListener = listener;
    }

    public void setOnCCPFlipperMeasureListener(OnCCPFlipperMeasureListener listener) {
        mOnCCPFlipperMeasureListener = listener;
    }

    public interface OnFlipperPageListener {
        void onFlipperPage(int start, int arrival);
    }

    public interface OnCCPFlipperMeasureListener {
        void onCCPFlipperMeasure(int width, int height);
    }
}
