// Stand-in for the photo picker module's FileUtils: the folder where the scaled copies of the
// picked images are saved for upload, as SDPATH + name + ".JPEG".
package com.example.testpic;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";

	/** Saves bm as JPEG to SDPATH + picName + ".JPEG". */
	public static void saveBitmap(Bitmap bm, String picName) {
		if (bm == null) {
			return;
		}
		File dir = new File(SDPATH);
		dir.mkdirs();
		File file = new File(dir, picName + ".JPEG");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Deletes the files saved under SDPATH and the folder itself. */
	public static void deleteDir() {
		File dir = new File(SDPATH);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
