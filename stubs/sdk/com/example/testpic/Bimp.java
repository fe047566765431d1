// Stand-in for the photo picker module's Bimp: the images picked for the screen being edited,
// shared by the picker (TestPicActivity), the preview (PhotoActivity) and the publish screens.
package com.example.testpic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Bimp {

	/** Longest side, in pixels, of a bitmap made by revitionImageSize. */
	public static final int MAX_SIDE = 1000;

	/** Paths of the picked images, in the order they were picked. */
	public static List<String> drr = new ArrayList<String>();

	/** Scaled bitmaps of drr[0 .. max-1], made by the publish screens. */
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();

	/** How many paths of drr have been turned into bitmaps in bmp. */
	public static int max = 0;

	/**
	 * Decodes the image at path scaled down by a power of two until neither side exceeds
	 * MAX_SIDE. Null when the file is not an image.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		return decodeSampled(path, MAX_SIDE);
	}

	/** Decodes the image at path with the largest power-of-two sample that keeps both sides at most maxSide. */
	static Bitmap decodeSampled(String path, int maxSide) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int sample = 1;
		while (options.outWidth / sample > maxSide || options.outHeight / sample > maxSide) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = new BufferedInputStream(new FileInputStream(path));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
