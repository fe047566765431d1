/*
 * Holds a ShakeListener bound to the application context rather than an Activity; the private
 * initShakeListener creates it and registers a shake callback with an empty body, so a detected
 * shake triggers no action.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.os.Vibrator;

import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.ui.widget.ShakeListener;

public class ShakeListenerInstance {
	private Vibrator mVibrator;
	private ShakeListener mShakeListener = null;
	private Context context = SecretApplication.getInstance()
			.getApplicationContext();

	private void  initShakeListener(){
		mShakeListener = new ShakeListener(context);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {

			@Override
			public void onShake() {
			}
		});
	}
}
