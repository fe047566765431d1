// Stand-in for the Umeng social SDK's SinaSsoHandler: the Sina Weibo sign-in handler.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

	public SinaSsoHandler() {
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.SINA;
	}

	@Override
	public int getRequestCode() {
		return 5650;
	}
}
