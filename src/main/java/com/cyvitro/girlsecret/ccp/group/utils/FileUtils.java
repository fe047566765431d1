package com.cyvitro.girlsecret.ccp.group.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the chat: decoding chat pictures and emoji files off the UI thread (GIFs as a
 * Movie, others as a Bitmap), unpacking downloaded emoji packs, and file extensions.
 */
public class FileUtils {

    /**
     * Longest side of a picture decoded at its own size (minSize not positive).
     */
    private static final int MAX_ORIGINAL_SIDE = 2048;

    /**
     * One thread decodes in request order, so only one picture is decoded at a time.
     */
    private static final ExecutorService sDecoder = Executors.newSingleThreadExecutor();
    /**
     * Holds 40 entries by count, not bytes. Bitmaps and Movies share it.
     */
    private static final LruCache<String, Object> sImageCache = new LruCache<String, Object>(40);

    public interface OnDecoderListener {
        /**
         * Called on the decoding thread with the path asked for and a Bitmap, a Movie, or null
         * when the file cannot be decoded.
         */
        void onDecoderComplete(String uri, Object bitmap);
    }

    /**
     * Decodes path and reports it to listener. With isScale and a positive minSize a Bitmap is
     * scaled to minSize wide; a positive minSize also bounds the decoding sample size.
     */
    public static void createImageWithPath(final String path, final int minSize, final boolean isScale,
                                           final OnDecoderListener listener) {
        if (TextUtils.isEmpty(path) || listener == null) {
            return;
        }
        // minSize and isScale change the result, so they are part of the key, e.g.
        // "/a.jpg@200@true".
        final String key = path + "@" + minSize + "@" + isScale;
        Object cached = sImageCache.get(key);
        // A hit is reported at once on the caller's thread, a miss later on the decoding thread.
        // Listeners must handle both.
        if (cached != null) {
            listener.onDecoderComplete(path, cached);
            return;
        }
        sDecoder.execute(new Runnable() {
            @Override
            public void run() {
                Object image = decode(path, minSize, isScale);
                // Failures are not cached, so the next request tries again.
                if (image != null) {
                    sImageCache.put(key, image);
                }
                listener.onDecoderComplete(path, image);
            }
        });
    }

    private static Object decode(String path, int minSize, boolean isScale) {
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        // A GIF is tried as a Movie first. One with zero duration falls back to a still Bitmap.
        if (".gif".equals(getExtension(path).toLowerCase())) {
            Movie movie = Movie.decodeFile(path);
            if (movie != null && movie.duration() > 0) {
                return movie;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Double the sample while the result stays at least minSize wide. For width 1000 and
        // minSize 200: 2 gives 500, 4 gives 250, 8 would give 125, so 4.
        if (minSize > 0) {
            while (options.outWidth / (sample * 2) >= minSize) {
                sample *= 2;
            }
        } else {
            // A longest side of 5000 px gives 2500 at 2, still over 2048, then 1250 at 4, so 4.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_ORIGINAL_SIDE) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Scale only when asked to, with a positive minSize, and when the width is not already
        // minSize.
        if (bitmap == null || !isScale || minSize <= 0 || bitmap.getWidth() == minSize) {
            return bitmap;
        }
        // Keeps the aspect ratio and is at least 1 px. A 250x400 picture scaled to 200 wide
        // becomes 200x320.
        int height = Math.max(1, bitmap.getHeight() * minSize / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, minSize, height, true);
        // createScaledBitmap may return the same bitmap, so only a different source is recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Forgets the decoded pictures; the chat screen calls it when it closes.
     */
    public static void releaseImageCache() {
        sImageCache.evictAll();
    }

    /**
     * Unpacks zipFile into folderPath. Entries that would land outside the folder are refused.
     */
    public static void unZipFiles(File zipFile, String folderPath) throws IOException {
        File folder = new File(folderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folderPath);
        }
        // The trailing separator stops a sibling such as "emoji2" from passing as inside "emoji".
        String base = folder.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                // The canonical path resolves "..", so an entry like "../x" stops the whole
                // unpack. Files already written stay.
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not of the archive.
                    while ((len = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * The extension of a file name with its dot, e.g. ".jpg"; "" when it has none.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return "";
        }
        // Only the last path segment is used, so a dot in a folder name is ignored. "/a.b/file"
        // gives "" and "/x/p.JPG" gives ".JPG" with its case kept.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }
}
