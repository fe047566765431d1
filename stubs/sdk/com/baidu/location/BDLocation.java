// Stand-in for the Baidu location SDK's BDLocation: one position fix with its address.
package com.baidu.location;

public class BDLocation {

	/** Fix from the network. */
	public static final int TypeNetWorkLocation = 161;
	/** No fix could be made. */
	public static final int TypeServerError = 167;

	private final int mLocType;
	private final double mLatitude;
	private final double mLongitude;
	private final String mCity;
	private final String mAddrStr;

	public BDLocation(int locType, double latitude, double longitude, String city, String addrStr) {
		mLocType = locType;
		mLatitude = latitude;
		mLongitude = longitude;
		mCity = city;
		mAddrStr = addrStr;
	}

	public int getLocType() {
		return mLocType;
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

	public String getAddrStr() {
		return mAddrStr;
	}
}
