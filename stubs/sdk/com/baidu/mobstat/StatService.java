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

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEventDuration(Context context, String eventId, String label, long duration) {
	}

	public static void onPageStart(Context context, String page) {
	}

	public static void onPageEnd(Context context, String page) {
	}
}
