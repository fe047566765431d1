package com.cyvitro.girlsecret.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView used only for showing a page: it takes no touches, which go to the views behind it.
 */
public class NoTouchWebView extends WebView {

    public NoTouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is never consumed, so the page cannot be tapped or scrolled and the event goes
        // back to the parent.
        return false;
    }
}
