/*
 * Records one cache entry's id, update, access and expiry times, and file path as package-visible
 * fields.
 */
package com.cyvitro.girlsecret.cache;

public final class CacheInfo {
    int id;
    long updateTime;
    long accessTime;
    long expires;
    String filePath;
}
