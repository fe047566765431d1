/*
 * Holds process-wide cache settings in static fields: the maximum entry count, expiry durations in
 * milliseconds for API data, raw content and images, the external download directory, and a
 * content authority. Each setter overwrites the shared value read by its getter. setAuthority must
 * run before getAuthority or getContentUri are used, since both stay null until then. The
 * raw-content duration is also a public mutable field, so it can change without going through its
 * setter.
 */
package com.cyvitro.girlsecret.cache;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public final class CacheConfig {
    private CacheConfig() {}

    /* 最大缓存数目 */
    private static int sMaxCaches = 2000;
    /* api数据缓存文件最大时长 5小时*/
    private static long sCacheTimeForApi = 5 * 60 * 60 * 1000;
    /* 内容数据 5小时*/
    public static long sCacheTimeForRaw = 5 * 60 * 60 * 1000;
    /* 图片资源缓存 3天*/
    private static long sCacheTimeForImg = 3 * 24 * 60 * 60 * 1000;

    //应用下载图片和文件的目录
    private static File sExternalDownloadDir  = new File(Environment
            .getExternalStorageDirectory() + "/CXWX/Secret");

    /**
     * Both stay null until setAuthority is called; the URI is always derived from the authority
     * there.
     */
    private static String sAuthority = null;
    private static Uri sContentUri = null;

    /**
     * 设定最大的缓存数目
     */
    public static void setMaxCaches(int max) {
        // Only values above 100 are accepted: 100 throws, 101 is stored.
        if (max <= 100) {
            throw new IllegalArgumentException(
                    "max cache must be greater than 100.");
        }
        sMaxCaches = max;
    }

    /**
     * 获取最大缓存数量
     */
    public static int getMaxCaches() {
        return sMaxCaches;
    }
    /**
     * 设定下载内容的缓存时间
     */
    public static void setCacheTimeForApi(long cachetime) {
        // No range check is done; the value is in milliseconds, like the default of 5 hours
        // (18,000,000 ms).
        sCacheTimeForApi = cachetime;
    }

    /**
     * 获取下载内容的缓存时间
     */
    public static long getCacheTimeForApi() {
        return sCacheTimeForApi;
    }
    /**
     * 设定下载内容的缓存时间
     */
    public static void setCacheTimeForImg(long cachetime) {
        sCacheTimeForImg = cachetime;
    }

    /**
     * 获取下载内容的缓存时间cache time
     */
    public static long getCacheTimeForImg() {
        return sCacheTimeForImg;
    }

    /**
     * 设定下载内容的缓存时间
     */
    public static void setCacheTimeForRaw(long cachetime) {
        sCacheTimeForRaw = cachetime;
    }

    /**
     * 获取下载内容的缓存时间cache time
     */
    public static long getCacheTimeForRaw() {
        return sCacheTimeForRaw;
    }

    /**
     * 设定下载内容的目录
     */
    public static void setExternalDownloadDir(File dir) {
        // The directory is stored as given, with no check that it exists or is non-null.
        sExternalDownloadDir = dir;
    }

    /**
     * 获取下载内容的目录
     */
    public static File getExternalDownloadDir() {
        return sExternalDownloadDir;
    }

    /**
     * 初始化，必须
     */
    public static void setAuthority(String authority) {
        sAuthority = authority;
        sContentUri = Uri.parse("content://" + sAuthority + "/caches");
    }

    /**
     * 能够获取authority
     */
    public static String getAuthority() {
        return sAuthority;
    }

    /**
     * 能够获取Uri
     */
    public static Uri getContentUri() {
        // Returns null until setAuthority has been called.
        return sContentUri;
    }
}
