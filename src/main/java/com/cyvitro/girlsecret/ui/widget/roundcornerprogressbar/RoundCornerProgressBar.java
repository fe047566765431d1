/*
 * Draws a pill-shaped progress bar inside the padding. A light track is drawn first, then a pink
 * fill is clipped to the same rounded outline, so the fill keeps the rounded ends at any length.
 */
package com.cyvitro.girlsecret.ui.widget.roundcornerprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar with round ends: a light track with the progress filled from the left.
 */
public class RoundCornerProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    private float max = 100f;
    private float progress;

    public RoundCornerProgressBar(Context context) {
        this(context, null);
    }

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xffeeeeee);
        progressPaint.setColor(0xfff95384);
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        // Half the height makes each end a full semicircle.
        float radius = (bottom - top) / 2;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        // The ratio is clamped to 0–1; with max 0 or below, nothing is filled. Example: progress
        // 150 and max 100 gives 1, a full bar.
        float ratio = max > 0 ? Math.max(0f, Math.min(progress / max, 1f)) : 0f;
        if (ratio > 0) {
            // The fill is cut out of the rounded track, so a short fill keeps the round left end.
            canvas.save();
            clip.reset();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            // Example: a 200 px track at ratio 0.25 fills up to left + 50.
            canvas.drawRect(left, top, left + (right - left) * ratio, bottom, progressPaint);
            canvas.restore();
        }
    }
}
