// Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient locates.
package com.baidu.location;

public class LocationClientOption {

	private boolean mOpenGps;
	private String mCoorType = "gcj02";
	private int mScanSpan;
	private boolean mIsNeedAddress;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public boolean isOpenGps() {
		return mOpenGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public String getCoorType() {
		return mCoorType;
	}

	/** Milliseconds between fixes; below 1000 only one fix is made per start or request. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public int getScanSpan() {
		return mScanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public boolean isNeedAddress() {
		return mIsNeedAddress;
	}
}
