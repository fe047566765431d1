/*
 * Wraps a ListView whose first header row is a frame holding an optional zoom view with an
 * optional header view over it, both inflated from layout resources named by attributes. When the
 * list is at its top, a downward drag past the touch slop is intercepted and the frame's height
 * grows with the finger. On release the height animates back. The resting height is read from the
 * frame the first time a zoom starts, and later stretches and spring-backs all return to that
 * value.
 */
package com.cyvitro.girlsecret.ui.widget.pulltozoomview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose first row is a header made of a zoom view (e.g. a cover picture) under a header
 * view, both given as layout attributes {@code zoomView} and {@code headerView}. When the list is
 * at its top, pulling down stretches the header; it springs back on release.
 */
public class PullToZoomListViewEx extends LinearLayout {

    private static final float FRICTION = 2f;

    private final ListView listView;
    private final FrameLayout headerContainer;
    private final int touchSlop;
    /**
     * 0 until the first zoom starts, then the frame's resting height; it is never read again after
     * that.
     */
    private int headerHeight;
    private boolean zooming;
    /**
     * Set on down and reset when zooming starts, so the stretch counts from that point rather than
     * from the first touch.
     */
    private float startY;

    public PullToZoomListViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        listView = new ListView(context);
        headerContainer = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        int zoomRes = layoutAttribute(attrs, "zoomView");
        int headerRes = layoutAttribute(attrs, "headerView");
        if (zoomRes != 0) {
            headerContainer.addView(inflater.inflate(zoomRes, headerContainer, false),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (headerRes != 0) {
            headerContainer.addView(inflater.inflate(headerRes, headerContainer, false));
        }
        // Added as a list header so it scrolls away with the rows and is only stretched while the
        // list shows its top.
        listView.addHeaderView(headerContainer);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The list; the header views can be found in it. */
    public ListView getPullRootView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                zooming = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the slop while the list is at its top starts a zoom;
                // other moves stay with the list's own scrolling.
                if (!zooming && event.getY() - startY > touchSlop && atTop()) {
                    zooming = true;
                    startY = event.getY();
                    if (headerHeight == 0) {
                        headerHeight = headerContainer.getHeight();
                    }
                }
                break;
        }
        return zooming;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zooming) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Example: resting height 300 and the finger 120 px below startY gives 360; moving
                // above startY keeps the height at 300.
                setHeaderHeight(headerHeight + (int) Math.max(0, (event.getY() - startY) / FRICTION));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zooming = false;
                springBack();
                return true;
        }
        // While zooming, other actions are also claimed so the gesture stays here until up or
        // cancel.
        return true;
    }

    private boolean atTop() {
        // An empty list counts as at the top; otherwise the first row must be the header, with its
        // top at or below the list's top edge.
        return listView.getChildCount() == 0
                || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= 0);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        // Header rows need AbsListView.LayoutParams, so one is made when the frame has none yet.
        if (lp == null) {
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        lp.height = height;
        headerContainer.setLayoutParams(lp);
    }

    private void springBack() {
        // Animates from the current stretched height back to the resting height over 200 ms.
        ValueAnimator animator = ValueAnimator.ofInt(headerContainer.getHeight(), headerHeight);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** The layout resource named by the attribute (any namespace), or 0. */
    private static int layoutAttribute(AttributeSet attrs, String name) {
        if (attrs == null) {
            return 0;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            // Matches on the attribute's local name, so the namespace prefix does not matter; a
            // value that is not a resource reference gives 0.
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }
}
