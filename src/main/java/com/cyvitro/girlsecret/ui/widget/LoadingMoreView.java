package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitro.girlsecret.utils.DensityUtil;

/**
 * Load-more footer of the Enhance* lists. It keeps the load-more state: more can be loaded (a tap
 * asks for the next page), a page is loading (spinner), or the end is reached. The list calls
 * {@link #onScrolled} on every scroll, and the listener is told once each time the end of the list
 * comes into view while more can be loaded.
 */
public class LoadingMoreView extends LinearLayout implements View.OnClickListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int STATE_MORE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_END = 2;

    private final ProgressBar mProgress;
    private final TextView mText;
    private int mState;
    private boolean mAtEnd;
    private OnLoadMoreListener mListener;

    /**
     * The state is checked again when this runs, because a posted request runs later. If a load
     * started or ended in between, it does nothing.
     */
    private final Runnable mLoadMore = new Runnable() {
        @Override
        public void run() {
            if (mListener != null && mState == STATE_MORE) {
                mListener.onLoadMore();
            }
        }
    };

    public LoadingMoreView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = DensityUtil.dip2px(context, 12);
        setPadding(0, padding, 0, padding);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mText = new TextView(context);
        mText.setPadding(padding, 0, 0, 0);
        addView(mProgress);
        addView(mText);
        setOnClickListener(this);
        // A new footer starts in the "more" state, with the spinner hidden.
        setState(STATE_MORE);
    }

    void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mListener = listener;
    }

    void loading() {
        setState(STATE_LOADING);
    }

    void finish(boolean hasMore) {
        setState(hasMore ? STATE_MORE : STATE_END);
    }

    /**
     * itemCount is the number of data items (without headers and footers); an empty list never
     * asks for more. The request is posted so the listener never runs inside a layout pass.
     */
    void onScrolled(AbsListView list, int itemCount) {
        // The end is reached when the last adapter position is visible, counting any footer.
        boolean atEnd = itemCount > 0 && list.getLastVisiblePosition() >= list.getCount() - 1;
        // The request fires only when the end comes into view. Scrolling while it stays in view
        // does not ask again; the list must leave the end and come back.
        if (atEnd && !mAtEnd && mState == STATE_MORE && mListener != null) {
            list.post(mLoadMore);
        }
        // The flag is updated on every call, so the next arrival at the end is seen as new.
        mAtEnd = atEnd;
    }

    @Override
    public void onClick(View v) {
        // A tap asks at once, not posted. The same state check ignores taps while loading or at
        // the end.
        mLoadMore.run();
    }

    private void setState(int state) {
        mState = state;
        mProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        // The spinner shows only while loading. Each state has its own text.
        mText.setText(state == STATE_LOADING ? "正在加载..." : state == STATE_MORE ? "点击加载更多" : "没有更多了");
    }
}
