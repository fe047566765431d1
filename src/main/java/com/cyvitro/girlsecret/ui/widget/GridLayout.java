/*
 * Measures every child to one fixed cell width and places the children left to right, starting a
 * new row after each mColumnCount children. onMeasure adds up the row heights to size the layout.
 * onLayout positions children from the sizes measured there, so it depends on a measure pass
 * having run first.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows of columnCount equal-width cells. With item-square on, each cell
 * is as tall as it is wide; otherwise a row is as tall as its tallest child.
 */
public class GridLayout extends ViewGroup {

    private int mColumnCount = 1;
    private boolean mItemSquare;

    public GridLayout(Context context) {
        super(context);
    }

    public void setColumnCount(int columnCount) {
        // Clamped to at least 1, so the division and modulo below never see zero.
        mColumnCount = Math.max(1, columnCount);
        requestLayout();
    }

    public void setItemSqure(boolean square) {
        mItemSquare = square;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the leftover pixels: 100 px of content over 3 columns gives 33 px
        // cells, leaving 1 px empty at the right.
        int cell = (width - getPaddingLeft() - getPaddingRight()) / mColumnCount;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(cellSpec, mItemSquare ? cellSpec : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row closes on its last column or on the last child, so a partly filled final row
            // still adds its height.
            if (i % mColumnCount == mColumnCount - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The column offset uses the child's measured width, which onMeasure set to exactly
            // the cell width.
            int left = getPaddingLeft() + (i % mColumnCount) * child.getMeasuredWidth();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % mColumnCount == mColumnCount - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }
}
