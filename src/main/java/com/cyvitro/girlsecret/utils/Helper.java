package com.cyvitro.girlsecret.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.download.PackageInfos;
import com.cyvitro.girlsecret.download.PackageState;

import java.io.File;

/**
 * Downloads of content packs (emoji packs) through the system download manager, recorded as
 * PackageInfos rows. When a download finishes, a local broadcast ACTION_DOWNLOAD_FINISH carries
 * the package name (EXTRA_ID) and the downloaded file (EXTRA_DATA).
 */
public class Helper {

    private static final String ACTION_DOWNLOAD_FINISH = "cxwx.action.DOWNLOAD_FINISH";
    private static final String EXTRA_ID = "extra_id";
    private static final String EXTRA_DATA = "extra_data";

    /** errno values given to OnDownloadFileListener. */
    private static final int ERR_NONE = 0;
    private static final int ERR_FAILED = 1;
    private static final int ERR_NO_SPACE = 2;
    private static final int ERR_NO_NETWORK = 3;
    private static final int ERR_NO_SDCARD = 5;

    /** Space a pack download needs on external storage. */
    private static final long MIN_FREE_BYTES = 5L * 1024 * 1024;

    /** Rows of the system download manager; the id is the last path segment. */
    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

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
        final Context app = context.getApplicationContext();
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
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (stat.getAvailableBytes() < MIN_FREE_BYTES) {
            listener.onDownload(-1, ERR_NO_SPACE);
            return;
        }
        final File target = new File(dir, name + ".zip");
        if (target.exists()) {
            target.delete();
        }

        ContentResolver cr = app.getContentResolver();
        PackageInfos infos = PackageInfos.getPackageInfo(cr, pkgName);
        if (infos == null) {
            infos = PackageInfos.createNew(cr, pkgName, name);
        }
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        if (infos == null || dm == null) {
            listener.onDownload(-1, ERR_FAILED);
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(target));
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        final long id = dm.enqueue(request);

        infos.setDownloadType(type);
        infos.setExtra(extra);
        infos.setDownloadUri(ContentUris.withAppendedId(DOWNLOADS_URI, id));
        infos.setState(PackageState.INSTALL_DOWNLOADING);
        infos.commitChange(cr);

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return;
                }
                app.unregisterReceiver(this);
                if (isSuccessful(app, id)) {
                    Intent finish = new Intent(ACTION_DOWNLOAD_FINISH);
                    finish.putExtra(EXTRA_ID, pkgName);
                    finish.putExtra(EXTRA_DATA, target.getAbsolutePath());
                    LocalBroadcastManager.getInstance(app).sendBroadcast(finish);
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        listener.onDownload(id, ERR_NONE);
    }

    private static boolean isSuccessful(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(
                    DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            cursor.close();
        }
    }
}
