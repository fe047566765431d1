/*
 * Flattens sections into list positions: section s takes getCountForSection(s) + 1 positions, its
 * header first. Every position lookup goes through locate, which walks the sections from the start
 * on each call, so its cost grows with the number of sections. getView, getItemViewType and the
 * item lookups choose header or item by checking for a negative index from getPositionInSection.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a sectioned list. Each section is shown as one header row followed by its items; the
 * subclass gives the sections and their items, this class maps them to flat list positions.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    /**
     * ListView recycles views per type, and types must lie in 0..getViewTypeCount()-1, so header
     * and item views never share a convertView.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // The +1 is the header row; for example, sections with 2 and 3 items give 2+1 + 3+1 =
            // 7 positions.
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    /** Header rows have no item: null. */
    @Override
    public Object getItem(int position) {
        int index = getPositionInSection(position);
        return index < 0 ? null : getItem(getSectionForPosition(position), index);
    }

    @Override
    public long getItemId(int position) {
        int index = getPositionInSection(position);
        // Header rows report id 0.
        return index < 0 ? 0 : getItemId(getSectionForPosition(position), index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int index = getPositionInSection(position);
        return index < 0 ? getSectionHeaderView(section, convertView, parent)
                : getItemView(section, index, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getPositionInSection(position) < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    int getSectionForPosition(int position) {
        return locate(position, true);
    }

    /** Position of the item inside its section; -1 for the section's header row. */
    int getPositionInSection(int position) {
        return locate(position, false);
    }

    /**
     * Trace with sections of 2 and 3 items (sizes 3 and 4): position 4 is not below 3, so start
     * becomes 3; 4 is below 7, giving section 1 and index 4-3-1 = 0, its first item. Position 3
     * gives index -1, section 1's header.
     */
    private int locate(int position, boolean wantSection) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int size = getCountForSection(section) + 1;
            if (position < start + size) {
                return wantSection ? section : position - start - 1;
            }
            start += size;
        }
        // Positions at or past the total count throw, as does any position when there are no
        // sections.
        throw new IndexOutOfBoundsException("position " + position + " of " + start);
    }
}
