package com.cyvitro.girlsecret.start;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/** The device's MediaStore.Images.Media.getBitmap: decodes the image behind the Uri (Robolectric's gives a blank one). */
@Implements(MediaStore.Images.Media.class)
public class MediaDecoder {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
        // The stream is closed once decoded. A Uri the resolver cannot open throws, and bytes that
        // are no image give null.
        try (InputStream in = cr.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
