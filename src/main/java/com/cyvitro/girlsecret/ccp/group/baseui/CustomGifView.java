/*
 * Shows either a still bitmap or an animated Movie decoded from a file path, and sizes itself to
 * the result. setImagePath records the requested path and hands decoding to FileUtils. The
 * callback checks that the path is still current, then stores a Movie or posts bitmap, placeholder
 * and layout changes to the view's thread. onDraw plays a stored Movie by scaling it to fit,
 * drawing the frame for the elapsed time and invalidating to schedule the next frame.
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.group.utils.FileUtils;

public class CustomGifView extends ImageView {
	private Movie mMovie;
	/**
	 * Uptime at which playback began; 0 means the next draw restarts the animation from its first
	 * frame.
	 */
	private long mMovieStart;
	private float mScale = 1;
	/**
	 * Volatile so the decode callback sees the latest requested path when it compares.
	 */
	private volatile String mCurrentPath;

	public CustomGifView(Context context) {
		super(context);
		init(context);
	}

	public CustomGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		// setLayerType exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setFocusable(true);
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null || mMovie.duration() <= 0) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		// The fit scale is recomputed on each draw once the view has a size; a view 200 wide for
		// a 100x50 movie gives min(2, h/50).
		if (getWidth() > 0 && getHeight() > 0) {
			float scaleW = (float) getWidth() / (float) mMovie.width();
			float scaleH = (float) getHeight() / (float) mMovie.height();
			mScale = Math.min(scaleW, scaleH);
		}
		canvas.scale(mScale, mScale);
		// Elapsed time modulo the duration loops the animation: 2500 ms into a 1000 ms movie draws
		// the frame at 500 ms.
		int relTime = (int) ((now - mMovieStart) % mMovie.duration());
		mMovie.setTime(relTime);
		mMovie.draw(canvas, 0, 0);
		invalidate();
	}

	public void setImagePath(final String path,final int minSize, boolean isScale) {
		mCurrentPath = path;
		if (TextUtils.isEmpty(path)) {
			mMovie = null;
		} else {
                FileUtils.createImageWithPath(path, minSize,isScale,new FileUtils.OnDecoderListener() {
					@Override
					public void onDecoderComplete(String uri, Object bitmap) {
						// A decode for a path this view no longer shows is ignored.
						if (!path.equals(mCurrentPath)) {
							return;
						}
						if (path.equals(uri) && null != bitmap) {
							ViewGroup.LayoutParams params = getLayoutParams();
							if (bitmap instanceof Bitmap) {
								if (params != null) { // 图形宽高
									params.width = ((Bitmap) bitmap).getWidth();
									params.height = ((Bitmap) bitmap)
											.getHeight();
								}
								mMovie = null;
								postSetImageBitmap((Bitmap) bitmap);
							}
							else if (bitmap instanceof Movie) {
								mMovie = (Movie) bitmap;
								if (params != null) { // 图形宽高
									// Movies are laid out minSize wide with their aspect ratio
									// kept: minSize 200 for a 100x50 movie gives height 100, and a
									// zero movie width gives a square.
									params.width = minSize;
									params.height = (mMovie
											.width() == 0) ? minSize
											: (minSize * mMovie.height() / mMovie
													.width());
								}
						
								postSetImageBitmap(null);
								// Resetting the start makes the new movie play from its first
								// frame; postInvalidate is usable off the UI thread.
								mMovieStart = 0;
								postInvalidate();
							} else {
								postRelase();
								// Any other result type falls back to a placeholder: the sized one
								// when minSize is above 0, the original-size one otherwise.
								if (minSize > 0) {
									postSetImageResource(R.drawable.ccp_chat_default_img);
								} else {
									postSetImageResource(R.drawable.ccp_chat_default_img_orig);
								}
							}
							postSetLayoutParams(params);
						} else {
					
							postRelase();
							if(minSize>0){
								postSetImageResource(R.drawable.ccp_chat_default_img);
							}else{
								postSetImageResource(R.drawable.ccp_chat_default_img_orig);
							}
						}

					}
				});
		}

	}

	private void postSetImageBitmap(final Bitmap bm) {
		post(new Runnable() {

			@Override
			public void run() {

				setImageBitmap(bm);

			}
		});
	}

	private void postSetImageResource(final int resid) {
		if(resid>0)post(new Runnable() {

			@Override
			public void run() {
				// CENTER_INSIDE only shrinks the original-size placeholder to fit, while other
				// resources scale up or down with FIT_CENTER.
				setScaleType((resid==R.drawable.ccp_chat_default_img_orig)?ScaleType.CENTER_INSIDE:ScaleType.FIT_CENTER);
				setImageResource(resid);

			}
		});
	}

	private void postSetLayoutParams(final ViewGroup.LayoutParams params) {
		if(params!=null)post(new Runnable() {

			@Override
			public void run() {
				setLayoutParams(params);

			}
		});
	}

	public void release() {
		mMovie = null;
		setImageBitmap(null);
		setImageDrawable(null);
		// Undoes the fixed sizes the decode callback set by returning both dimensions to
		// WRAP_CONTENT.
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) { // 图形宽高
			params.height =  ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(params);
		}

	}

	private void postRelase() {
		post(new Runnable() {

			@Override
			public void run() {
				release();
			}
		});
	}

}
