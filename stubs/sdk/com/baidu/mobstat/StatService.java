// Stand-in for the Baidu mobstat SDK's StatService: the statistics service is not rebuilt, so
// calls record nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void setAppChannel(Context context, String channel, boolean withCache) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
