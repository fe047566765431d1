// Stand-in for Trinea's AutoScrollViewPager: a support-v4 ViewPager that, while started, turns to the next
// page by itself every interval ms (after the last page it goes back to the first). It holds still while
// the user touches it.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AutoScrollViewPager extends ViewPager {

    public static final long DEFAULT_INTERVAL = 1500;

    private long interval = DEFAULT_INTERVAL;
    private boolean autoScroll;
    private boolean touching;

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (!autoScroll) {
                return;
            }
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1 && !touching) {
                int next = getCurrentItem() + 1;
                if (next >= count) {
                    // This stub jumps back to the first page without animation; Trinea's class
                    // animates that turn by default.
                    setCurrentItem(0, false);
                } else {
                    setCurrentItem(next, true);
                }
            }
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Time between two turns, in ms. */
    public void setInterval(long interval) {
        this.interval = interval;
        if (autoScroll) {
            removeCallbacks(turnPage);
            postDelayed(turnPage, interval);
        }
    }

    public void startAutoScroll() {
        autoScroll = true;
        removeCallbacks(turnPage);
        postDelayed(turnPage, interval);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (autoScroll) {
                // a full interval after the user lets go
                removeCallbacks(turnPage);
                postDelayed(turnPage, interval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            removeCallbacks(turnPage);
            postDelayed(turnPage, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }
}
