package com.cyvitro.girlsecret.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own download manager (not android.app.DownloadManager). Each download is a row of
 * PackageInfoProvider's "downloads" table, content://com.cyvitro.girlsecret.download/downloads/id,
 * with the source uri, the file (_data), status and current/total bytes; the row is updated (and
 * its uri notified) while the file is fetched on a worker thread. A paused download resumes with
 * an HTTP Range request.
 * <p>
 * When a download belongs to a PackageInfos row (its download uri), the package moves on with
 * it: to INSTALL_WAIT and a local broadcast DOWNLOAD_FINISH (extras extra_id = package name,
 * extra_data = file path) on success, to INSTALL_DOWNLOAD_FAILED on failure.
 */
public class DownloadManager {
	/**
	 * Also the uri path segment that PackageInfoProvider matches to this table.
	 */
	static final String DB_TABLE = "downloads";
	static final Uri CONTENT_URI = Uri.withAppendedPath(PackageInfoProvider.CONTENT_URI, DB_TABLE);

	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_DATA = "_data";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CURRENT_BYTES = "current_bytes";
	public static final String COLUMN_TOTAL_BYTES = "total_bytes";
	public static final String COLUMN_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";

	/** Values of COLUMN_STATUS, the same as android.app.DownloadManager's. */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	public static final String ACTION_DOWNLOAD_FINISH = "cxwx.action.DOWNLOAD_FINISH";
	public static final String EXTRA_ID = "extra_id";
	public static final String EXTRA_DATA = "extra_data";

	/**
	 * Applies both to connecting and to each read.
	 */
	private static final int TIMEOUT = 20 * 1000;
	/** Progress is written at most this often. */
	private static final long PROGRESS_INTERVAL = 500;

	private static DownloadManager sInstance;

	private final Context mContext;
	/**
	 * A cached pool gives each download its own thread, with no limit on how many run at once.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	/** Running downloads by id; a task stops when it is no longer the one listed here. */
	private final Map<Long, Task> mRunning = new HashMap<Long, Task>();

	/**
	 * A total of -1 means the size is not known yet.
	 */
	static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DB_TABLE + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_URI + " TEXT NOT NULL, "
				+ COLUMN_DATA + " TEXT NOT NULL, "
				+ COLUMN_STATUS + " INTEGER NOT NULL, "
				+ COLUMN_CURRENT_BYTES + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMN_TOTAL_BYTES + " INTEGER NOT NULL DEFAULT -1, "
				+ COLUMN_VISIBLE_IN_DOWNLOADS_UI + " INTEGER NOT NULL DEFAULT 1)");
	}

	private DownloadManager(Context context) {
		// Holds the application context so the singleton keeps no screen alive.
		mContext = context.getApplicationContext();
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadManager(context);
		}
		return sInstance;
	}

	/**
	 * Starts fetching source (http or https) into destination and returns the download id; its row
	 * is at getDownloadUri(id). When info is given, its download uri and state INSTALL_DOWNLOADING
	 * are committed (with any other pending changes of info) before the fetch begins. Returns -1
	 * when the row cannot be added.
	 */
	public long enqueue(Uri source, File destination, PackageInfos info) {
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(COLUMN_URI, source.toString());
		values.put(COLUMN_DATA, destination.getAbsolutePath());
		values.put(COLUMN_STATUS, STATUS_PENDING);
		Uri uri = cr.insert(CONTENT_URI, values);
		if (uri == null) {
			return -1;
		}
		// The package is committed before the fetch starts. That way updatePackage, which finds
		// the package by this download uri, sees it even if the download ends at once.
		if (info != null) {
			info.setDownloadUri(uri);
			info.setState(PackageState.INSTALL_DOWNLOADING);
			info.commitChange(cr);
		}
		long id = ContentUris.parseId(uri);
		start(id, false);
		return id;
	}

	Uri getDownloadUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	public Cursor query(Query query, String[] projection) {
		return mContext.getContentResolver().query(CONTENT_URI, projection,
				query.selection(), query.selectionArgs(), null);
	}

	/**
	 * Stops a running or pending download, keeping what has been fetched.
	 */
	public void pauseDownload(long id) {
		// Dropping the map entry is what stops the task, since it checks isCurrent after each
		// buffer. The status filter leaves a finished or failed row as it is.
		synchronized (mRunning) {
			mRunning.remove(id);
		}
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, STATUS_PAUSED);
		mContext.getContentResolver().update(getDownloadUri(id), values,
				COLUMN_STATUS + " IN (?,?)",
				new String[] {String.valueOf(STATUS_PENDING), String.valueOf(STATUS_RUNNING)});
	}

	/**
	 * Continues a paused (or failed) download where it stopped.
	 */
	public void resumeDownload(long id) {
		// Does nothing while a task for this id is already listed.
		start(id, false);
	}

	/**
	 * Fetches the download again from the first byte.
	 */
	public void restartDownload(long id) {
		start(id, true);
	}

	/**
	 * A restart replaces any listed task. The old task then finds it is no longer current and
	 * stops without writing the row. A resume returns early instead.
	 */
	private void start(long id, boolean fromStart) {
		Task task = new Task(id, fromStart);
		synchronized (mRunning) {
			if (!fromStart && mRunning.containsKey(id)) {
				return;
			}
			mRunning.put(id, task);
		}
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, STATUS_PENDING);
		if (fromStart) {
			// Also resets the counters, and the fetch then overwrites the file instead of
			// appending.
			values.put(COLUMN_CURRENT_BYTES, 0);
			values.put(COLUMN_TOTAL_BYTES, -1);
		}
		mContext.getContentResolver().update(getDownloadUri(id), values, null, null);
		mExecutor.execute(task);
	}

	/**
	 * Compares identity, not the key, so a task replaced by a restart is not current even though
	 * its id is still listed.
	 */
	private boolean isCurrent(Task task) {
		synchronized (mRunning) {
			return mRunning.get(task.mId) == task;
		}
	}

	/**
	 * Removes only its own entry, so an old task ending late cannot drop the newer task for the
	 * same id.
	 */
	private void finish(Task task) {
		synchronized (mRunning) {
			if (mRunning.get(task.mId) == task) {
				mRunning.remove(task.mId);
			}
		}
	}

	/**
	 * Moves the package that owns this download on, if there is one.
	 */
	private void updatePackage(Uri downloadUri, boolean success, String path) {
		ContentResolver cr = mContext.getContentResolver();
		PackageInfos info = PackageInfos.getPackageInfoByDownload(cr, downloadUri);
		if (info == null) {
			return;
		}
		if (success) {
			info.toNextState();
		} else {
			info.toFailedState();
		}
		info.commitChange(cr);
		if (success) {
			final Intent intent = new Intent(ACTION_DOWNLOAD_FINISH);
			intent.putExtra(EXTRA_ID, info.getPackageName());
			intent.putExtra(EXTRA_DATA, path);
			// sent from the main thread, after whatever registered for it when the download began
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			});
		}
	}

	private class Task implements Runnable {
		final long mId;
		final boolean mFromStart;

		Task(long id, boolean fromStart) {
			mId = id;
			mFromStart = fromStart;
		}

		@Override
		public void run() {
			ContentResolver cr = mContext.getContentResolver();
			Uri uri = getDownloadUri(mId);
			String source = null;
			String path = null;
			Cursor c = cr.query(uri, new String[] {COLUMN_URI, COLUMN_DATA}, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					source = c.getString(0);
					path = c.getString(1);
				}
				c.close();
			}
			// A null source means the row is gone.
			if (source == null || !isCurrent(this)) {
				// deleted or paused before it began
				finish(this);
				return;
			}
			File file = new File(path);
			int status;
			try {
				// A false result (stopped because not current, or the row vanished) is recorded as
				// paused.
				status = fetch(cr, uri, source, file) ? STATUS_SUCCESSFUL : STATUS_PAUSED;
			} catch (IOException e) {
				status = STATUS_FAILED;
			}
			if (!isCurrent(this)) {
				// paused, restarted or deleted meanwhile: that call has set the row
				if (status != STATUS_SUCCESSFUL && !rowExists(cr, uri)) {
					// Only a deleted download loses its partial file. A paused one keeps it for
					// the Range request on resume.
					file.delete();
				}
				return;
			}
			finish(this);
			ContentValues values = new ContentValues();
			values.put(COLUMN_STATUS, status);
			// No row was updated, so it was deleted after the last check, and its file goes with
			// it.
			if (cr.update(uri, values, null, null) == 0) {
				file.delete();
				return;
			}
			// A paused download leaves its package untouched.
			if (status != STATUS_PAUSED) {
				updatePackage(uri, status == STATUS_SUCCESSFUL, file.getAbsolutePath());
			}
		}

		/**
		 * Fetches the rest of source into file; false if stopped before the end.
		 */
		private boolean fetch(ContentResolver cr, Uri uri, String source, File file) throws IOException {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			// Resumes from the bytes already on disk, or from 0 on a restart or when the file is
			// missing.
			long current = mFromStart || !file.exists() ? 0 : file.length();
			HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
			InputStream in = null;
			OutputStream out = null;
			try {
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (current > 0) {
					// For example, 1000 bytes on disk asks for "bytes=1000-".
					conn.setRequestProperty("Range", "bytes=" + current + "-");
				}
				int code = conn.getResponseCode();
				// Appends only on 206. A 200 answer to a Range request carries the whole file,
				// which is then rewritten from byte 0.
				boolean append = current > 0 && code == HttpURLConnection.HTTP_PARTIAL;
				if (!append) {
					current = 0;
				}
				if (code != HttpURLConnection.HTTP_OK && !append) {
					throw new IOException("HTTP " + code + " for " + source);
				}
				// -1 when the server gives no length. With 1000 bytes on disk and a 206 of length
				// 4000, the total is 5000.
				long length = conn.getContentLength();
				long total = length < 0 ? -1 : current + length;

				ContentValues values = new ContentValues();
				values.put(COLUMN_STATUS, STATUS_RUNNING);
				values.put(COLUMN_CURRENT_BYTES, current);
				values.put(COLUMN_TOTAL_BYTES, total);
				// Checked before writing RUNNING so that a pause made meanwhile keeps its PAUSED
				// status.
				if (!isCurrent(this) || cr.update(uri, values, null, null) == 0) {
					return false;
				}

				in = conn.getInputStream();
				out = new FileOutputStream(file, append);
				byte[] buffer = new byte[8 * 1024];
				long lastUpdate = System.currentTimeMillis();
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					current += n;
					// Checked after every write, so a pause stops within one 8 KiB buffer. The
					// bytes written stay in the file and count toward the resume offset.
					if (!isCurrent(this)) {
						return false;
					}
					long now = System.currentTimeMillis();
					if (now - lastUpdate >= PROGRESS_INTERVAL) {
						lastUpdate = now;
						values = new ContentValues();
						values.put(COLUMN_CURRENT_BYTES, current);
						// Zero rows updated means the download was deleted.
						if (cr.update(uri, values, null, null) == 0) {
							return false;
						}
					}
				}
				out.flush();
				values = new ContentValues();
				values.put(COLUMN_CURRENT_BYTES, current);
				// The total becomes the bytes received, which replaces -1 when the size was
				// unknown.
				values.put(COLUMN_TOTAL_BYTES, current);
				cr.update(uri, values, null, null);
				return true;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
				if (out != null) {
					// An exception from close here propagates, and the download is then recorded
					// as failed.
					out.close();
				}
				conn.disconnect();
			}
		}

		private boolean rowExists(ContentResolver cr, Uri uri) {
			Cursor c = cr.query(uri, new String[] {BaseColumns._ID}, null, null, null);
			if (c == null) {
				return false;
			}
			try {
				return c.moveToFirst();
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Which downloads query() returns: by id, and only those visible in the downloads list.
	 */
	public static class Query {
		private long[] mIds;
		private boolean mOnlyIncludeVisibleInDownloadsUi = false;

		public Query() {
		}

		public Query setFilterById(long... ids) {
			mIds = ids;
			return this;
		}

		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			mOnlyIncludeVisibleInDownloadsUi = value;
			return this;
		}

		String selection() {
			StringBuilder sb = new StringBuilder();
			if (mIds != null) {
				sb.append(BaseColumns._ID).append(" IN (");
				for (int i = 0; i < mIds.length; i++) {
					sb.append(i == 0 ? "?" : ",?");
				}
				sb.append(')');
			}
			if (mOnlyIncludeVisibleInDownloadsUi) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				// Any nonzero value counts as visible.
				sb.append(COLUMN_VISIBLE_IN_DOWNLOADS_UI).append(" != ?");
			}
			// null when there is no filter, so every row is returned.
			return sb.length() == 0 ? null : sb.toString();
		}

		String[] selectionArgs() {
			int n = mIds == null ? 0 : mIds.length;
			// The values follow the order of the ? marks: the ids first, then the visibility 0.
			String[] args = new String[n + (mOnlyIncludeVisibleInDownloadsUi ? 1 : 0)];
			for (int i = 0; i < n; i++) {
				args[i] = String.valueOf(mIds[i]);
			}
			if (mOnlyIncludeVisibleInDownloadsUi) {
				args[n] = "0";
			}
			return args.length == 0 ? null : args;
		}
	}
}
