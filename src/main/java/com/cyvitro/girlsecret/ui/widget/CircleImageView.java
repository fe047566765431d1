/*
 * Clips the ImageView's normal drawing to the largest circle centred in the view, then may stroke
 * a ring over its edge. The clip path is rebuilt on each draw from the current size, so it follows
 * size changes.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvitro.girlsecret.R;

/**
 * ImageView whose picture is clipped to the largest circle that fits the view, with an optional
 * ring around it (CircleImageView_showBorder, _borderWidth, _borderColor).
 */
public class CircleImageView extends ImageView {

    private final Path mClip = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean mShowBorder;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        mShowBorder = a.getBoolean(R.styleable.CircleImageView_showBorder, false);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The width is 0 when unset, and onDraw then skips the ring even if showBorder is true.
        mBorderPaint.setStrokeWidth(a.getDimensionPixelSize(R.styleable.CircleImageView_borderWidth, 0));
        mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_borderColor, 0xffffffff));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A 200x120 view gives a circle of radius 60 centred at (100, 60).
        float radius = Math.min(cx, cy);
        mClip.reset();
        mClip.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore keep the clip from cutting the ring drawn afterwards.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
        float border = mBorderPaint.getStrokeWidth();
        if (mShowBorder && border > 0) {
            // A stroke is centred on its path, so insetting by half the width keeps the ring
            // inside the circle. Radius 60 with border 4 strokes at 58, covering 56 to 60.
            canvas.drawCircle(cx, cy, radius - border / 2f, mBorderPaint);
        }
    }
}
