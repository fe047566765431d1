// Stand-in for the Baidu location SDK's LocationClient. The device position comes from settings:
// the Java system properties standin.location.lat / standin.location.lng (no fix when unset),
// and standin.location.city (no city when unset).
// start() and requestLocation() each answer the registered listeners with one fix on the main
// thread; with a scan span of 1000 ms or more, fixes repeat at that interval until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mDeliver = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			BDLocation location = readLocation();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
			int span = mOption.getScanSpan();
			if (mStarted && span >= 1000) {
				mHandler.postDelayed(this, span);
			}
		}
	};

	/**
	 * The context is ignored here, while the Baidu SDK's LocationClient needs it to reach the
	 * device's location services.
	 */
	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			mOption = option;
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mHandler.post(mDeliver);
	}

	/** 0 when a fix was requested, 1 when the client is not started. */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		mHandler.removeCallbacks(mDeliver);
		mHandler.post(mDeliver);
		return 0;
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mDeliver);
	}

	private static BDLocation readLocation() {
		String lat = System.getProperty("standin.location.lat");
		String lng = System.getProperty("standin.location.lng");
		String city = System.getProperty("standin.location.city");
		if (city != null && city.isEmpty()) {
			city = null;
		}
		try {
			if (lat != null && lng != null) {
				return new BDLocation(Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()), city);
			}
		} catch (NumberFormatException e) {
			// An unreadable setting is treated as no fix.
		}
		return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, city);
	}
}
