package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that calls its load-more listener when its last item comes into view while more can be
 * loaded. A GridView has no footer, so the LoadingMoreView here only keeps the load-more state and
 * is not shown.
 */
public class EnhanceGridView extends GridView {

    private final LoadingMoreView mLoadMore;

    public EnhanceGridView(Context context) {
        this(context, null);
    }

    public EnhanceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This view is never added to the grid. It only keeps the load-more state and fires the
        // listener.
        mLoadMore = new LoadingMoreView(context);
    }

    public void setOnLoadMoreListener(LoadingMoreView.OnLoadMoreListener listener) {
        mLoadMore.setOnLoadMoreListener(listener);
    }

    /**
     * Marks a page as loading. No further load-more is asked for until a finish call.
     */
    public void performLoading() {
        mLoadMore.loading();
    }

    /** The last load found nothing more: load-more stops. */
    public void performLoadFinish() {
        performLoadFinish(false);
    }

    /**
     * With hasMore, the next page can be asked for again. Without it, load-more stops.
     */
    public void performLoadFinish(boolean hasMore) {
        mLoadMore.finish(hasMore);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A GridView has no header or footer views, so getCount() is the number of items.
        mLoadMore.onScrolled(this, getCount());
    }
}
