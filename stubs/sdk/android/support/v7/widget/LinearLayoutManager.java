// Stand-in for the support library's LinearLayoutManager: items in one scrolling row (HORIZONTAL) or
// column (VERTICAL) of a RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Puts every item view at once into a LinearLayout inside a ScrollView or HorizontalScrollView
 * added to the RecyclerView, unlike the library's manager, which lays out and recycles only
 * visible items.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation: " + orientation);
        }
        this.orientation = orientation;
    }

    @Override
    ViewGroup createItemContainer(RecyclerView parent) {
        Context context = parent.getContext();
        FrameLayout scroller;
        LinearLayout items = new LinearLayout(context);
        items.setOrientation(orientation);
        if (orientation == HORIZONTAL) {
            scroller = new HorizontalScrollView(context);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.addView(items, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            scroller = new ScrollView(context);
            scroller.setVerticalScrollBarEnabled(false);
            scroller.addView(items, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        scroller.setOverScrollMode(ViewGroup.OVER_SCROLL_NEVER);
        parent.addView(scroller, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return items;
    }
}
