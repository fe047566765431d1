// Stand-in for the Umeng analytics SDK's MobclickAgent: the analytics service is not rebuilt,
// so page and event calls record nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEventDuration(Context context, String eventId, String label, long duration) {
	}
}
