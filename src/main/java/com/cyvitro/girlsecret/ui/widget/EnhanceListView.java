package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView with a load-more footer: the listener is called when the end of the list is reached
 * (or the footer is tapped) while more can be loaded.
 */
public class EnhanceListView extends ListView {

    private final LoadingMoreView mFooter;

    public EnhanceListView(Context context) {
        this(context, null);
    }

    public EnhanceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = new LoadingMoreView(context);
        // The footer is added in the constructor so it is always in place before any setAdapter.
        // It is not selectable.
        addFooterView(mFooter, null, false);
    }

    public void setOnLoadMoreListener(LoadingMoreView.OnLoadMoreListener listener) {
        mFooter.setOnLoadMoreListener(listener);
    }

    /** Shows that a page is being loaded; no further load-more is asked for meanwhile. */
    public void performLoading() {
        mFooter.loading();
    }

    /** The last load found nothing more: load-more stops. */
    public void performLoadFinish() {
        performLoadFinish(false);
    }

    /** The load ended; with hasMore the next page can be asked for again. */
    public void performLoadFinish(boolean hasMore) {
        mFooter.finish(hasMore);
    }

    /** AbsListView calls this (with dummy values) after every scroll and layout. */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only data rows count, so a list holding just the footer never asks for more.
        mFooter.onScrolled(this, getCount() - getHeaderViewsCount() - getFooterViewsCount());
    }
}
