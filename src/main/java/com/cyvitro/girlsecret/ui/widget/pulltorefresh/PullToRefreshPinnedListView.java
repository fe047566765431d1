/*
 * Pull-to-refresh wrapper whose refreshable view is an EnhancePinnedListView built from this
 * layout's own attributes.
 */
package com.cyvitro.girlsecret.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.cyvitro.girlsecret.ui.widget.EnhancePinnedListView;

/**
 * Pull-to-refresh sectioned list whose section headers stay pinned; the list is an
 * {@link EnhancePinnedListView}.
 */
public class PullToRefreshPinnedListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshPinnedListView(Context context) {
        super(context);
    }

    public PullToRefreshPinnedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new EnhancePinnedListView(context, attrs);
        // Gives the inner list the android.R.id.list id instead of this layout's id.
        listView.setId(android.R.id.list);
        return listView;
    }
}
