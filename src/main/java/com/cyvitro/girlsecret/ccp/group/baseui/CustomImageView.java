/*
 * Shows a bitmap decoded asynchronously from a file path, ignoring any result that arrives after
 * the view has moved on to another path or to a resource.
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cyvitro.girlsecret.ccp.group.utils.FileUtils;

public class CustomImageView extends ImageView {
	/**
	 * Path of the latest request, or null once a resource is set; volatile so the decode callback
	 * sees the latest value.
	 */
	private volatile String mCurrentPath;

	public CustomImageView(Context context) {
		super(context);
		init(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		}
		setScaleType(ScaleType.FIT_XY);
	}

	public void setImagePath(final String path, int mSize,boolean isScale) {

        // An empty path is ignored and leaves the current image and path untouched.
        if (!TextUtils.isEmpty(path)) {
            mCurrentPath = path;
            FileUtils.createImageWithPath(path, mSize,isScale,new FileUtils.OnDecoderListener() {
				@Override
				public void onDecoderComplete(String uri, Object bitmap) {
					// Only a Bitmap for this exact, still-current request is accepted; null or any
					// other object is dropped.
					if (path.equals(uri) && path.equals(mCurrentPath) && null != bitmap
							&& bitmap instanceof Bitmap) {
						postSetImageBitmap(path, (Bitmap) bitmap);

					}
				}
			});
        }
	}

	@Override
	public void setImageResource(int resId) {
		// Clearing the path makes pending decodes fail the check in postSetImageBitmap, so they
		// cannot replace this resource.
		mCurrentPath = null;
		super.setImageResource(resId);
	}

	/**
	 * Posted so the decoder callback never touches the view off the UI thread; shown only if the
	 * view still shows path by then.
	 */
	private void postSetImageBitmap(final String path, final Bitmap bm) {
		post(new Runnable() {

			@Override
			public void run() {

				if (path.equals(mCurrentPath)) {
					setImageBitmap(bm);
				}

			}
		});
	}
}
