/*
 * Keeps the signed-in user's profile as a JSON string in preferences and mirrors it in static
 * fields, loading it lazily so the getters work on a non-null profile. Sign-in runs through social
 * OAuth (loginPlatform, optionally getPlatformInfo) or the phone screen, and then loginWithServer
 * sends the third-party credentials to the server. A valid reply is saved through saveUserInfo,
 * and the callbacks waiting in mCallbacks are notified. updateInfo refreshes the profile from the
 * server at most once every five seconds, and logout drops the cached identity. getSdid derives a
 * 36-character device identifier and keeps it in preferences.
 */
package com.cyvitro.girlsecret;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.fragment.LoginByPhone;
import com.cyvitro.girlsecret.ui.fragment.LoginFragment;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivityHelper;
import com.cyvitro.girlsecret.ui.reuse.TranslucentReusingActivity;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.MD5Util;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserManager {

	/**
	 * Quick-access copies of fields of mUserInfo, reassigned by saveUserInfo; 0 or an empty string
	 * means not read yet, so each getter falls back to the profile.
	 */
	static private int userId = 0;
	static private String spssId = "";
	static private String nickName = "";
	static private String coverImageSign = "";

	/**
	 * Notified by loginWithServer before the registered callbacks on every server login outcome,
	 * and passed to updateInfo by getUserId's background refresh.
	 */
	static DefaultLoginCallback defaultCallback = new DefaultLoginCallback();
	
	// 上次通过服务器获取用户Id的时间，至少间隔5秒才再次请求
	private static long lastGetUserIdTime = 0 ;
	
	//上次通过服务器获取用户信息的时间，至少间隔5秒，才调用接口。
	private static long lastUpdateInfoTime = 0 ;
	
	/**
	 * Both error codes are negative; ERROR_CANCELED is only sent when the OAuth dialog is
	 * cancelled, and every other failure in this class uses ERROR_UNKNOWN.
	 */
	public static interface LoginCallback {
		public static final int ERROR_UNKNOWN = -1 ;
		public static final int ERROR_CANCELED = -2 ;
		public void onLoginSuccess(UserInfo info);
		public void onLoginFailed(int errorCode, String errorMsg);
	}
	
	/**
	 * Callbacks waiting for the next login outcome, added without duplicates; onLoginSuccess
	 * empties the list, but onLoginFailed keeps it unless finish is true, so a user can retry
	 * after a failure and still reach the same callbacks.
	 */
	private static List<LoginCallback> mCallbacks = new ArrayList<>() ;

	/**
	 * Shared social-login service; each loginBy method recreates it if it has become null.
	 */
	public static UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

	/**
	 * At most one loading dialog is tracked; showLoadingDialog dismisses the previous one before
	 * creating another.
	 */
	private static Dialog mLoadingDialog = null;

	public static final String USER_INFO_KEY = "UserManager::userInfo";

	/**
	 * In-memory profile, null until first use; getUserInfo returns an empty UserInfo when nothing
	 * is stored, so after the lazy load the getters can dereference it.
	 */
	private static UserInfo mUserInfo = null;

	/**
	 * Returns 0 when not logged in. If the profile has no id, it starts a throttled background
	 * updateInfo and still returns 0 now; the new id only shows on later calls, after saveUserInfo
	 * stores it. Example: lastGetUserIdTime=100 and now=103 gives t=2, so no request; at now=105,
	 * t=0, a request starts and lastGetUserIdTime becomes 105.
	 */
	public static int getUserId() {
		if (!UserManager.isLogin())
			return 0;

		if (userId == 0) {
			if (mUserInfo == null) {
				mUserInfo = getUserInfo();
			}
			userId = mUserInfo.getUserId();
		}
		if (userId == 0) {
			final long now = System.currentTimeMillis()/1000 ;
			long t = 5 - (now - lastGetUserIdTime) ;
			if( t <= 0 ) {
				lastGetUserIdTime = now ;
				// updateInfo applies its own five-second throttle on lastUpdateInfoTime, so both
				// checks must pass before a request is sent.
				new Thread() {
					@Override
					public void run() {
						updateInfo(defaultCallback);
					}
				}.start();
			}
		}
		return userId;
	}
	
	/**
	 * Unlike getUserId, this does not check the login state; it returns whatever SPSSID the stored
	 * profile holds, possibly empty.
	 */
	public static String getSPSSID() {
		if (TextUtils.isEmpty(spssId)) {
			if (mUserInfo == null) {
				mUserInfo = getUserInfo();
			}
			spssId = mUserInfo.getSPSSID();
		}
		return spssId;
	}
	
	/**
	 * 刷新SPSSID.
	 */
	public static void setSPSSID(String spssid) {
		// Updates the cache and the persisted profile; saveUserInfo then reassigns spssId from the
		// profile, so both agree.
		spssId = spssid ;
		if( mUserInfo == null ) {
			mUserInfo = getUserInfo();
		}
		mUserInfo.setSPSSID(spssid) ;
		saveUserInfo(mUserInfo) ;
	}

	public static String getNickName() {
		if (TextUtils.isEmpty(nickName)) {
			if (mUserInfo == null) {
				mUserInfo = getUserInfo();
			}
			nickName = mUserInfo.getNickName();
		}
		return StringUtil.makeSafe(nickName);
	}

	/**
	 * The nickName cache is not set here directly; saveUserInfo reassigns it from the updated
	 * profile.
	 */
	public static void setNickName(String nickName) {
		if (mUserInfo == null) {
			mUserInfo = getUserInfo();
		}
		mUserInfo.setNickName(nickName);
		saveUserInfo(mUserInfo);
	}

    public static void setHeadImageSign(String headImageSign) {
        if (mUserInfo == null) {
            mUserInfo = getUserInfo();
        }
        mUserInfo.setHeadImageSign(headImageSign);
        saveUserInfo(mUserInfo);
    }

	public static void setFeature(List<Feature> Features) {
		if (mUserInfo == null) {
			mUserInfo = getUserInfo();
		}
		mUserInfo.setFeatureX(Features);
		saveUserInfo(mUserInfo);
	}

	/**
	 * A null or empty status is ignored, so this method cannot clear a stored status.
	 */
	public static void setRightStatus(String custom) {
		if (!TextUtils.isEmpty(custom)) {
			if (mUserInfo == null) {
				mUserInfo = getUserInfo();
			}
			mUserInfo.setRightStatus(custom);
			saveUserInfo(mUserInfo);
		}
	}

	/**
	 * 获取UserInfo，确保返回不为空
	 */
	public static UserInfo getUserInfo() {
		// Reads preferences on every call instead of returning mUserInfo, and does not assign
		// mUserInfo itself; callers do that. A missing string, or a parse that yields null, gives
		// a new empty UserInfo.
		String user = Pref.get().getString(USER_INFO_KEY, "");
		UserInfo ui = null;
		if (!TextUtils.isEmpty(user)) {
			ui = GsonUtil
					.fromJson(user, UserInfo.class);
		}
		if (ui == null) {
			ui = new UserInfo();
		}
		return ui;
	}

	public static void saveUserInfo(UserInfo ui) {
		if (ui != null) {
			// Order matters: mUserInfo is replaced first, then the id comparison runs, then the
			// caches are reassigned, and the JSON is written last.
			mUserInfo = ui;
			// another account: the chat database is hers (AbstractSQLManager), opened afresh
			if (userId != ui.getUserId()) {
				CCPSqliteManager.getInstance().release();
			}
			// 快速访问接口
			userId = ui.getUserId();
			spssId = ui.getSPSSID();
			nickName = ui.getNickName();
			coverImageSign = ui.getCoverImageSign() ;

			String uiString = GsonUtil.toJson(ui);
			Pref.get().put(USER_INFO_KEY, uiString);
		}
	}

	public static boolean isSdidUsed() {
		if (mUserInfo == null) {
			mUserInfo = getUserInfo();
		}
		// True when the profile is flagged as using the device id, or when it is logged in with
		// third type "SDID"; isLogin treats either case as not logged in.
		if (mUserInfo != null
				&& (mUserInfo.isSdidUsed() || (mUserInfo.isLogin() && "SDID"
						.equals(mUserInfo.getThirdType())))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否是女神
	 */
	public static boolean isFemale() {
		if (mUserInfo == null) {
			mUserInfo = getUserInfo();
		}
		return mUserInfo.isGirl() ;
	}

	/**
	 * 是否有女生权限。
	 */
	public static boolean haveFemaleRight() {
		if (mUserInfo == null) {
			mUserInfo = getUserInfo();
		}
		return mUserInfo.haveGirlRight() ;
	}

	/**
	 * 是否选择当女神
	 */
	public static boolean isChooseFemale() {
		// Only "F" and "M" are checked; getPlatformInfo writes "M", and any other or missing value
		// makes both isChooseFemale and isChooseMale false.
		return "F".equals(Pref.get().getString("user_sex_choice", ""));
	}

	/**
	 * 是否选择当男生
	 */
	public static boolean isChooseMale() {
		return "M".equals(Pref.get().getString("user_sex_choice", ""));
	}
	
	/**
	 * 是否显示浏览情况
	 */
	public static boolean isShowBrowsing() {
		if (mUserInfo == null) {
			mUserInfo = getUserInfo();
		}
		return mUserInfo.showBrowsing;
	}

	/**
	 * 是否登录
	 */
	public static boolean isLogin() {
		if (mUserInfo == null) {
			mUserInfo = getUserInfo();
		}
		// A profile marked as logged in still counts as logged out when isSdidUsed is true.
		return mUserInfo != null && mUserInfo.isLogin() && !isSdidUsed();
	}

	/**
	 * 检查登录状态。如果没有登录，弹出登录界面并返回true
	 */
	public static boolean checkLogin(Context context) {
		// Returns true when the login screen was launched, so a caller can stop its own action and
		// wait.
		if (isSdidUsed() || !isLogin()) {
			UserManager.toLogin(context);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Opens LoginFragment in the translucent host; overridePendingTransition exists only on
	 * Activity, so a plain Context gets the default animation.
	 */
	public static void toLogin(Context context) {
		context.startActivity(ReusingActivityHelper
				.builder(context, TranslucentReusingActivity.class)
				.setFragment(LoginFragment.class, null).build());
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(
					R.anim.push_left_in, 0);
		}
	}
	
	/**
	 * The callback is registered before the screen opens, so it is in place for whichever outcome
	 * follows.
	 */
	public static void toLogin(Context context, LoginCallback callback) {
	    if( callback != null && !mCallbacks.contains(callback) ) {
	    	mCallbacks.add(callback);
	    }
		toLogin(context);
	}
	
	/**
	 * Each non-null callback is told in registration order, then the list is emptied, so a
	 * callback fires for at most one success.
	 */
	public static void onLoginSuccess(UserInfo userInfo) {
		if( mCallbacks == null) { 
			return;
		}
		if( mCallbacks.isEmpty()) { 
			return;
		}
		for( LoginCallback callback : mCallbacks ) {
			if( callback != null ) {
				callback.onLoginSuccess(userInfo);
			}
		}
		mCallbacks.clear();
	}
	
	public static void onLoginFailed(int errorCode, String errorMsg) {
		onLoginFailed(errorCode, errorMsg, false);
	}
	
	/**
	 * With finish false, the callbacks stay registered and hear the next outcome as well; the
	 * one-argument overload above always passes false.
	 */
	public static void onLoginFailed(int errorCode, String errorMsg, boolean finish) {
		if( mCallbacks == null) { 
			return;
		}
		if( mCallbacks.isEmpty()) { 
			return;
		}
		for( LoginCallback callback : mCallbacks ) {
			if( callback != null ) {
				callback.onLoginFailed(errorCode, errorMsg);
			}
		}
		if( finish ) {
			mCallbacks.clear();
		}
	}

	/**
	 * 是否需要弹出选择性别窗口
	 */
	public static boolean needSelectSex() {
		// Written by loginWithServer from the server's settings; defaults to false before any
		// login.
		return Pref.get().getBoolean("need_choosse_sex", false);
	}

	// ---------以下是第三方用户相关设置-----------------------------------
	/**
	 * 通过微博的方式登录
	 */
	public static void loginBySina(FragmentActivity activity) {
		loginBySina(activity, null);
	}

	/**
	 * 通过微博的方式登录
	 */
	public static void loginBySina(FragmentActivity activity, LoginCallback callback) {
		// With a null activity the callback fails at once with ERROR_UNKNOWN and a null message,
		// and it is not registered.
		if ( activity == null ) {
			if ( callback != null ) {
				callback.onLoginFailed(LoginCallback.ERROR_UNKNOWN, null);
			}
			return ;
		}
		if ( callback != null && !mCallbacks.contains(callback) ) {
			mCallbacks.add(callback);
		}
		if (mController == null) {
			mController = UMServiceFactory
					.getUMSocialService("com.umeng.login");
		}
		// The SSO handler is set on the service on every call, before OAuth starts.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		loginPlatform(activity, SHARE_MEDIA.SINA);
	}

	/**
	 * 通过腾讯QQ登录
	 */
	public static void loginByQQ(FragmentActivity activity) {
		loginByQQ(activity, null);
	}

	/**
	 * 通过腾讯QQ登录
	 */
	public static void loginByQQ(FragmentActivity activity, LoginCallback callback) {
		if ( activity == null ) {
			if ( callback != null ) {
				callback.onLoginFailed(LoginCallback.ERROR_UNKNOWN, null);
			}
			return ;
		}
		if ( callback != null && !mCallbacks.contains(callback) ) {
			mCallbacks.add(callback);
		}
		if (mController == null) {
			mController = UMServiceFactory
					.getUMSocialService("com.umeng.login");
		}
		// A QQ SSO handler is built and added to the social SDK on every call, before OAuth
		// starts.
		UMQQSsoHandler qqSsohandler = new UMQQSsoHandler(activity,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsohandler.addToSocialSDK();
		loginPlatform(activity, SHARE_MEDIA.QQ);
	}

	/**
	 * 通过微信方式登录
	 */
	public static void loginByWeiXin(FragmentActivity activity) {
		loginByWeiXin(activity, null);
	}

	/**
	 * 通过微信方式登录
	 */
	public static void loginByWeiXin(FragmentActivity activity, LoginCallback callback) {
		if ( activity == null ) {
			if ( callback != null ) {
				callback.onLoginFailed(LoginCallback.ERROR_UNKNOWN, null);
			}
			return ;
		}
		if ( callback != null && !mCallbacks.contains(callback) ) {
			mCallbacks.add(callback);
		}
		if (mController == null) {
			mController = UMServiceFactory
					.getUMSocialService("com.umeng.login");
		}
		// The WeChat handler takes the application context rather than the activity.
		UMWXHandler wxHandler = new UMWXHandler(activity
				.getApplicationContext(), "YOUR_WEIXIN_APP_ID",
				"YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();
		loginPlatform(activity, SHARE_MEDIA.WEIXIN);
	}

	/**
	 * 通过手机方式登录
	 */
	public static void LoginByPhone(Activity activity, LoginCallback callback) {
		// Opens the phone login screen directly, without OAuth; the callback stays in mCallbacks
		// until onLoginSuccess, or onLoginFailed with finish, is called.
		if ( activity == null ) {
			if ( callback != null ) {
				callback.onLoginFailed(LoginCallback.ERROR_UNKNOWN, null);
			}
			return ;
		}
		if ( callback != null && !mCallbacks.contains(callback) ) {
			mCallbacks.add(callback);
		}
		activity.startActivity(ReusingActivityHelper.builder(activity)
				.setFragment(LoginByPhone.class, null).build());
		if (activity != null) {
			activity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * Starts OAuth for the platform. Errors and cancels go to onLoginFailed without finish, so
	 * callbacks stay registered; on success the credentials are stored and either getPlatformInfo
	 * or loginWithServer continues the sign-in.
	 */
	private static void loginPlatform(final FragmentActivity activity,
			SHARE_MEDIA sm) {
		mController.doOauthVerify(activity, sm,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA share_media) {
					}

					@Override
					public void onError(SocializeException e,
							final SHARE_MEDIA platform) {
						// Falls back to the auth_error string when the SDK exception has no
						// message.
						String error = e.getLocalizedMessage();
						if (TextUtils.isEmpty(error)) {
							error = activity.getString(R.string.auth_error);
						}
						UserManager.onLoginFailed(LoginCallback.ERROR_UNKNOWN, error) ;
					}

					@Override
					public void onComplete(Bundle value,
							final SHARE_MEDIA platform) {
						// A missing bundle or platform, or an empty uid, only shows a toast; the
						// registered callbacks are not notified.
						if (value != null && platform != null) {
							String expires = value.getString("expires_in");
							final String openid = value.getString("uid");
							final String token = value.getString("access_token");
							if (value == null || TextUtils.isEmpty(openid)) {
								ToastUtil.shortToast(activity,
										R.string.auth_error);
								return;
							}
							showLoadingDialog(activity);
							// The credentials go to the "LoginInfo" preferences because
							// getPlatformInfo reads them back in its own asynchronous callback.
							Pref.get("LoginInfo").put("token", token);
							Pref.get("LoginInfo").put("expires", expires);
							Pref.get("LoginInfo").put("openid", openid);
							// WeChat always logs in directly; other platforms first fetch the
							// profile when the first-start flag is true or missing. The password
							// and SMS code are sent empty.
							if (platform != SHARE_MEDIA.WEIXIN
									&& Pref.get().getBoolean(
											"IsFirstStartApp_2.1.0", true)) {
								getPlatformInfo(activity, platform);
							} else {
								loginWithServer(activity, platform, token,
										expires, openid, "", "");
							}
						} else {
							ToastUtil.shortToast(activity, R.string.auth_error);
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						UserManager.onLoginFailed(LoginCallback.ERROR_CANCELED,
								activity.getString(R.string.auth_canceled)) ;
					}
				});
	}

	/**
	 * Reads the platform profile only to learn the gender, then calls loginWithServer with the
	 * credentials stored by loginPlatform.
	 */
	private static void getPlatformInfo(final Activity activity,
			final SHARE_MEDIA platform) {
		mController.getPlatformInfo(activity, platform,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status,
							Map<String, Object> info) {
						if (status == 200 && info != null) {
							boolean isMale = false;
							// Gender is read only for non-WeChat platforms: QQ matches the
							// localized male string, others compare to "1", so a Sina gender of
							// Integer 1 gives "1" and counts as male. Only the male choice is
							// stored.
							if (platform != SHARE_MEDIA.WEIXIN) {
								Object sex = info.get("gender");
								if (platform == SHARE_MEDIA.QQ) {
									isMale = activity
											.getString(R.string.sex_male)
											.equals(sex);
								} else {
									if (sex != null) {
										isMale = "1".equals(String
												.valueOf(sex));
									}
								}
							}
							if (isMale) {
								// 存储男生标记
								Pref.get().put("user_sex_choice", "M");
							}
							String expires = Pref.get("LoginInfo").getString(
									"expires", "");
							String openid = Pref.get("LoginInfo").getString(
									"openid", "");
							String token = Pref.get("LoginInfo").getString(
									"token", "");
							if (!TextUtils.isEmpty(openid)) {
								loginWithServer(activity, platform, token,
										expires, openid, "", "");
							} else {
								// These failure paths dismiss the dialog and show a toast but
								// never call onLoginFailed, so registered callbacks stay waiting.
								dismissLoadingDialog();
								ToastUtil.shortToast(null, R.string.auth_error);
							}
						} else {
							dismissLoadingDialog();
							ToastUtil.shortToast(null, R.string.auth_error);
						}
					}
				});
	}

	/**
	 * 通过第三方登录结果登录服务器
	 */
	public static void loginWithServer(final Context context, SHARE_MEDIA sm,
			String token, String expires, String thirdId, String pwd,
			String smsCode) {
		// Uses REF_TYPE_LOGIN as the ref value.
		loginWithServer(context, sm, token, expires, thirdId, pwd, smsCode,
				REF_TYPE_LOGIN);
	}

	public static final String REF_TYPE_REGISTER = "register";
	public static final String REF_TYPE_LOGIN = "login";

	/**
	 * 通过第三方登录结果登录服务器
	 */
	public static void loginWithServer(final Context context, SHARE_MEDIA sm,
			String token, String expires, String thirdId, String pwd,
			String smsCode, String ref) {
		// SINA, WEIXIN and SMS map to their own types; every other value, QQ or null included, is
		// sent as "QQ".
		String thirdType = "QQ";
		if (sm == SHARE_MEDIA.SINA) {
			thirdType = "SINA";
		} else if (sm == SHARE_MEDIA.WEIXIN) {
			thirdType = "WEIXIN";
		} else if (sm == SHARE_MEDIA.SMS) {
			thirdType = "PHONE";
		}
		Pref.get("LoginInfo").put("THIRD_TYPE", thirdType);
		// The phone screens set PHONE_LOGIN right after this call; a refused sign-in puts it back.
		final boolean phoneLogin = Pref.get().getBoolean(Constants.Key.PHONE_LOGIN, false);
		BaseApi.requestApi(
				ParamBuild
						.create()
						.add("cmd", "Secret.login")
						.add("accessToken", token)
						.add("passWord", pwd)
						.add("smsCode", smsCode)
						.add("accessTokenExpire", expires)
						.add("thirdType", thirdType)
						.add("thirdId", thirdId)
						.add("deviceType", "android")
						.add("sdid",
								SecretApplication.getInstance()
										.getSDID())
						.add("posterSign",
								PosterUtil.getPosterSign(token, null))
						.add("ref", ref), new BaseGirlListener() {
					@Override
					protected void onResponseSucceed(
							Request<ApiResponse> request, ApiResponse resposne) {
						// Without a login object in ext, neither defaultCallback nor the
						// registered callbacks are called; only the dialog is dismissed.
						Item<UserInfo> ui = ResultParser.parse(resposne
								.jsonString(),
								new TypeToken<Item<UserInfo>>() {}.getType());
						if (ui != null && ui.ext != null && ui.ext.getLogin()!= null) {
							UserInfo uinfo = ui.ext.getLogin() ;
							uinfo.setLogin(true);
							if (ui.res != null) {
								uinfo.setSdidUsed(ui.res.isSdidUsed());
								// The SPSSID from res replaces the one in the login object only
								// when it is non-empty.
								if (!TextUtils.isEmpty(ui.res.getSPSSID())) {
									uinfo.setSPSSID(ui.res.getSPSSID());
								}
								// Copied from the current profile before saveUserInfo replaces it.
								uinfo.showBrowsing = isShowBrowsing() ;
								// Server settings go to preferences; "need_choosse_sex" is what
								// needSelectSex reads.
								if (ui.res.setting != null) {
									UserInfo.UserSetting set = ui.res.setting;
									Pref.get().put("need_choosse_sex",
											set.chooseSex);
									Pref.get().put("bind_mobile_tip",
											set.phoneTip);
									Pref.get().put("male_guarantee",
											set.promiseTip);
									Pref.get().put("choose_sex_tip",
											set.chooseTip);
								}
							}
							// A reply is accepted only with a positive user id and a non-empty
							// SPSSID; otherwise it is a failure, and PHONE_LOGIN gets back the
							// value read before the request.
							if( uinfo != null && uinfo.getUserId() > 0 && !TextUtils.isEmpty(uinfo.getSPSSID() ) ) {
								// Saving first means the callbacks below already see the new user
								// through the static getters.
								UserManager.saveUserInfo(uinfo);
								UserManager.defaultCallback.onLoginSuccess(uinfo) ;
								UserManager.onLoginSuccess(uinfo) ;
							} else {
								Pref.get().put(Constants.Key.PHONE_LOGIN, phoneLogin);
								UserManager.defaultCallback.onLoginFailed(LoginCallback.ERROR_UNKNOWN, SecretApplication.getInstance().getString(R.string.login_failed)) ;
								UserManager.onLoginFailed(LoginCallback.ERROR_UNKNOWN, SecretApplication.getInstance().getString(R.string.login_failed)) ;
							}
						}
						dismissLoadingDialog();
					}

					@Override
					protected void onResponseError(
							Request<ApiResponse> request, ApiResponse resposne) {
						if (resposne != null) {
							// The "err.logic.binded" error skips the base listener's handling; the
							// failure is still reported below.
							if (!"err.logic.binded".equals(resposne.err)) {
								super.onResponseError(request, resposne);
							}
						}
						dismissLoadingDialog();
						Pref.get().put(Constants.Key.PHONE_LOGIN, phoneLogin);
						// A null response is reported with an empty message.
						UserManager.defaultCallback.onLoginFailed(LoginCallback.ERROR_UNKNOWN, resposne!=null? resposne.getErrUserMsg() : "") ;
						UserManager.onLoginFailed(LoginCallback.ERROR_UNKNOWN, resposne!=null? resposne.getErrUserMsg() : "") ;
					}

					@Override
					public void onError(Request<ApiResponse> request,
                                        DescribableException error) {
						// The transport-failure path restores PHONE_LOGIN the same way as a
						// refused reply.
						super.onError(request, error);
						dismissLoadingDialog();
						Pref.get().put(Constants.Key.PHONE_LOGIN, phoneLogin);
						UserManager.defaultCallback.onLoginFailed(LoginCallback.ERROR_UNKNOWN, error.getLocalizedMessage()) ;
						UserManager.onLoginFailed(LoginCallback.ERROR_UNKNOWN, error.getLocalizedMessage()) ;
					}
				});
	}

	/**
	 * Calls within five seconds of the last accepted one return quietly without calling callback.
	 * Example: lastUpdateInfoTime=200 and now=204 gives t=1, so it is dropped; at now=205, t=0, so
	 * it runs.
	 */
	public static void updateInfo(final LoginCallback callback) {
	    final long now = System.currentTimeMillis()/1000 ;
	    long t = 5 - (now - lastUpdateInfoTime) ;
	    if( t > 0 ) {
	        return ;
	    }
	    lastUpdateInfoTime = now ;
		BaseApi.requestApi(ParamBuild.create().add(
				"cmd", "UserQQ.getLoginInfo"), new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse resposne) {
				Item<UserInfo> ui = ResultParser.parse(resposne
						.jsonString(),
						new TypeToken<Item<UserInfo>>() {}.getType());
				// Only a reply with ext.myInfo is saved; it gets the SNS users, the current
				// showBrowsing flag and, when msg is present, the message data JSON as customData.
				// Otherwise callback is not called.
				if (ui != null && ui.ext != null&&ui.ext.getMyInfo()!=null) {
					UserInfo uInfo = ui.ext.getMyInfo();
					uInfo.setMicroBlogInfo(ui.ext.getUserSnsUsers());
					uInfo.showBrowsing = isShowBrowsing() ;
					if (ui.msg != null) {
						uInfo.customData = ui.getMsgDataJsonString();
					}
					saveUserInfo(uInfo);
					if (callback != null) {
						callback.onLoginSuccess(uInfo);
					}
				}
			}

			@Override
			protected void onResponseError(
					Request<ApiResponse> request,
					final ApiResponse resposne) {
				if (callback != null) {
					callback.onLoginFailed(LoginCallback.ERROR_UNKNOWN, resposne!=null? resposne.getErrUserMsg() : "");
				}
			}
		});
	}

	/**
	 * 登出
	 */
	public static void logout() {
		// Stops the chat layer and its background service before clearing identity; with
		// USER_INFO_KEY removed, later getUserInfo calls return an empty profile, so isLogin is
		// false.
		CCPUtil.exitCCPDemo();
		// 结束后台服务
		CcpDaemonService.stop(null);
		userId = 0;
		spssId = "";
		mUserInfo = null;
		Pref.get().remove(USER_INFO_KEY);
		Pref.get().put(Constants.Key.PHONE_LOGIN, false);

	}

	/**
	 * Returns "" for a null context and stores nothing. A stored value of exactly 36 characters is
	 * reused; otherwise the identifier is rebuilt from a device source and stored.
	 */
	public static String getSdid(Context context) {

		String finallySdid;
		if (context == null) {
			return "";
		}
		finallySdid = Pref.get().getString("App::sdid", "");
		if (!finallySdid.isEmpty() && finallySdid.length() == 36) {
			return finallySdid;
		}

		String did = DeviceUtil.getMacAddress(context);
		// When the MAC address is empty or one of the two listed values, the device file on
		// external storage is used: if it is missing, IMEI and Android id joined by "^"; if it
		// exists and is readable, its first 36 characters.
		if (TextUtils.isEmpty(did) || "00:00:00:00:00:00".equals(did) || "20:00:00:00:00:00".equals(did)) {
			String fileName = "nsmm.idfa";
			File sd = Environment.getExternalStorageDirectory();
			String path = sd.getPath() + "/" + fileName;
			File file = new File(path);
			if (!file.exists()) {
				// 生成需要存储到设备的标识.start
				String imei = DeviceUtil.getIMEI(context);
				String androidId = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if (androidId == null) {
					androidId = "";
				}
				did = imei + "^" + androidId;// 生成需要存储到设备的标识.end
			} else if (file.exists() && file.canRead()) {
				FileReader fr;
				char[] b = new char[36];
				try {
					fr = new FileReader(file);
					fr.read(b, 0, b.length);
					did = new String(b);
					fr.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// As a last resort a random UUID is used, reused from "App::did" when already stored, so
		// the result stays the same across calls.
		if (TextUtils.isEmpty(did)) {
			did = Pref.get().getString("App::did", UUID.randomUUID()
					.toString());
			Pref.get().put("App::did", did);
		}

		// The source is hashed, that hash plus a fixed suffix is hashed again, and the two are
		// joined and cut to 36 characters; with 32-character digests this is the first digest plus
		// four characters of the second.
		String md5Key = MD5Util.MD5(did);
		String key = MD5Util
				.MD5(md5Key + "POSTER_KEY");
		finallySdid = (md5Key + key).substring(0, 36);
		Pref.get().put("App::sdid", finallySdid);
		return finallySdid;
	}

	/**
	 * Clears the reference even when the dialog is no longer showing, so a later show always
	 * builds a new one.
	 */
	static void dismissLoadingDialog() {
		if (mLoadingDialog != null) {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			mLoadingDialog = null;
		}
	}

	private static void showLoadingDialog(Activity activity) {
		dismissLoadingDialog();
		mLoadingDialog = DialogUtils.getLoadingDialog(activity);
		mLoadingDialog.show();
	}

	/**
	 * Same lazy pattern as getNickName: the cache is filled from the profile when empty.
	 */
	public static String getCoverImageSign() {
		if( TextUtils.isEmpty(coverImageSign) ) {
			if (mUserInfo == null) {
				mUserInfo = getUserInfo();
			}
			coverImageSign = mUserInfo.getCoverImageSign();
		}
		return StringUtil.makeSafe(coverImageSign) ;
	}
	
	public static void setCoverImageSign(String coverImageSign) {
        // A null or empty sign is ignored, so this method cannot clear the stored cover image
        // sign.
        if( !TextUtils.isEmpty(coverImageSign)) {
            if( mUserInfo == null ) {
                mUserInfo = getUserInfo();
            }
            mUserInfo.setCoverImageSign(coverImageSign);
            saveUserInfo(mUserInfo) ;
        }
    }

}
