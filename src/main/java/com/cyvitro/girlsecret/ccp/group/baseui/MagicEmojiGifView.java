/*
 * Plays an animated image resource decoded as an android.graphics.Movie inside an ImageView,
 * drawing frames by hand in onDraw. setGifImageResource decodes the resource, resets the start
 * time and sizes the view; onDraw then picks the frame from elapsed time and keeps invalidating to
 * animate. With one-shot mode set, playback stops after one run and the onGifListener is notified.
 * Without a decoded movie the view draws as a plain ImageView.
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MagicEmojiGifView extends ImageView {

    private Movie mMovie;
    private boolean isOneShoot;
    private long mMovieStart;
    /**
     * 1.0 means the fit scale is still to be computed in onDraw.
     */
    private float mScale = 1.0f;
    
    private PaintFlagsDrawFilter mSetfil;

    private Paint mPaint;

    private onGifListener mListener;

    public MagicEmojiGifView(Context context) {
        super(context);
        init(context);
    }

    public MagicEmojiGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
	private void init(Context context) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Movie frames are drawn on a software layer from API 11 on.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.setFocusable(true);
        this.setScaleType(ScaleType.FIT_XY);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // 设置画布的画笔
        mSetfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    }

    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {

        // 设置画布的画笔
        canvas.setDrawFilter(mSetfil);

        Movie movie = mMovie;
        if (movie != null && movie.duration() > 0){
            long curTime = SystemClock.uptimeMillis();
            // The first drawn frame marks playback start; setGifImageResource resets it to 0.
            if (mMovieStart == 0){
                mMovieStart = curTime;
            }
            // Computed once: the largest scale that fits the movie inside the padded area while
            // keeping its aspect. Example: 150x300 content over a 100x100 movie gives min(1.5, 3)
            // = 1.5.
            if(mScale == 1.0f){
                mScale = Math.min(((float)(getWidth() - getPaddingLeft() - getPaddingRight()))/ movie.width()
                				, ((float)(getHeight() - getPaddingTop() - getPaddingBottom()))/ movie.height());
            }
            canvas.scale(mScale, mScale);
            // Loops over the duration: 2500ms elapsed on a 1000ms movie selects time 500.
            int relTime = (int)((curTime - mMovieStart) % movie.duration());
            // After one full run in one-shot mode the frame is drawn without a new setTime and no
            // invalidate follows, so the animation halts; the listener is told 300ms later, once
            // for each such redraw.
            if (isOneShoot && (curTime - mMovieStart) >= movie.duration()) {
                movie.draw(canvas, 0,0, mPaint);
                if(mListener != null){
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onGifEnd();
                        }
                    }, 300);
                }
            } else {
                movie.setTime(relTime);
                movie.draw(canvas, 0, 0, mPaint);
                // Requests the next frame, keeping the loop running.
                this.invalidate();
            }
        } else {
            super.onDraw(canvas);
        }

    }

    public void setGifImageResource(int resId) {
        if (resId > 0) {
            mMovie = decodeResource(resId);
            mMovieStart = 0;
            if (mMovie != null) {
                // The view is made square, its side being the movie width scaled by density/2:
                // width 100 at density 3.0 gives 150, and at 2.0 stays 100.
                float dens = getResources().getDisplayMetrics().density;
                int mWidth = mMovie.width();
                if(dens != 2.0f) {
                    mWidth = (int) (mWidth * dens / 2);
                }
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(mWidth, mWidth);
                } else {
                    params.width = mWidth;
                    params.height = mWidth;
                }
                setLayoutParams(params);
                invalidate();
            }
        } else {
            // Zero or negative ids go to the normal ImageView path and leave any earlier movie in
            // place.
            setImageResource(resId);
        }
    }

    private Movie decodeResource(int resId) {
        // Returns null when the id is not positive or the stream cannot be decoded.
        Movie movie = null;
        if (resId > 0)
            movie = Movie.decodeStream(getResources().openRawResource(resId));
        return movie;
    }

    public void setOneShoot(boolean oneShoot) {
        isOneShoot = oneShoot;
    }

    public void setOnGifListener(onGifListener listener) {
        mListener = listener;
    }

    public static interface onGifListener {
        public void onGifEnd();
    }
}
