// Stand-in for the Umeng analytics SDK's AnalyticsConfig: the analytics service is not rebuilt,
// so its settings are accepted and change nothing.
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
		// No report is sent, so there is nothing to encrypt.
	}
}
