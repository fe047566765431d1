// Stand-in for the Yixia VCamera SDK's DeviceUtils: device checks.
package com.yixia.camera.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceUtils {

	/** True when the device has any camera. */
	public static boolean isSupportCameraHardware(Context context) {
		return context != null
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}
}
