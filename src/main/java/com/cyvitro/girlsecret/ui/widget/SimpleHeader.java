package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.cyvitro.girlsecret.utils.DensityUtil;

/**
 * Header of a ZrcListView. While pulled it shows a circle that grows with the pull; while
 * refreshing the circle pulses; afterwards it shows the result message.
 */
public class SimpleHeader extends View {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mPull;
    private boolean mRefreshing;
    private String mMessage;

    public SimpleHeader(Context context) {
        super(context);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(DensityUtil.dip2px(context, 14));
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
    }

    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
    }

    /** pull is how far the list is pulled, 1 at the height that starts a refresh. */
    void setPull(float pull) {
        // Capped at 1 so the circle stops growing at refresh height. ZrcListView passes only
        // offsets of 0 or more.
        mPull = Math.min(1f, pull);
        invalidate();
    }

    void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            // A new refresh drops the previous result so that the pulsing circle shows again.
            mMessage = null;
        }
        invalidate();
    }

    /** Shows the result of the refresh until the header closes; null clears it. */
    void setMessage(String message) {
        mMessage = message;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A message takes the place of the circle until setMessage(null) is called.
        if (mMessage != null) {
            // This moves the baseline so the text is centred vertically. Ascent is negative, so
            // for ascent -13 and descent 3 the baseline is cy + 5.
            canvas.drawText(mMessage, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
            return;
        }
        // For a 400 x 60 px header this is 15 px at a full pull.
        float maxRadius = Math.min(cx, cy) / 2f;
        if (mRefreshing) {
            // The radius grows from half to full maxRadius once a second, then jumps back to half.
            float phase = (System.currentTimeMillis() % 1000) / 1000f;
            canvas.drawCircle(cx, cy, maxRadius * (0.5f + 0.5f * phase), mCirclePaint);
            // This asks for the next frame, so the pulse keeps redrawing as long as it is
            // refreshing and no message is set.
            postInvalidateOnAnimation();
        } else {
            canvas.drawCircle(cx, cy, maxRadius * mPull, mCirclePaint);
        }
    }
}
