// Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient locates. Only the
// scan span changes what the stand-in does; GPS, coordinate type and address are taken and unused.
package com.baidu.location;

public class LocationClientOption {

	private int mScanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	/** Milliseconds between fixes; below 1000 only one fix is made per start or request. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public int getScanSpan() {
		return mScanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
