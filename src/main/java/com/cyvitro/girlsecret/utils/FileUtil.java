package com.cyvitro.girlsecret.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Deletes a file, or a folder with everything in it. Missing files are ignored.
     */
    public static void deleteFile(File file) {
        // A null file is ignored as well.
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error or a denied read. The folder delete below
            // then fails without notice.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        // Children are deleted first because a non-empty folder cannot be deleted. The result is
        // not checked.
        file.delete();
    }

    /**
     * Reads the whole stream as text; the stream is left open.
     */
    public static String toString(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream. An empty stream gives "".
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), charset);
    }
}
