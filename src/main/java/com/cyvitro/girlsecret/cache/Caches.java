package com.cyvitro.girlsecret.cache;

import android.provider.BaseColumns;

/**
 * Column names for the caches table; _ID comes from BaseColumns and is the autoincrement key used
 * in item URIs.
 */
public class Caches implements BaseColumns {
    
    /**
     * The URL of the cached resource.
     */
    public static final String COLUMN_URL = "URL";
    
    /**
     * The local path of the cache file.
     */
    public static final String COLUMN_FILE_PATH = "file_path";
    
    /**
     * The identity of the post action.
     */
    public static final String COLUMN_POST_IDENTITY = "post_identity";
    
    /**
     * The expired time of the cache file.
     */
    public static final String COLUMN_EXPIRES = "expires";
    
    /**
     * The update time of the cache file.
     */
    public static final String COLUMN_UPDATE_TIME = "update_time";
    
    /**
     * The access time of the cache file.
     */
    public static final String COLUMN_ACCESS_TIME = "access_time";
    
    /**
     * The auth level of the cache file.
     */
    public static final String COLUMN_AUTHLEVEL = "auth_level";
}
