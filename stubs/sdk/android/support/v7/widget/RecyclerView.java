// Stand-in for the support library's RecyclerView (recyclerview-v7; no published version runs beside
// support-v4 19.1.0). It lays out every item of its adapter in a scrolling row or column, as its
// LinearLayoutManager says; items are made once per setAdapter and not recycled.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RecyclerView extends FrameLayout {

    private LayoutManager layoutManager;
    private Adapter<?> adapter;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        populate();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        populate();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void populate() {
        removeAllViews();
        if (layoutManager == null || adapter == null) {
            return;
        }
        ViewGroup items = layoutManager.createItemContainer(this);
        Adapter a = adapter;
        int count = a.getItemCount();
        for (int position = 0; position < count; position++) {
            // This makes a holder for every position, off-screen ones too; the support library
            // makes holders only for visible positions.
            ViewHolder holder = a.onCreateViewHolder(items, a.getItemViewType(position));
            a.onBindViewHolder(holder, position);
            items.addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /** Places the items of a RecyclerView. */
    public abstract static class LayoutManager {

        /** Adds the scrolling frame to parent and returns the group the item views go in. */
        abstract ViewGroup createItemContainer(RecyclerView parent);
    }
}
