// Stand-in for the Umeng social SDK's UMWXHandler: the WeiXin sign-in handler, made with the app's
// WeiXin app id and secret.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	/**
	 * Ignores appId and appSecret, which Umeng's handler uses for WeiXin sign-in.
	 */
	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.WEIXIN;
	}

	@Override
	public int getRequestCode() {
		return 5660;
	}
}
