/*
 * Image-loading listener that carries an identifier string. When built with an ImageView, it shows
 * a loading drawable as a load starts and clears the image if the load is cancelled. Completion
 * and failure keep the base class's default handling.
 */
package com.cyvitro.girlsecret.ui.Listener;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.cyvitro.girlsecret.R;

public class HardRefImageLoaderListener extends SimpleImageLoadingListener {

	private String identifier = "";
	private ImageView imageView = null;

	public HardRefImageLoaderListener(ImageView imageView, String identifier) {
		this.imageView = imageView;
		this.identifier = identifier;
	}

	public HardRefImageLoaderListener(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		if (imageView != null) {
			imageView.setImageResource(R.drawable.image_loding);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		if (imageView != null) {
			// Resource id 0 leaves the view with no image.
			imageView.setImageResource(0);
		}
	}

}
