package com.cyvitro.girlsecret.ui.widget.crop;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

/**
 * Starts {@link CropImageActivity} on an image and reads back where the cropped image was written.
 * Usage: {@code new Crop(source).output(destination).asSquare().start(fragment)}; the result comes
 * back to the fragment's onActivityResult under request code 6709.
 */
public class Crop {

    /**
     * onActivityResult checks for this code to tell the crop result from other results.
     */
    private static final int REQUEST_CROP = 6709;

    private final Intent cropIntent;

    public Crop(Uri source) {
        cropIntent = new Intent();
        // The image to crop goes in as the Intent's data.
        cropIntent.setData(source);
    }

    /** Where the cropped image (JPEG) is written. */
    public Crop output(Uri output) {
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public Crop asSquare() {
        cropIntent.putExtra(CropImageActivity.EXTRA_ASPECT_X, 1);
        cropIntent.putExtra(CropImageActivity.EXTRA_ASPECT_Y, 1);
        return this;
    }

    public void start(Fragment fragment) {
        // The fragment must be attached here, since its activity builds the explicit Intent.
        cropIntent.setClass(fragment.getActivity(), CropImageActivity.class);
        // Started from the fragment so the result comes back to the fragment's own
        // onActivityResult.
        fragment.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /** The output Uri from a crop result Intent. */
    public static Uri getOutput(Intent result) {
        // Null when the result carries no output extra.
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
