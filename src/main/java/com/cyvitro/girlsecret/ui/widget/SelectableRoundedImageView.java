package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to a rectangle with its own radius for each corner.
 */
public class SelectableRoundedImageView extends ImageView {

    /**
     * Eight values, an x and a y radius per corner, in the order Path.addRoundRect takes them. All
     * are zero until setCornerRadiusesDP runs, which gives square corners.
     */
    private final float[] mRadii = new float[8];
    private final Path mClip = new Path();
    private final RectF mRect = new RectF();

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Corner radii in dp: left-top, right-top, left-bottom, right-bottom. */
    public void setCornerRadiusesDP(float leftTop, float rightTop, float leftBottom, float rightBottom) {
        float density = getResources().getDisplayMetrics().density;
        float[] corners = {leftTop, rightTop, rightBottom, leftBottom};  // Path order: clockwise from left-top
        for (int i = 0; i < 4; i++) {
            // The same value goes on x and y, so each corner is a circular arc. For example, 8 dp
            // at density 2 gives 16 px.
            mRadii[2 * i] = mRadii[2 * i + 1] = corners[i] * density;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mClip.reset();
        mClip.addRoundRect(mRect, mRadii, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        // The restore limits the clip to this view's own drawing.
        canvas.restore();
    }
}
