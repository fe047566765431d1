/*
 * Draws a copy of the current section's header over the top of the list after the rows are drawn.
 * setAdapter keeps a typed reference when the adapter is sectioned and forgets any cached header.
 * dispatchDraw then asks that adapter for the header of the section holding the first visible data
 * row and measures and lays it out at the list's inner width. It then moves the header up when the
 * next section's header row is nearer the top than the pinned header is tall.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Load-more list for a {@link SectionedBaseAdapter}: the header of the section at the top stays
 * pinned there while its items scroll under it, and the next section's header pushes it up.
 */
public class EnhancePinnedListView extends EnhanceListView {

    /**
     * Null when the adapter is not a SectionedBaseAdapter, which turns pinning off.
     */
    private SectionedBaseAdapter mSectionedAdapter;
    private View mPinnedHeader;
    /**
     * Section that mPinnedHeader was built for; -1 means none yet, so the first draw offers no
     * view to reuse.
     */
    private int mPinnedSection = -1;

    public EnhancePinnedListView(Context context) {
        super(context);
    }

    public EnhancePinnedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mSectionedAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
        // The cached header belongs to the old adapter, so it is dropped and never offered for
        // reuse.
        mPinnedHeader = null;
        mPinnedSection = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // first is an adapter position: header views added to the list come before the adapter's
        // rows.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (mSectionedAdapter == null || getChildCount() == 0 || first < 0
                || first >= mSectionedAdapter.getCount()) {
            return;
        }
        int section = mSectionedAdapter.getSectionForPosition(first);
        // The view is rebuilt on every draw, as the section data may have changed.
        mPinnedHeader = mSectionedAdapter.getSectionHeaderView(section, mPinnedSection == section ? mPinnedHeader : null, this);
        mPinnedSection = section;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mPinnedHeader.getMeasuredHeight();
        mPinnedHeader.layout(0, 0, width, height);

        int offset = 0;
        // Finds the first child below the top that is a section header row (its position in
        // section is -1). For example, a pinned header 40 px tall and a next header whose top is
        // 25 px below the padding give offset -15, pushing the pinned header up by the overlap. A
        // next header further down than the header's height gives 0.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < mSectionedAdapter.getCount() && mSectionedAdapter.getPositionInSection(position) < 0) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mPinnedHeader.draw(canvas);
        canvas.restore();
    }
}
