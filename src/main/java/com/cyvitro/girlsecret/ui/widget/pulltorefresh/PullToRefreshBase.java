/*
 * Adds pull-down-to-refresh above a view that a subclass makes, by putting a header above the
 * layout's top edge and scrolling the whole layout down to reveal it. Touch events move through a
 * small state machine: IDLE, then PULLING while dragging, then RELEASE_TO_REFRESH once the pull
 * reaches the header height, and REFRESHING after release. onInterceptTouchEvent decides when a
 * downward move at the top becomes a drag and takes the gesture from the child. onTouchEvent then
 * turns finger travel into header offset and state. Each state change goes through setState, which
 * updates the header's texts, and every header movement goes through scrollHeaderTo.
 */
package com.cyvitro.girlsecret.ui.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical layout holding a refreshable view under a hidden header. When the view is at its top,
 * pulling down reveals the header; releasing it past the header's height starts a refresh: the
 * header stays shown and the refresh listener is called, until {@link #onRefreshComplete()} hides
 * it again.
 *
 * @param <T> the refreshable view, made by {@link #createRefreshableView}
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Single-call listener; while it is set it takes precedence over OnRefreshListener2, since the
     * setters keep only one of the two.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Listener with separate pull-down and pull-up calls; only pull-down happens here. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Finger travel is divided by this, so the header moves half as far as the finger.
     */
    private static final float FRICTION = 2f;
    private static final int IDLE = 0;
    private static final int PULLING = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    private final T refreshableView;
    private final LoadingLayout header;
    private final int headerHeight;
    private final int touchSlop;
    /**
     * Starts at IDLE and changes only through setState, so the header text always matches it.
     */
    private int state = IDLE;
    /**
     * Set by whichever touch method first sees a downward move past the slop while the view is at
     * its top; cleared on up or cancel.
     */
    private boolean beingDragged;
    private float initialY;
    /**
     * The Y where the current drag started, reset at that moment so the pull is measured from
     * there and the header does not jump by the slop.
     */
    private float lastY;
    /**
     * Kept so that a new header movement can cancel a running animation before starting its own.
     */
    private ValueAnimator scrollAnimator;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp in pixels, for example 192 px at density 3; reaching this pull distance arms the
        // refresh.
        headerHeight = (int) (64 * context.getResources().getDisplayMetrics().density);

        header = new LoadingLayout(context);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        refreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1: the padding below hides the header's height, so this view fills
        // exactly the visible height of the layout.
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The header sits above the top edge; pulling scrolls it into sight.
        setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), getPaddingBottom());
    }

    /** Makes the view to refresh; attrs are this layout's attributes, for the view to read. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its very top, so that a pull may start. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return header;
    }

    /** Shows or hides the arrow beside the header's text. */
    public void setShowIndicator(boolean showIndicator) {
        // Only visibility is changed here, because LoadingLayout.show hides the arrow during
        // refresh through alpha and the two do not clash.
        header.arrow.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        // Clearing the other listener keeps startRefreshing from calling both.
        onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    /** Starts a refresh from code: shows the header and calls the listener. */
    public void setRefreshing(boolean doScroll) {
        // A second call while already refreshing neither moves the header nor calls the listener
        // again.
        if (state != REFRESHING) {
            startRefreshing(doScroll);
        }
    }

    /** Ends the refresh: the header goes back out of sight. */
    public void onRefreshComplete() {
        // Works from any non-idle state, including mid-pull, and slides the header out with an
        // animation.
        if (state != IDLE) {
            setState(IDLE);
            scrollHeaderTo(0, true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, gestures go to the refreshable view and the header stays where it is.
        if (state == REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                // Only a downward move beyond the slop while the view shows its top starts a drag;
                // upward moves stay with the child for normal scrolling.
                if (!beingDragged && dy > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child, which then gets
        // ACTION_CANCEL, and sends the later events to onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                // A down event arrives here when no child took it; claiming it only at the top
                // lets the following moves reach this method.
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    // The same drag test as in onInterceptTouchEvent, for gestures that no child
                    // consumed.
                    if (event.getY() - initialY > touchSlop && isReadyForPull()) {
                        beingDragged = true;
                        lastY = event.getY();
                    }
                    return beingDragged;
                }
                // Example with a 192 px header: the finger 400 px below lastY gives 200, which
                // arms the refresh; moving above lastY clamps the pull to 0.
                float pulled = Math.max(0, (event.getY() - lastY) / FRICTION);
                scrollHeaderTo((int) pulled, false);
                setState(pulled >= headerHeight ? RELEASE_TO_REFRESH : PULLING);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture that never became a drag is left unhandled.
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                // Releasing before the pull reaches the header height only slides the header back.
                if (state == RELEASE_TO_REFRESH) {
                    startRefreshing(true);
                } else {
                    setState(IDLE);
                    scrollHeaderTo(0, true);
                }
                return true;
        }
        return false;
    }

    private void startRefreshing(boolean smooth) {
        setState(REFRESHING);
        // With smooth false, for example setRefreshing(false), the header appears at once without
        // animation.
        scrollHeaderTo(headerHeight, smooth);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            onRefreshListener2.onPullDownToRefresh(this);
        }
    }

    private void setState(int newState) {
        // Move events call this on every step, so repeats return early and the header text changes
        // only on a real change.
        if (state == newState) {
            return;
        }
        state = newState;
        header.show(newState);
    }

    /** Shows the top `shown` pixels of the header. */
    private void scrollHeaderTo(int shown, boolean smooth) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        // Scroll values are negative because the header sits above the top: showing 192 px means
        // scrollY -192. A jump is used when no animation is wanted or the target is already
        // reached.
        if (!smooth || getScrollY() == -shown) {
            scrollTo(0, -shown);
            return;
        }
        // Starts from the current offset, so an interrupted pull or slide keeps going from where
        // it stopped.
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), -shown);
        scrollAnimator.setDuration(200);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    /** The header: arrow, state text, and the optional last-updated line, with a spinner. */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {

        final TextView arrow;
        private final ProgressBar progress;
        private final TextView stateText;
        private final TextView lastUpdated;

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            int size = (int) (24 * context.getResources().getDisplayMetrics().density);

            arrow = new TextView(context);
            arrow.setText("↓");
            arrow.setTextSize(18);
            arrow.setGravity(Gravity.CENTER);
            arrow.setTextColor(0xff888888);
            addView(arrow, new LayoutParams(size, size));

            progress = new ProgressBar(context);
            progress.setVisibility(View.GONE);
            addView(progress, new LayoutParams(size, size));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setGravity(Gravity.CENTER_HORIZONTAL);
            stateText = new TextView(context);
            stateText.setTextColor(0xff666666);
            stateText.setTextSize(14);
            lastUpdated = new TextView(context);
            lastUpdated.setTextColor(0xff999999);
            lastUpdated.setTextSize(12);
            lastUpdated.setVisibility(View.GONE);
            texts.addView(stateText);
            texts.addView(lastUpdated);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = size / 2;
            addView(texts, lp);
            show(IDLE);
        }

        /**
         * REFRESHING leaves the arrow text unchanged; every other state, IDLE and PULLING
         * included, falls to the pull-down text.
         */
        void show(int state) {
            switch (state) {
                case RELEASE_TO_REFRESH:
                    stateText.setText("松开立即刷新");
                    arrow.setText("↑");
                    break;
                case REFRESHING:
                    stateText.setText("正在刷新...");
                    break;
                default:
                    stateText.setText("下拉刷新");
                    arrow.setText("↓");
                    break;
            }
            boolean refreshing = state == REFRESHING;
            progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
            // The arrow keeps its own visibility (setShowIndicator) apart from the refreshing time.
            arrow.setAlpha(refreshing ? 0f : 1f);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdated.setText(label);
            // A null or empty label hides the line so that the state text alone stays centered.
            lastUpdated.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        }
    }
}
