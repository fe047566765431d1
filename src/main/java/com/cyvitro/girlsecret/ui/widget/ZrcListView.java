package com.cyvitro.girlsecret.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvitro.girlsecret.utils.DensityUtil;

/**
 * List that refreshes when pulled down from its top: the pull opens its SimpleHeader, and a pull
 * past the header's full height starts a refresh (OnStartListener.onStart). setRefreshSuccess
 * shows the result in the header, which then closes.
 */
public class ZrcListView extends ZrcAdapterView<ListAdapter> {

    public interface OnStartListener {
        void onStart();
    }

    public interface OnItemClickListener extends ZrcAdapterView.OnItemClickListener {
        void onItemClick(ZrcListView parent, View view, int position, long id);
    }

    /**
     * Milliseconds the result message stays before the header closes.
     */
    private static final int CLOSE_DELAY = 800;

    private final ListView mList;
    private final int mRefreshHeight;
    private final int mTouchSlop;
    private SimpleHeader mHeader;
    private OnStartListener mStartListener;
    private int mOffset;
    private float mDownY;
    private boolean mRefreshing;
    private ValueAnimator mAnimator;

    public ZrcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inner ListView does the scrolling. This view only moves it down by the pull offset.
        mList = new ListView(context);
        addView(mList);
        // Pull in px that starts a refresh, and also the height the header keeps while refreshing.
        mRefreshHeight = DensityUtil.dip2px(context, 60);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ListAdapter adapter) {
        mList.setAdapter(adapter);
    }

    public void setHeadable(SimpleHeader header) {
        // Only one header is a child at a time, so a replaced header is removed first.
        if (mHeader != null) {
            removeView(mHeader);
        }
        mHeader = header;
        addView(header, 0);
    }

    public void setOnRefreshStartListener(OnStartListener listener) {
        mStartListener = listener;
    }

    /** Shows message in the header, then closes it. */
    public void setRefreshSuccess(String message) {
        if (mHeader != null) {
            mHeader.setMessage(message);
        }
        // The header closes even when there is none. mRefreshing stays true until then, which
        // keeps new pulls from being intercepted.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshing = false;
                animateOffset(0);
            }
        }, CLOSE_DELAY);
    }

    /** Ends loading more. This list has no load-more footer, so there is nothing to stop. */
    public void stopLoadMore() {
    }

    private boolean listAtTop() {
        // Counts as the top when the list is empty, or when its first item shows and is not
        // scrolled above the padding. Only then does a downward drag open the header.
        return mList.getChildCount() == 0
                || (mList.getFirstVisiblePosition() == 0 && mList.getChildAt(0).getTop() >= mList.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down position is kept so that each later move can be measured from it.
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing && mHeader != null
                && ev.getY() - mDownY > mTouchSlop && listAtTop()) {
            // Rebased when the pull is taken over, so the header opens from zero instead of
            // jumping by the touch slop.
            mDownY = ev.getY();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The header opens half the finger travel and never less than 0. A 240 px drag
                // opens 120 px, which is the refresh height at 60 dp and density 2.
                setOffset((int) Math.max(0, (ev.getY() - mDownY) / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel counts as a release. Past the refresh height the header holds open at
                // that height and the refresh starts; otherwise it springs back.
                if (mOffset >= mRefreshHeight) {
                    mRefreshing = true;
                    mHeader.setRefreshing(true);
                    animateOffset(mRefreshHeight);
                    if (mStartListener != null) {
                        mStartListener.onStart();
                    }
                } else {
                    animateOffset(0);
                }
                break;
        }
        return true;
    }

    private void animateOffset(int target) {
        // Cancelled first so that two animators never write the offset at once.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Runs from the current offset, so a release in mid-pull continues from where the header
        // is.
        mAnimator = ValueAnimator.ofInt(mOffset, target);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(int offset) {
        mOffset = offset;
        if (mHeader != null) {
            mHeader.setPull(offset / (float) mRefreshHeight);
            // Once back at 0 and not refreshing, the header is reset, so the next pull starts with
            // a growing circle and no message.
            if (offset == 0 && !mRefreshing) {
                mHeader.setRefreshing(false);
                mHeader.setMessage(null);
            }
        }
        // Header height and list position both come from mOffset in measure and layout, so every
        // change needs a new layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The list always gets the full height and is pushed down by mOffset, so its bottom lies
        // below this view while the header is open.
        mList.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (mHeader != null) {
            // The header is exactly as tall as the offset, which is 0 when closed.
            mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mOffset, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mHeader != null) {
            mHeader.layout(0, 0, r - l, mOffset);
        }
        mList.layout(0, mOffset, r - l, b - t + mOffset);
    }
}
