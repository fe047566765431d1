package com.cyvitro.girlsecret.ui.widget.pulltorefresh;

/**
 * The header shown while a {@link PullToRefreshBase} is pulled or refreshing.
 */
public interface ILoadingLayout {

    /** A second line under the state text, e.g. when the list was last refreshed. */
    void setLastUpdatedLabel(CharSequence label);
}
