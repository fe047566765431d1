/*
 * Draws a 3x3 pattern pad and records the path the finger traces through its dots. onTouchEvent
 * drives the state. A down event clears the old path and starts a new one. Each move hit-tests the
 * dots and appends new ones, and the up event hands a copy of the path to the listener. The path
 * is held twice, as order in mPattern and as membership in mChosen, and appendCell and
 * clearPattern change both together. onDraw reads both, plus the last touch point, to draw the
 * rings, filled centres and connecting lines in the colour of the current DisplayMode.
 */
package com.cyvitro.girlsecret.ui.lock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvitro.girlsecret.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pad. The user draws a path through the dots with one finger; the listener hears of
 * the start, of each dot joined and of the finished path. Attribute "aspect": "lock_width" or
 * "lock_height" keeps that side as laid out, anything else makes the pad square.
 */
public class LockPatternView extends View {
    private static final int SIZE = 3;

    /**
     * One dot of the pad, by row and column (0..2).
     */
    public static class Cell {
        /**
         * The nine instances are made once, so of returns the same object for the same row and
         * column. A row or column outside 0..2 throws ArrayIndexOutOfBoundsException.
         */
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int i = 0; i < SIZE; i++) {
                for (int j = 0; j < SIZE; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    /** How the drawn path is shown: Wrong colours it as a failed try. */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final int COLOR_DOT = Color.parseColor("#CCCCCC");
    private static final int COLOR_CORRECT = Color.parseColor("#FF6C9A");
    private static final int COLOR_WRONG = Color.parseColor("#FF3B30");

    /**
     * Dots in the order they were joined. Every add is guarded by mChosen, so a dot appears at
     * most once.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
    private final boolean[][] mChosen = new boolean[SIZE][SIZE];
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mListener;
    /**
     * True from a down event until the matching up or cancel. Moves outside that span change
     * nothing.
     */
    private boolean mInProgress;
    /**
     * Stays -1 until a touch sets it. It is only drawn while a path is in progress, and by then a
     * touch has set it.
     */
    private float mTouchX = -1;
    private float mTouchY = -1;
    private String mAspect;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
        mAspect = a.getString(R.styleable.LockPatternView_aspect);
        a.recycle();
        setClickable(true);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    /**
     * Removes the path and goes back to the normal display.
     */
    public void clearPattern() {
        mPattern.clear();
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                mChosen[i][j] = false;
            }
        }
        // Clearing also resets the colour, so a path shown as Wrong goes back to normal on the
        // next touch.
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
        invalidate();
        if (mListener != null) {
            mListener.onPatternCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Example: laid out 800 wide and 600 high, "lock_width" keeps 800x600, while "lock_height"
        // and the default both give 600x600. The side that is not kept only shrinks when it is the
        // larger one.
        if ("lock_width".equals(mAspect)) {
            height = Math.min(width, height);
        } else if ("lock_height".equals(mAspect)) {
            width = Math.min(width, height);
        } else {
            width = height = Math.min(width, height);
        }
        setMeasuredDimension(width, height);
    }

    private float cellWidth() {
        // Padding is taken off before dividing. For example, width 600 with 30 padding on each
        // side gives cells 180 wide.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        // Example: padding 30 and cell width 180 put column 2's centre at 30 + 360 + 90 = 480.
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2;
    }

    /** The dot under (x, y), or null; a dot is hit within 70% of its radius area. */
    private Cell hitCell(float x, float y) {
        // With 180-pixel cells the hit radius is 90 * 0.7 = 63. That is less than half a cell, so
        // the hit areas never overlap and at most one dot matches.
        float radius = Math.min(cellWidth(), cellHeight()) / 2 * 0.7f;
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                float dx = x - centerX(j);
                float dy = y - centerY(i);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(i, j);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (!mPattern.isEmpty()) {
            // A dot passed over on the way (straight between two dots) is joined too.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // A dot lies between two others only when both differences are even. (0,0)→(0,2)
            // passes (0,1) and (0,0)→(2,2) passes (1,1), while (0,0)→(1,2) passes none. Java's %
            // gives 0 for -2, so (2,0)→(0,0) also yields middle row 1.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                int midRow = last.row + dRow / 2;
                int midColumn = last.column + dColumn / 2;
                // An already joined middle dot is left alone so it is not added twice.
                if (!mChosen[midRow][midColumn]) {
                    appendCell(Cell.of(midRow, midColumn));
                }
            }
        }
        appendCell(cell);
    }

    private void appendCell(Cell cell) {
        mChosen[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mListener != null) {
            // The listener gets a copy, so it can keep the list while the path keeps growing.
            mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled pad pass touches on to other views.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // clearPattern sets mInProgress to false, so it must run before the flag is
                // raised. The listener hears onPatternCleared before onPatternStart.
                clearPattern();
                mInProgress = true;
                if (mListener != null) {
                    mListener.onPatternStart();
                }
                // fall through: the first dot may be under the finger already
            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    Cell cell = hitCell(x, y);
                    // Passing back over a joined dot does nothing.
                    if (cell != null && !mChosen[cell.row][cell.column]) {
                        addCell(cell);
                    }
                    mTouchX = x;
                    mTouchY = y;
                    // Redraws on every move, even with no new dot, so the trailing line follows
                    // the finger.
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mInProgress) {
                    mInProgress = false;
                    invalidate();
                    // A touch that met no dot ends with an empty path and reports nothing.
                    if (!mPattern.isEmpty() && mListener != null) {
                        mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    // A cancelled gesture drops the path and reports onPatternCleared, never
                    // onPatternDetected.
                    clearPattern();
                }
                return true;
            default:
                // Other actions, such as a second finger's, get View's default handling.
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring radius is half the hit radius: 180-pixel cells give 31.5. Lines are a third of
        // that wide and ring outlines a sixth.
        float radius = Math.min(cellWidth(), cellHeight()) / 2 * 0.35f;
        int pathColor = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        // Lines between the joined dots, then on to the finger while drawing.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(radius / 3);
        mPaint.setColor(pathColor);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell from = mPattern.get(i - 1);
            Cell to = mPattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), mPaint);
        }
        if (mInProgress && !mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), mTouchX, mTouchY, mPaint);
        }

        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                boolean chosen = mChosen[i][j];
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(radius / 6);
                // Dots not on the path stay grey whatever the display mode.
                mPaint.setColor(chosen ? pathColor : COLOR_DOT);
                canvas.drawCircle(centerX(j), centerY(i), radius, mPaint);
                if (chosen) {
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX(j), centerY(i), radius / 3, mPaint);
                }
            }
        }
    }
}
