package com.cyvitro.girlsecret.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * {@link PullToRefreshBase} around a list or grid: the pull may start when the first row is
 * fully shown (or there are no rows). The adapter and scroll listener go to the refreshable view.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    @Override
    protected boolean isReadyForPull() {
        T view = getRefreshableView();
        // An empty list counts as being at its top, so an empty screen can still be refreshed.
        if (view.getChildCount() == 0) {
            return true;
        }
        View first = view.getChildAt(0);
        // The first row must be fully below the list padding. While it is partly scrolled out, the
        // list scrolls up first.
        return view.getFirstVisiblePosition() == 0 && first.getTop() >= view.getListPaddingTop();
    }
}
