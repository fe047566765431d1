package com.cyvitro.girlsecret.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store (Robolectric runs none): the index of the images entered, newest first,
 * and the scan of a file that a camera intent with a file output asks for (targetSdk 19).
 */
public class MediaIndex extends ContentProvider {
    /** The file scanned last: where the camera writes its photo. */
    public static volatile String scanned;
    /**
     * Newest first: insert adds at index 0, so query lists the image entered last first.
     */
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        scanned = arg;
        Bundle out = new Bundle();
        // The Uri names the row the next insert will get: with 2 images entered this gives .../3,
        // which insert then returns.
        out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(paths.size() + 1)));
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(0, values.getAsString(MediaStore.Images.Media.DATA));
        return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Every row is returned; projection, selection, arguments and order are ignored.
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (String p : paths) c.addRow(new Object[]{p});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
