package com.cyvitro.girlsecret.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.download.DownloadManager;
import com.cyvitro.girlsecret.download.PackageInfos;

import java.io.File;

/**
 * Downloads of content packs (emoji packs) through the app's own download.DownloadManager, recorded
 * as PackageInfos rows. When a download finishes, DownloadManager sends the local broadcast
 * DOWNLOAD_FINISH with the package name (extra_id) and the downloaded file (extra_data).
 */
public class Helper {

    /** errno values given to OnDownloadFileListener. */
    private static final int ERR_NONE = 0;
    private static final int ERR_FAILED = 1;
    private static final int ERR_NO_SPACE = 2;
    private static final int ERR_NO_NETWORK = 3;
    private static final int ERR_NO_SDCARD = 5;

    /** Space a pack download needs on external storage. */
    private static final long MIN_FREE_BYTES = 5L * 1024 * 1024;

    public interface OnDownloadFileListener {
        /**
         * id is the download id (errno 0), or -1 with the errno of the failure.
         */
        void onDownload(long id, int errno);
    }

    /**
     * Starts downloading url to Constants.Path.DOWNLOAD/&lt;name&gt;.zip and records it in the
     * PackageInfos row of pkgName (created if missing) with the given download type and extra.
     */
    public static void downloadFile(Context context, int type, String url, final String pkgName,
                                    String name, String extra, OnDownloadFileListener listener) {
        // The application context is used so that the download never holds the caller's Activity.
        final Context app = context.getApplicationContext();
        // Each failed check reports id -1 with its errno and stops. No row is touched and no file
        // is removed before the space check passes.
        if (!NetworkUtil.isNetworkAvailable(app)) {
            listener.onDownload(-1, ERR_NO_NETWORK);
            return;
        }
        if (!DeviceUtil.isExternalMediaMounted()) {
            listener.onDownload(-1, ERR_NO_SDCARD);
            return;
        }
        File dir = new File(Constants.Path.DOWNLOAD);
        if (!dir.exists() && !dir.mkdirs()) {
            listener.onDownload(-1, ERR_FAILED);
            return;
        }
        // Free space is measured at the external storage root, not at the download folder itself.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (stat.getAvailableBytes() < MIN_FREE_BYTES) {
            listener.onDownload(-1, ERR_NO_SPACE);
            return;
        }
        final File target = new File(dir, name + ".zip");
        // An older file with the same name is deleted so that the download starts from an empty
        // target.
        if (target.exists()) {
            target.delete();
        }

        ContentResolver cr = app.getContentResolver();
        PackageInfos infos = PackageInfos.getPackageInfo(cr, pkgName);
        if (infos == null) {
            infos = PackageInfos.createNew(cr, pkgName, name);
        }
        // createNew can also give null. Both lookup and creation failing end in ERR_FAILED.
        if (infos == null) {
            listener.onDownload(-1, ERR_FAILED);
            return;
        }
        infos.setDownloadType(type);
        infos.setExtra(extra);
        long id = DownloadManager.getInstance(app).enqueue(Uri.parse(url), target, infos);
        // A negative id from enqueue counts as a failure.
        listener.onDownload(id, id < 0 ? ERR_FAILED : ERR_NONE);
    }
}
