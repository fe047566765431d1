package com.cyvitro.girlsecret.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.cyvitro.girlsecret.ui.widget.ObservableListView;

/**
 * Pull-to-refresh list. The list is an {@link ObservableListView}, so it is both the
 * EnhanceListView the list fragments cast it to and the ObservableListView SubjectPager casts it to.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // Both casts named above depend on this exact type. It is built with this layout's attrs
        // so XML list settings apply to it.
        ListView listView = new ObservableListView(context, attrs);
        // It reads this layout's attributes (divider, selector…), but must not take its id.
        listView.setId(android.R.id.list);
        return listView;
    }
}
