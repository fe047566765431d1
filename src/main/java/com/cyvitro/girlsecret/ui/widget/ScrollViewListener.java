/*
 * Callback interface receiving an ObservableScrollView's current and previous scroll positions.
 */
package com.cyvitro.girlsecret.ui.widget;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);

}
