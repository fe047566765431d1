package com.cyvitro.girlsecret.ui.widget;

import android.view.ViewGroup;

/**
 * Common interface of the observable scroll views.
 */
public interface Scrollable {

    /**
     * Returns the vertical scroll offset in pixels.
     */
    int getCurrentScrollY();

    /**
     * Lets a parent view group take over touch handling during scrolling.
     */
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);

    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void scrollVerticallyTo(int y);

}
