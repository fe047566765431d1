// Stand-in for the Umeng social SDK's SocializeConfig: the one process-wide set of sign-in
// handlers that the app adds (addToSocialSDK / setSsoHandler) and looks up by request code.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class SocializeConfig {

	private static final SocializeConfig sConfig = new SocializeConfig();

	private final List<UMSsoHandler> mHandlers = new ArrayList<UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return sConfig;
	}

	/** Adds the handler, replacing an earlier one for the same platform. */
	public synchronized void setSsoHandler(UMSsoHandler handler) {
		for (int i = 0; i < mHandlers.size(); i++) {
			if (mHandlers.get(i).getPlatform() == handler.getPlatform()) {
				mHandlers.set(i, handler);
				return;
			}
		}
		mHandlers.add(handler);
	}

	/** The handler whose sign-in uses this activity request code, or null. */
	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : mHandlers) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}

	/** The handler added for this platform, or null. */
	public synchronized UMSsoHandler getSsoHandler(SHARE_MEDIA platform) {
		for (UMSsoHandler handler : mHandlers) {
			if (handler.getPlatform() == platform) {
				return handler;
			}
		}
		return null;
	}
}
