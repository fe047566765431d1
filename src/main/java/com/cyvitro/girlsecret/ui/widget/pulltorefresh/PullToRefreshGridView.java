package com.cyvitro.girlsecret.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.cyvitro.girlsecret.ui.widget.EnhanceGridView;

/**
 * Pull-to-refresh grid; the grid is an {@link EnhanceGridView} that takes this layout's grid
 * attributes (numColumns, spacing…).
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new EnhanceGridView(context, attrs);
        // The grid reads this layout's attrs, so it gets android.R.id.list rather than sharing
        // this layout's id.
        gridView.setId(android.R.id.list);
        return gridView;
    }
}
