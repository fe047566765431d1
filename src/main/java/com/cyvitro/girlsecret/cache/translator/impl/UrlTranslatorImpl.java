/*
 * Builds a request's final parameter list in place. decodeUrl rebuilds RequestInfo.mRequestParams
 * from the request's own mParams, then adds more pairs according to an auth level clamped to 0..3.
 * Level 2 and above adds the account's user id and session id. Level 1 and above adds app version,
 * OS name, OS version, channel and device model. The channel is read from application meta-data
 * and cached in a static field shared by all instances.
 */
package com.cyvitro.girlsecret.cache.translator.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.cache.BasicNameValuePair;
import com.cyvitro.girlsecret.cache.CacheConstants;
import com.cyvitro.girlsecret.cache.RequestInfo;
import com.cyvitro.girlsecret.cache.translator.IUrlTranslator;
import com.cyvitro.girlsecret.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class UrlTranslatorImpl implements IUrlTranslator, CacheConstants {

    /**
     * A process-wide cache of the channel; it stays null, and the meta-data is read again on each
     * call, for as long as the key is absent.
     */
    private static String mChannel;

    @Override
    public void decodeUrl(Context context, RequestInfo reqInfo) {
        appendUriParameter(context, reqInfo);
    }

    /**
     * reqInfo must not be null. Clearing rather than appending keeps repeated calls on the same
     * request from duplicating pairs.
     */
    private static void appendUriParameter(Context context, RequestInfo reqInfo) {
        if (reqInfo.mRequestParams == null) {
            reqInfo.mRequestParams = new ArrayList<NameValuePair>();
        } else {
            reqInfo.mRequestParams.clear();
        }

        if (reqInfo.mParams != null) {
            reqInfo.mRequestParams.addAll(reqInfo.mParams);
        }
        // Level 3 is resolved to 2 (logged in) or 1 (not logged in)
        int authLevel;
        // For example, mAuthLevel -2 becomes 0 and adds nothing, while 5 is clamped to 3 and adds
        // both user and device pairs; only an exact 3 goes through the login check.
        if (reqInfo.mAuthLevel < 0) {
            authLevel = 0;
        } else if (reqInfo.mAuthLevel > 3) {
            authLevel = 3;
        } else if (reqInfo.mAuthLevel == 3) {
            if (Account.getInstance(context.getApplicationContext()).isLogin()) {
                authLevel = 2;
            } else {
                authLevel = 1;
            }
        } else {
            authLevel = reqInfo.mAuthLevel;
        }
        // A level that resolves to 1 because the user is logged out skips user info, so such
        // requests carry only the device pairs.
        if (authLevel > 1) {
            appendUserInfo(context, reqInfo.mRequestParams);
        }
        if (authLevel > 0) {
            appendCertification(context, reqInfo.mRequestParams);
            appendOprationInfo(context, reqInfo.mRequestParams);
        }
    }

    private static void appendCertification(Context context, List<NameValuePair> params) {
    }

    /**
     * Logged-out users send ownerUserId "0" and no SPSSID.
     */
    private static void appendUserInfo(Context context, List<NameValuePair> params) {
        Account account = Account.getInstance(context.getApplicationContext());
        if (account.isLogin()) {
            params.add(new BasicNameValuePair("ownerUserId", account.getUid()));
            params.add(new BasicNameValuePair("SPSSID", account.getSPSSID()));
        } else {
            params.add(new BasicNameValuePair("ownerUserId", "0"));
        }
    }

    /**
     * Map variant with the same keys; put overwrites existing entries, and a logged-out call
     * leaves any SPSSID already in the map in place.
     */
    public static void appendUserInfo(Context context, Map<String, String> params) {
        Account account = Account.getInstance(context.getApplicationContext());
        if (account.isLogin()) {
            params.put("ownerUserId", account.getUid());
            params.put("SPSSID", account.getSPSSID());
        } else {
            params.put("ownerUserId", "0");
        }
    }

    /**
     * Adds the same five pairs in a fixed order at every level above 0; _sysVersion is the Android
     * release string, and _channel's value may be null when the meta-data key is missing.
     */
    private static void appendOprationInfo(Context context, List<NameValuePair> params) {
        Account.getInstance(context.getApplicationContext());
        params.add(new BasicNameValuePair("_version", SecretApplication.getInstance()
                .getVersionName()));
        params.add(new BasicNameValuePair("_sys", "android"));
        params.add(new BasicNameValuePair("_sysVersion", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("_channel", getChannel(context)));
        String model = DeviceUtil.getDeviceModel();
        params.add(new BasicNameValuePair("_model", model));
    }

    public static String getChannel(Context context) {
        if (mChannel == null) {
            mChannel = (String) readKey(context, "UMENG_CHANNEL");
        }
        return mChannel;
    }

    /**
     * Returns the meta-data value for key from this package's ApplicationInfo, or null when the
     * key is absent or the package name is not found.
     */
    private static Object readKey(Context mContext, String key) {
        Object value = null;
        ApplicationInfo info;
        try {
            info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            value = info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return value;
    }

}
