// Stand-in for xUtils 2's BitmapUtils: shows an image from a URI in a view, handing the work to
// Universal-Image-Loader. If the app has not set UIL up yet, it is set up with this instance's cache settings.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;

import java.io.File;
import java.io.IOException;

public class BitmapUtils {

    private final Context context;
    private final String diskCachePath;
    private final int memoryCacheSize;
    private final float memoryCachePercent;
    private final int diskCacheSize;
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public BitmapUtils(Context context) {
        this(context, null, 0, 0f, 0);
    }

    public BitmapUtils(Context context, String diskCachePath) {
        this(context, diskCachePath, 0, 0f, 0);
    }

    public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize) {
        this(context, diskCachePath, memoryCacheSize, 0f, 0);
    }

    public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize, int diskCacheSize) {
        this(context, diskCachePath, memoryCacheSize, 0f, diskCacheSize);
    }

    /** memoryCachePercent: share of the app's heap for the memory cache, 0.05 to 0.8. */
    public BitmapUtils(Context context, String diskCachePath, float memoryCachePercent) {
        this(context, diskCachePath, 0, memoryCachePercent, 0);
    }

    public BitmapUtils(Context context, String diskCachePath, float memoryCachePercent, int diskCacheSize) {
        this(context, diskCachePath, 0, memoryCachePercent, diskCacheSize);
    }

    private BitmapUtils(Context context, String diskCachePath, int memoryCacheSize, float memoryCachePercent,
            int diskCacheSize) {
        if (context == null) {
            throw new IllegalArgumentException("context may not be null");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.diskCachePath = diskCachePath;
        this.memoryCacheSize = memoryCacheSize;
        this.memoryCachePercent = memoryCachePercent;
        this.diskCacheSize = diskCacheSize;
    }

    /** Loads uri (http(s)://, file://, assets://, drawable://...) and shows it in container. */
    public <T extends View> void display(T container, String uri) {
        ImageLoader loader = ImageLoader.getInstance();
        synchronized (BitmapUtils.class) {
            if (!loader.isInited()) {
                loader.init(configuration());
            }
        }
        if (container instanceof ImageView) {
            loader.displayImage(uri, new ImageViewAware((ImageView) container), options);
        } else {
            loader.displayImage(uri, new BackgroundAware(container), options);
        }
    }

    private ImageLoaderConfiguration configuration() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        if (memoryCacheSize > 0) {
            builder.memoryCacheSize(memoryCacheSize);
        } else if (memoryCachePercent > 0) {
            builder.memoryCacheSizePercentage(Math.round(Math.min(0.8f, Math.max(0.05f, memoryCachePercent)) * 100));
        }
        if (diskCachePath != null) {
            File dir = new File(diskCachePath);
            dir.mkdirs();
            if (diskCacheSize > 0) {
                try {
                    builder.diskCache(new LruDiskCache(dir, new Md5FileNameGenerator(), diskCacheSize));
                } catch (IOException e) {
                    builder.diskCache(new UnlimitedDiskCache(dir));
                }
            } else {
                builder.diskCache(new UnlimitedDiskCache(dir));
            }
        } else if (diskCacheSize > 0) {
            builder.diskCacheSize(diskCacheSize);
        }
        return builder.build();
    }

    /** Shows the image as the view's background, for views that are not ImageViews. */
    private static final class BackgroundAware extends ViewAware {

        BackgroundAware(View view) {
            super(view);
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void setImageDrawableInto(Drawable drawable, View view) {
            view.setBackgroundDrawable(drawable);
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void setImageBitmapInto(Bitmap bitmap, View view) {
            view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
        }
    }
}
