package com.cyvitro.girlsecret.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvitro.girlsecret.SecretApplication;

import java.io.File;
import java.io.IOException;

/**
 * Image file helpers.
 */
public class ImageUtil {

    /** Longest side of a compressed picture, in pixels. */
    private static final int MAX_SIDE = 1280;

    /**
     * Writes a smaller JPEG copy of the picture at path (longest side at most 1280 px, at most
     * maxKb KB where quality allows) and returns the copy's path, or null if the picture cannot be
     * read or written.
     */
    public static String compressImage(String path, int maxKb) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size and allocates no pixels. A file that is
        // missing or not an image leaves the size at 0 or below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample until the longest side fits, e.g. 4000 px: 4000/2 = 2000, 4000/4 =
        // 1000 ≤ 1280, so the sample is 4.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        if (bmp == null) {
            return null;
        }
        File dir = new File(SecretApplication.getInstance().getCacheDir(), "compressed");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The time prefix keeps copies of files with the same name apart.
        File out = new File(dir, System.currentTimeMillis() + "_" + new File(path).getName());
        try {
            BitmapUtils.writeJpeg(bmp, out, maxKb);
            return out.getAbsolutePath();
        } catch (IOException e) {
            LogCat.e("compressImage", e);
            return null;
        } finally {
            // Recycled whether the JPEG was written or not. The bitmap is not used after this
            // method.
            bmp.recycle();
        }
    }
}
