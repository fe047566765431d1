/*
 * Extends xUtils BitmapUtils so any view can load an image through one static shared loader built
 * on the application context. The public constructors still allow separate loaders with their own
 * disk cache path and memory or disk cache limits.
 */
package com.cyvitro.girlsecret.helper;

import android.content.Context;
import android.view.View;

import com.lidroid.xutils.BitmapUtils;
import com.cyvitro.girlsecret.SecretApplication;

/**
 * <p>
 * 加载图片的帮助类
 * </p>
 */
public class BitmapHelper extends BitmapUtils {

    /**
     * Created during class initialization, so SecretApplication.getInstance() must already return
     * the application the first time this class is touched.
     */
    private static BitmapHelper mBitmapHelper = new BitmapHelper();

    /**
     * 用共享实例加载图片
     * @param container
     * @param uri
     * @param <T>
     */
    public static <T extends View> void showImage(T container, String uri) {
        // Every call shares this one instance's caches, whatever view or uri is passed.
        mBitmapHelper.display(container, uri);
    }

    public BitmapHelper() {
        super(SecretApplication.getInstance());
    }

    public BitmapHelper(Context context, String diskCachePath) {
        super(context, diskCachePath);
    }

    public BitmapHelper(Context context, String diskCachePath, int memoryCacheSize) {
        super(context, diskCachePath, memoryCacheSize);
    }

    public BitmapHelper(Context context, String diskCachePath, int memoryCacheSize, int diskCacheSize) {
        super(context, diskCachePath, memoryCacheSize, diskCacheSize);
    }

    public BitmapHelper(Context context, String diskCachePath, float memoryCachePercent) {
        super(context, diskCachePath, memoryCachePercent);
    }

    public BitmapHelper(Context context, String diskCachePath, float memoryCachePercent, int diskCacheSize) {
        super(context, diskCachePath, memoryCachePercent, diskCacheSize);
    }

}
