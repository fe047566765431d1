/*
 * Sets up the app-wide singleton. On launch it configures the response cache with one-hour
 * lifetimes for API and image data and clears the stored "is_kick_off" preference. It builds the
 * user-agent string from the OS version, the library version, the brand, the model, a device
 * identifier and the current time. It also keeps a process-wide map of media messages keyed by
 * string, creates the voice-file directory on external storage when first needed, and holds one
 * head-picture selection listener. Other code reaches it through getInstance(), which returns null
 * until onCreate has run.
 */
package com.cyvitro.girlsecret;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.hisun.phone.core.voice.Build;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.cache.CacheConfig;
import com.cyvitro.girlsecret.cache.CacheManager;
import com.cyvitro.girlsecret.cache.translator.impl.DataTranslatorImpl;
import com.cyvitro.girlsecret.cache.translator.impl.UrlTranslatorImpl;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.utils.PreferenceManager;

import java.io.File;
import java.util.HashMap;

public class AlarmApplication extends Application {

	/**
	 * Plain flag with no logic of its own; it is only read and written through isChecknet and
	 * setChecknet.
	 */
	boolean isChecknet = false;

	private static AlarmApplication sInstance;
	/**
	 * Directory for voice files; null until getVoiceStore finds or creates it, and checked again
	 * on each call in case it was deleted.
	 */
	private File vStore;

	public static AlarmApplication getInstance() {
		return sInstance;
	}

	private OnUserHeadSelectListener mOnUserHeadSelectListener; // 用户选择头像

	@Override
	public void onCreate() {
		// Assigned before super.onCreate, so any startup code that calls getInstance() gets this
		// instance instead of null.
		sInstance = this;
		super.onCreate();

		setupCache();
		PreferenceManager.getInstance(this).removeShare("is_kick_off");
	}

    private void setupCache() {
        CacheConfig.setAuthority("com.cyvitro.girlsecret.cache");
        // Both cache lifetimes are one hour, 3,600,000 ms.
        CacheConfig.setCacheTimeForApi(DateUtils.HOUR_IN_MILLIS);
        CacheConfig.setCacheTimeForImg(DateUtils.HOUR_IN_MILLIS);
        CacheManager.getInstance(this).setUrlTranslator(new UrlTranslatorImpl());
        CacheManager.getInstance(this).setDataTranslator(new DataTranslatorImpl());
    }

	/**
	 * 注册云通讯服务
	 */
	public void registerThirdPartService(){
		Account account = Account.getInstance(this);
		boolean isLogin = account.isLogin();
		// The daemon service starts only when an account is already logged in; otherwise this call
		// does nothing.
		if (isLogin) {
			Log4Util.d("AlarmApplication", "onCreate. App 启动时已登录，注册运通讯服务");
			CcpDaemonService.launch(this);
		}
	}
	
	public boolean isChecknet() {
		return isChecknet;
	}

	public void setChecknet(boolean isChecknet) {
		this.isChecknet = isChecknet;
	}

	public String getUser_Agent(){
		// Fields are joined by ';' with a trailing ';', as in "Android;<release>;3.6.4;<lib
		// version>;<brand>-<model>;<device no>;<millis>;". The timestamp makes each call's string
		// different.
		String userAgent = "Android;"+getOSVersion()+";3.6.4;"+Build.LIBVERSION.FULL_VERSION+";"+getVendor()+"-"+getDevice()+";";
		userAgent += getDevicNO() + ";"+System.currentTimeMillis()+";";
		Log4Util.d("AlarmApplication", "User_Agent : " + userAgent);
		return userAgent;
	}


	/**
	 * Prefers the telephony device ID, then the Wi-Fi MAC address. When both are null or empty it
	 * returns a single space, so that user-agent field is never empty.
	 */
	public String getDevicNO() {
		if (!TextUtils.isEmpty(getDeviceId_2())) {
			return getDeviceId_2();
		} else if (!TextUtils.isEmpty(getMacAddress())) {
			return getMacAddress();
		}
		return " ";
	}

	public String getMacAddress() {
		String address = null;
		// Returns null when the Wi-Fi service or its connection info is unavailable.
		WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan != null) {
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if (wifiInf != null && wifiInf.getMacAddress() != null) {
				address = wifiInf.getMacAddress();
			}
		}
		return address;
	}

	public String getDeviceId_2() {
		String deviceId = null;
		TelephonyManager telephonyManager = null;
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns null when no telephony service is available.
		if (telephonyManager != null) {
			deviceId = telephonyManager.getDeviceId();
		}
		return deviceId;
	}


	public String getDevice(){
		return android.os.Build.MODEL;
	}

	public String getVendor(){
		return android.os.Build.BRAND;
	}

	public String getOSVersion(){
		return android.os.Build.VERSION.RELEASE;
	}

	public InstanceMsg getMediaData(String key) {
		// A null key returns null without touching the map; a key that is not present also gives
		// null.
		if (key != null) {
			InstanceMsg vMediaMsg = rMediaMsgList.get(key);
			return vMediaMsg;
		}
		return null;
	}

	public void putMediaData(String key, InstanceMsg obj) {
		// Null keys or values are ignored, so this method never stores either.
		if (key != null && obj != null) {
			rMediaMsgList.put(key, obj);
		}
	}

	public void removeMediaData(String key) {
		if (key != null) {
			rMediaMsgList.remove(key);
		}
	}

	/**
	 * Returns the live static map, so changes made through it are seen by every caller.
	 */
	public HashMap<String, InstanceMsg> getMediaMsgList() {
		return rMediaMsgList;
	}

	/**
	 * Static, so entries are shared across the whole process and outlive any single instance.
	 */
	public static HashMap<String, InstanceMsg> rMediaMsgList = new HashMap<String, InstanceMsg>();

	private void initFileStore() {
		// Without external storage it only shows a toast and leaves vStore unchanged, so
		// getVoiceStore may return null.
		if (!CCPUtil.isExistExternalStore()) {
			Toast.makeText(getApplicationContext(), R.string.media_ejected, Toast.LENGTH_LONG).show();
		} else {
			File file = new File(Constants.Path.CCP);
			// vStore is set only if the directory already exists or mkdirs succeeds.
			if (file.exists() || file.mkdirs()) {
				vStore = file;
			}
		}
	}

	public File getVoiceStore() {
		// Initializes again when the directory was never set or has since been removed.
		if (vStore == null || !vStore.exists()) {
			initFileStore();
		}
		return vStore;
	}

	public int getVersionCode() {
		PackageInfo packageInfo;
		// Stays 1 if the package lookup fails.
		int versionCode = 1;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public String getVersionName() {
		// Stays an empty string if the package lookup fails.
		String versionName = "";
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 用户头像选择接口
	 */
	public static interface OnUserHeadSelectListener {
		/**
		 * Receives the file path of the chosen picture.
		 */
		void onSelect(String path);
	}

	/**
	 * 设置用户选中头像listener
	 */
	public void setOnUserHeadSelectListener(OnUserHeadSelectListener mOnUserHeadSelectListener) {
		// Only one listener is kept: a new one replaces the old, and null clears it.
		this.mOnUserHeadSelectListener = mOnUserHeadSelectListener;
	}

	public OnUserHeadSelectListener getOnUserHeadSelectListener() {
		return mOnUserHeadSelectListener;
	}

}
