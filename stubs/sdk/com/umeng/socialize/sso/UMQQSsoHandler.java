// Stand-in for the Umeng social SDK's UMQQSsoHandler: the QQ sign-in handler, made with the app's
// QQ app id and key.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	/**
	 * Ignores appId and appKey, which Umeng's handler uses for QQ sign-in.
	 */
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.QQ;
	}

	@Override
	public int getRequestCode() {
		return 5658;
	}
}
