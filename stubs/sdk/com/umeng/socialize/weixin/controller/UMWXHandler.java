// Stand-in for the Umeng social SDK's UMWXHandler: the WeiXin sign-in handler, made with the app's
// WeiXin app id and secret.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	private final String mAppId;
	private final String mAppSecret;

	public UMWXHandler(Context context, String appId, String appSecret) {
		mAppId = appId;
		mAppSecret = appSecret;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAppSecret() {
		return mAppSecret;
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
