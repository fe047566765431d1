// Stand-in for the Yixia VCamera SDK's StringUtils: string checks.
package com.yixia.camera.util;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
