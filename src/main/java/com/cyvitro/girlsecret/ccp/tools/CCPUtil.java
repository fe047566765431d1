package com.cyvitro.girlsecret.ccp.tools;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.hisun.phone.core.voice.CCPCall;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.ccp.CCPHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static helpers of the chat part: sizes, files, message dates and the end of a chat session.
 */
public class CCPUtil {

    /**
     * Format of the message dates kept in im_message (SDK dates and the local current date).
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 so the result rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which
        // becomes 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int fromDPToPix(Context context, int dp) {
        return dip2px(context, dp);
    }

    /**
     * Only a regular file is removed. An empty path, a missing file or a directory is left alone,
     * and the delete result is ignored.
     */
    public static void delFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Milliseconds of a message date, or 0 when it is empty or not in the stored format.
     */
    public static long getTimeMillis(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        try {
            // A new SimpleDateFormat is made on each call because one instance is not safe to
            // share between threads.
            return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isExistExternalStore() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ends the chat session: the SDK is shut down and the Device dropped, so the screens see the
     * chat as not registered until the daemon creates a new one.
     */
    public static void exitCCPDemo() {
        CCPCall.shutdown();
        CCPHelper.getInstance().setDevice(null);
    }

    /**
     * A new file for a camera picture, or null when external storage is missing or the folder
     * cannot be made.
     */
    public static File TackPicFilePath() {
        if (!isExistExternalStore()) {
            return null;
        }
        File dir = new File(Constants.Path.ROOT, "image");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // Named by the current milliseconds, so two pictures in the same millisecond would share a
        // name.
        return new File(dir, System.currentTimeMillis() + ".jpg");
    }
}
