// Stand-in for the Umeng social SDK's UMSocialService. The QQ / Sina / WeiXin sign-in and share
// services are not rebuilt: a sign-in is answered like those services answer it (onStart, then
// onComplete on the main thread) with an account id and token that stay the same for a platform
// on this device (derived from the platform name and the device's ANDROID_ID). The profile holds
// the account id and token, plus "gender" when the system property standin.social.gender is
// "m" or "f" (QQ reports it as text, Sina as "1"/"0", WeiXin as "1"/"2").
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UMSocialService {

	public static final int STATUS_OK = 200;
	public static final int STATUS_NOT_AUTHORIZED = 401;

	/** Tokens are given for 90 days, in seconds. */
	private static final String EXPIRES_IN = "7776000";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Set<SHARE_MEDIA> mAuthorized = new HashSet<SHARE_MEDIA>();
	private String mShareContent;

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	/** Signs in with the platform; the platform's handler must have been added first. */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		if (getConfig().getSsoHandler(platform) == null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(new SocializeException("no sign-in handler added for " + platform), platform);
				}
			});
			return;
		}
		final String androidId = androidId(context);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mAuthorized) {
					mAuthorized.add(platform);
				}
				Bundle value = new Bundle();
				value.putString("uid", accountId(platform, androidId));
				value.putString("access_token", token(platform, androidId));
				value.putString("expires_in", EXPIRES_IN);
				listener.onComplete(value, platform);
			}
		});
	}

	/** Reads the profile of the account signed in with doOauthVerify. */
	public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		final String androidId = androidId(context);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean authorized;
				synchronized (mAuthorized) {
					authorized = mAuthorized.contains(platform);
				}
				if (!authorized) {
					listener.onComplete(STATUS_NOT_AUTHORIZED, null);
					return;
				}
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("uid", accountId(platform, androidId));
				info.put("access_token", token(platform, androidId));
				String gender = gender(platform);
				if (gender != null) {
					info.put("gender", gender);
				}
				listener.onComplete(STATUS_OK, info);
			}
		});
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public String getShareContent() {
		return mShareContent;
	}

	/** Posts the share content to the platform; answered with status 200. */
	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		if (listener == null) {
			return;
		}
		listener.onStart();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, STATUS_OK);
			}
		});
	}

	private static String androidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	private static String accountId(SHARE_MEDIA platform, String androidId) {
		return digest("uid:" + platform.name() + ":" + androidId);
	}

	private static String token(SHARE_MEDIA platform, String androidId) {
		return digest("token:" + platform.name() + ":" + androidId);
	}

	private static String digest(String text) {
		try {
			return UUID.nameUUIDFromBytes(text.getBytes("UTF-8")).toString().replace("-", "");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String gender(SHARE_MEDIA platform) {
		String value = System.getProperty("standin.social.gender", "");
		boolean male = "m".equalsIgnoreCase(value);
		if (!male && !"f".equalsIgnoreCase(value)) {
			return null;
		}
		switch (platform) {
			case QQ:
				return male ? "男" : "女";
			case WEIXIN:
				return male ? "1" : "2";
			default:
				return male ? "1" : "0";
		}
	}
}
