/*
 * Turns touches on an ImageView into a transform drawn through its image matrix. A base matrix
 * fits the picture in the view's padded area, and a zoom matrix holds the user's pinch, double-tap
 * and drag changes in view coordinates. Their product is what is shown. Every change to the zoom
 * matrix goes through apply, which pushes the picture back against the view's edges before showing
 * it. update must run again whenever the picture or the view's size changes.
 */
package com.cyvitro.girlsecret.ui.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: the picture is fitted in the view, pinched or double-tapped to zoom
 * (1x to 3x) and dragged while zoomed. A tap on the picture goes to the
 * {@link OnPhotoTapListener}.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    public interface OnPhotoTapListener {
        /**
         * @param x where the tap was, as a fraction (0 to 1) of the picture's width
         * @param y the same for the height
         */
        void onPhotoTap(View view, float x, float y);
    }

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Scratch for base followed by zoom; getDisplayRect and apply both overwrite it.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // The MATRIX scale type makes the ImageView draw with the matrix set in apply instead of
        // fitting the picture itself.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Skipped while pinching, so a two-finger move doesn't pan on top of the scale.
                // The distances are old minus new position, hence the negation.
                if (!scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below 2x (with a small float tolerance) this zooms to 2x, otherwise back to 1x:
                // at 1.5x the factor is 2/1.5; at 3x it is 1/3.
                float target = getScale() < DOUBLE_TAP_SCALE - 0.01f ? DOUBLE_TAP_SCALE : 1f;
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Runs only once no second tap follows, so a double tap doesn't also report a
                // photo tap. A tap in the middle of the picture gives 0.5, 0.5.
                RectF rect = getDisplayRect();
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                }
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /** Fits the current picture in the view again and drops the zoom. */
    public void update() {
        Drawable d = imageView.getDrawable();
        int viewW = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewH = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        zoomMatrix.reset();
        // Without a picture, or before layout, the base stays identity. CENTER scales uniformly
        // and centres: a 1000x500 picture in 500x500 is halved to 500x250, with 125 px above and
        // below.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewW > 0 && viewH > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewW, viewH), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false without a picture leaves the touch to others.
        if (imageView.getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed (or pinching) the drags belong to the picture, not to a ViewPager around it.
        ViewParent parent = v.getParent();
        if (parent != null) {
            // When zoomed past 1x (with float tolerance) or with several fingers down, the parent
            // is kept from taking the drag; the finger lift releases it.
            boolean keep = event.getPointerCount() > 1 || getScale() > 1.01f;
            parent.requestDisallowInterceptTouchEvent(keep && event.getActionMasked() != MotionEvent.ACTION_UP);
        }
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps the result to 1x..3x and scales by the ratio around the focus: at 2.5x a factor
        // of 1.5 asks for 3.75, which is clamped to 3, so it scales by 1.2.
        float target = Math.max(1f, Math.min(scale * factor, MAX_SCALE));
        zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
        apply();
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // MSCALE_X of the zoom matrix alone is the zoom, since this matrix only ever gets uniform
        // scales and translations.
        return values[Matrix.MSCALE_X];
    }

    /** Keeps the picture against the edges (or centred when smaller), then shows the matrix. */
    private void apply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewW = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewH = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            // The correction goes into the zoom matrix, so it carries into later gestures.
            zoomMatrix.postTranslate(correction(rect.left, rect.right, viewW),
                    correction(rect.top, rect.bottom, viewH));
        }
        // Rebuilt after the correction, because getDisplayRect filled drawMatrix before it.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, int size) {
        float length = end - start;
        // When the picture fits on this axis it is centred: a length of 300 in 500, starting at
        // 50, moves by 50 to start at 100.
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        // Otherwise a gap at either edge is closed: a picture starting at 20 moves by -20.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    /** Where the picture is drawn in the view, or null without a picture. */
    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }
}
