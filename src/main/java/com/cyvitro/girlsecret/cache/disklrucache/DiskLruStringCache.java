/*
 * Stores strings in a DiskLruCache on local disk, wrapping each value in a CacheMode JSON record
 * that carries its write time and lifetime. A lazily created singleton opens a 10 MB cache in the
 * netCache directory with one value stream per entry. putString serializes and commits the record,
 * and getString reads it back, decodes it and drops it if it has expired while the network is up.
 * clearCache wipes the store and reopens it, replacing the shared mDiskCache field.
 */
package com.cyvitro.girlsecret.cache.disklrucache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.model.CacheMode;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.NetUtil;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruStringCache {
    private static final String TAG = DiskLruStringCache.class.getSimpleName();
    private static int IO_BUFFER_SIZE = 10 * 1024; // 10k
    private static DiskLruStringCache diskLruStringCache;
    private DiskLruCache mDiskCache;
    /**
     * With one value per entry, every read and write uses stream index 0.
     */
    private static final int VALUE_COUNT = 1; // everyt disk file contain
                                              // values count

    private DiskLruStringCache(Context context, String uniqueName, long diskCacheSize) {
        try {
            final File diskCacheDir = DeviceUtil.getDiskCacheDir(context, uniqueName);
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
            // The app version is passed to DiskLruCache, which discards existing entries when it
            // differs from the stored version. If open throws, mDiskCache stays null.
            mDiskCache = DiskLruCache.open(diskCacheDir, DeviceUtil.getAppVersion(context),
                    VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized, so concurrent first calls create only one instance; it always uses the
     * application context.
     */
    public static synchronized DiskLruStringCache getInstance() {
        if (null != diskLruStringCache) {
            return diskLruStringCache;
        }
        diskLruStringCache = new DiskLruStringCache(SecretApplication.getInstance(), "netCache",
                10 * 1024 * 1024);
        return diskLruStringCache;
    }

    private boolean writeStringToFile(String str, DiskLruCache.Editor editor) throws IOException,
            FileNotFoundException {
        OutputStream out = null;
        try {
            // Bytes are written as UTF-8 to match the decoding in getString. Closing in finally
            // releases the stream even when write throws.
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            out.write(str.getBytes("UTF-8"));
        } finally {
            if (null != out) {
                out.close();
            }
        }
        return true;
    }

    /**
     * cacheTime is in milliseconds, since getString compares it with the difference between two
     * System.currentTimeMillis values.
     */
    public void putString(String key, String value, long cacheTime) {
        // 把 json 转换成自己的实体，加入 cacheTime 和 cacheStartTime
        Log.i(TAG, "getDiskStringCache().putString" + "\n" + key + value);
        CacheMode mode = new CacheMode();
        mode.cacheData = value;
        mode.cacheStartTime = System.currentTimeMillis();
        mode.cacheTime = cacheTime;
        String outString = GsonUtil.toJson(mode);
        DiskLruCache.Editor editor = null;

        try {
            // edit returns null while another edit of the same key is open, and in that case
            // nothing is written.
            editor = mDiskCache.edit(key);
            if (null != editor) {
                if (writeStringToFile(outString, editor)) {
                    mDiskCache.flush();
                    editor.commit();
                    Log.d("cache_test_DISK_", "string put on disk cache " + key);

                } else {
                    editor.abort();
                    Log.d("cache_test_DISK_", "string on: image put on disk cache " + key);

                }
            }
        } catch (IOException e) {
            Log.d("cache_test_DISK_", "string on: image put on disk cache " + key);
            if (null != editor) {
                try {
                    // Aborting releases the entry's edit lock so later puts of the key can
                    // proceed; a failure here is ignored.
                    editor.abort();
                } catch (IOException e1) {
                }
            }
        }
    }

    public String getString(String key) {
        String value = null;
        DiskLruCache.Snapshot snapShot = null;
        try {
            snapShot = mDiskCache.get(key);
            if (snapShot == null) {
                // A missing key returns before any decoding; finally still runs but has no
                // snapshot to close.
                return null;
            }
            final InputStream in = snapShot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE);
                byte[] contents = new byte[1024];
                int bytesRead = 0;
                // collect all bytes first so multi-byte characters are not split between reads
                ByteArrayOutputStream strFileContents = new ByteArrayOutputStream();
                while ((bytesRead = buffIn.read(contents)) != -1) {
                    strFileContents.write(contents, 0, bytesRead);
                }
                value = strFileContents.toString("UTF-8");
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (null != snapShot) {
                // The snapshot holds open file streams, so it is closed on every path.
                snapShot.close();
            }
        }
        Log.d("cache_test_DISK_", value == null ? "" : "image read from disk " + key);
        Log.i(TAG, "getDiskStringCache().getString" + "\n" + value);
        // A read failure (value still null) and an empty file both end here as a cache miss.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // 把 json 转换成自己的实体，加入 cacheTime 和 cacheStartTime
        String outString = null;
        try {
            CacheMode mode = GsonUtil.fromJson(value, CacheMode.class);
            // Example: with cacheTime 60000 and a read 90000 ms after the write, 90000 > 60000, so
            // the result is null when connected and the stale cacheData when offline. Expired
            // entries stay on disk.
            long cacheStartTime = mode.cacheStartTime;
            long cacheTime = mode.cacheTime;
            // expired entries are only dropped while the network is available
            if (System.currentTimeMillis() - cacheStartTime > cacheTime
                    && NetUtil.isConnected(SecretApplication.getInstance()))
                return null;
            outString = mode.cacheData;
        } catch (Exception e) {
            // Any parse or field-access failure lands here, and null is returned.
            e.printStackTrace();
        }
        return outString;
    }

    /**
     * Checks only that an entry exists and ignores its expiry, so it can be true while getString
     * returns null. It returns false if the cache never opened.
     */
    public boolean containsKey(String key) {
        boolean contained = false;
        if (null != mDiskCache) {
            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = mDiskCache.get(key);
                contained = (null != snapshot);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != snapshot) {
                    snapshot.close();
                }
            }
        }
        return contained;
    }

    public void clearCache() {
        Log.d("cache_test_DISK_", "disk cache CLEARED");
        try {
            // Deletes the whole directory and closes the cache, then opens an empty one in its
            // place.
            final File dir = mDiskCache.getDirectory();
            // The directory and size are read before delete(), since the reopened cache needs
            // them.
            final long maxSize = mDiskCache.getMaxSize();
            mDiskCache.delete();
            mDiskCache = DiskLruCache.open(dir,
                    DeviceUtil.getAppVersion(SecretApplication.getInstance()), VALUE_COUNT, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getCacheFolder() {
        return mDiskCache.getDirectory();
    }
}
