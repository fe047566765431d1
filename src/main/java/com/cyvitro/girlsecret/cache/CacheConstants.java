package com.cyvitro.girlsecret.cache;

/**
 * Constants shared by the cache classes.
 */
public interface CacheConstants {
    /** Log tag of the cache and download code. */
    String TAG = "Cache";
}
