/*
 * Draws a pill-shaped switch from its on flag and four colors read once in the constructor. The
 * click listener set in the constructor flips the flag, redraws and reports the new state. The
 * setters and getToggleState read or write the same flag without notifying anyone. onDraw derives
 * the corner radius, the border width and the spot position from the view's height, so the shape
 * follows whatever size onMeasure or the parent gives.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvitro.girlsecret.R;

/**
 * On/off switch: a rounded track with a round spot on the left (off) or right (on). A tap flips it
 * and tells the OnToggleChanged listener; setToggleOn/Off change it without telling the listener.
 * Colors come from the ToggleButton_* attributes.
 */
public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Each color falls back to its default when the attribute is missing from the layout.
     */
    private final int mOnColor;
    private final int mOffColor;
    private final int mOffBorderColor;
    private final int mSpotColor;
    private boolean mToggleOn;
    private OnToggleChanged mListener;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleButton);
        mOnColor = a.getColor(R.styleable.ToggleButton_onColor, 0xff4ebb7f);
        mOffColor = a.getColor(R.styleable.ToggleButton_offColor, 0xffffffff);
        mOffBorderColor = a.getColor(R.styleable.ToggleButton_offBorderColor, 0xffdadbda);
        mSpotColor = a.getColor(R.styleable.ToggleButton_spotColor, 0xffffffff);
        // The TypedArray is recycled once the four colors have been copied out.
        a.recycle();
        // Calling setOnClickListener on this view from outside replaces this listener, and taps
        // then no longer flip the switch.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mToggleOn = !mToggleOn;
                invalidate();
                if (mListener != null) {
                    mListener.onToggle(mToggleOn);
                }
            }
        });
    }

    public void setToggleOn() {
        mToggleOn = true;
        invalidate();
    }

    public void setToggleOff() {
        mToggleOn = false;
        invalidate();
    }

    public boolean getToggleState() {
        return mToggleOn;
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        mListener = listener;
    }

    /** 50 x 30 dp unless the layout gives a size. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize takes the given size under EXACTLY, and keeps the default under AT_MOST when
        // it fits; at density 2 the default is 100 x 60 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2f;
        // The border is a fifteenth of the height but at least 1 px, so a 60 px tall switch gets 4
        // px.
        float border = Math.max(1f, height / 15f);
        mRect.set(0, 0, getWidth(), height);
        // When on, the whole track is the on color. When off, the border color fills it and the
        // inset off-colored track covers all but a ring of it.
        mPaint.setColor(mToggleOn ? mOnColor : mOffBorderColor);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        if (!mToggleOn) {
            mRect.inset(border, border);
            mPaint.setColor(mOffColor);
            canvas.drawRoundRect(mRect, radius - border, radius - border, mPaint);
        }
        mPaint.setColor(mSpotColor);
        // The spot's centre sits one radius in from the left or right end, and its radius is one
        // border smaller, leaving a border-wide gap. For example, 100 x 60 px when on gives centre
        // (70, 30) and radius 26.
        float spotX = mToggleOn ? getWidth() - radius : radius;
        canvas.drawCircle(spotX, radius, radius - border, mPaint);
    }
}
