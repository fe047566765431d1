// Stand-in for the Umeng social SDK's UMSsoHandler: the base of the per-platform sign-in handlers.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	/** The platform this handler signs in with. */
	public abstract SHARE_MEDIA getPlatform();

	/** The activity request code a sign-in screen of this platform would answer with. */
	public abstract int getRequestCode();

	/** Makes the platform available to UMSocialService.doOauthVerify and getPlatformInfo. */
	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	/**
	 * Hands over an activity result of the platform's sign-in screen. The stand-in sign-in answers
	 * the listener directly and never opens such a screen, so no result is waited for.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
