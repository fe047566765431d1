package com.cyvitro.girlsecret.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writing bitmaps to files.
 */
public class BitmapUtils {

    /** Upload images are written at no more than this many KB where quality allows. */
    static final int MAX_UPLOAD_KB = 100;

    /**
     * Writes bmp as JPEG to file, lowering the quality step by step until it fits in
     * MAX_UPLOAD_KB (quality does not go below 10). A write failure is logged.
     */
    public static void compressBmpToFile(Bitmap bmp, File file) {
        try {
            writeJpeg(bmp, file, MAX_UPLOAD_KB);
        } catch (IOException e) {
            LogCat.e("compressBmpToFile", e);
        }
    }

    /**
     * Writes bmp as PNG to file.
     */
    public static void saveBitmap(Bitmap bmp, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Size is checked in whole KB (bytes / 1024), so up to maxKb * 1024 + 1023 bytes still pass.
     * Quality steps 100, 90, ... 10. The attempt at quality 10 is written even when it is still
     * larger than maxKb.
     */
    static void writeJpeg(Bitmap bmp, File file, int maxKb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() / 1024 > maxKb && quality > 10) {
            quality -= 10;
            // Clears the previous attempt so that size() counts only the current one.
            bytes.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bytes.writeTo(out);
            out.flush();
        } finally {
            out.close();
        }
    }
}
