// Stand-in for the Baidu location SDK's BDLocation: one position fix with its city.
package com.baidu.location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final String mCity;

	public BDLocation(double latitude, double longitude, String city) {
		mLatitude = latitude;
		mLongitude = longitude;
		mCity = city;
	}

	/** Double.MIN_VALUE when there is no fix. */
	public double getLatitude() {
		return mLatitude;
	}

	/** Double.MIN_VALUE when there is no fix. */
	public double getLongitude() {
		return mLongitude;
	}

	/** Null when the city is not known. */
	public String getCity() {
		return mCity;
	}
}
