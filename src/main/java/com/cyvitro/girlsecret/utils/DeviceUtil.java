package com.cyvitro.girlsecret.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.cyvitro.girlsecret.Constants;

import java.io.File;

/**
 * Screen, device and storage information.
 */
public class DeviceUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The Wi-Fi MAC address, or "" when it cannot be read.
     */
    public static String getMacAddress(Context context) {
        try {
            // The service is taken from the application context, so the Wi-Fi manager holds no
            // Activity.
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null && info.getMacAddress() != null) {
                    return info.getMacAddress();
                }
            }
        } catch (SecurityException e) {
            LogCat.w("no permission for the MAC address");
        }
        return "";
    }

    /**
     * The phone's device id, or "" when it cannot be read.
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getDeviceId() != null) {
                return tm.getDeviceId();
            }
        } catch (SecurityException e) {
            LogCat.w("no permission for the device id");
        }
        return "";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only media is treated the same as no external storage.
     */
    public static boolean isExternalMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A file named fileName in the app's picture folder on external storage (created if
     * missing), or in the app's files dir when no external storage is mounted.
     */
    public static File getImgDir(Context context, String fileName) {
        File dir;
        if (isExternalMediaMounted()) {
            dir = new File(Constants.Path.ROOT, "images");
        } else {
            dir = new File(context.getFilesDir(), "images");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    /**
     * A new file name for a camera picture, or null without external storage.
     */
    public static File getTempImage() {
        if (!isExternalMediaMounted()) {
            return null;
        }
        // The name is the current time in milliseconds. The temp folder is not created here, so
        // callers make it before writing.
        return new File(Constants.Path.ROOT + "/temp", System.currentTimeMillis() + ".jpg");
    }

    /**
     * The cache folder uniqueName, on external storage when mounted, else in the internal cache.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // getExternalCacheDir can return null even while storage is mounted. In that case the
        // internal cache below is used.
        File cacheDir = null;
        if (isExternalMediaMounted()) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }

    /**
     * The app's versionCode, 1 when it cannot be read.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the manifest's integer version, not the version name.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
