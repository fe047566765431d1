/*
 * Keeps one row of the packages table, reached through a content provider, as a Bundle of typed
 * column values plus a ContentValues of edits not yet written. Static helpers create the table,
 * insert and delete rows, and run queries whose cursor rows become instances. Instance setters
 * update the cache and queue only the columns that changed, and commitChange writes that queue to
 * the row's id uri. setState records download timing on each real transition, and the pause,
 * resume, restart and delete methods call the download manager, set the state and commit in one
 * step.
 */
package com.cyvitro.girlsecret.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import com.cyvitro.girlsecret.utils.MyLog;
import com.cyvitro.girlsecret.utils.NumberUtil;
import com.cyvitro.girlsecret.utils.SQLUtil;

import java.io.File;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.HashSet;

public class PackageInfos implements BaseColumns {
	/**
	 * Serves both as the table name and as the path segment appended to the provider uri, so
	 * changing it moves both.
	 */
	static final String CONTENT_NAME="packages";

	static final String DB_TABLE = CONTENT_NAME;
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.cyvitro.girlsecret.packages";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.cyvitro.girlsecret.packages";
	public static final Uri CONTENT_URI = Uri.withAppendedPath(PackageInfoProvider.CONTENT_URI, CONTENT_NAME);
	
	public static final String COLUMN_PACKAGE_NAME = "package_name";
	public static final String COLUMN_APP_NAME 		 = "app_name";
	public static final String COLUMN_VERSION_CODE 	 = "version_code";
	public static final String COLUMN_DOWNLOAD_URI = "download_uri";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_DOWNLOAD_START_TIME = "download_start_time";
	public static final String COLUMN_DOWNLOAD_TIME = "download_time";
	public static final String COLUMN_DOWNLOAD_PENDING_TIME = "download_pending_time";
	public static final String COLUMN_DOWNLOAD_TYPE = "download_type";
	public static final String COLUMN_EXTRA = "extra";
	
	public static final int TYPE_DOWNLOAD_NORMAL = 0;
	public static final int TYPE_DOWNLOAD_RING = 3;
	
	/**
	 * Single-column selections from SQLUtil, each used with a one-element argument array holding
	 * the value.
	 */
	private static final String WHERE_PACKAGE_NAME 	= SQLUtil.getSelection(COLUMN_PACKAGE_NAME);
	private static final String WHERE_DOWNLOAD_URI 	= SQLUtil.getSelection(COLUMN_DOWNLOAD_URI);
	/**
	 * Whitelists for the generic getters and setters: a key outside its set throws
	 * UnsupportedOperationException. State and download uri are in no set, so only their own
	 * setters change them.
	 */
	private static final HashSet<String> sStringKeys = new HashSet<String>();
	static {
		sStringKeys.add(COLUMN_PACKAGE_NAME);
		sStringKeys.add(COLUMN_APP_NAME);
		sStringKeys.add(COLUMN_EXTRA);
	}
	/**
	 * Includes _ID, so getLong(_ID) returns the row id.
	 */
	private static final HashSet<String> sLongKeys = new HashSet<String>();
	static {
		sLongKeys.add(_ID);
		sLongKeys.add(COLUMN_DOWNLOAD_START_TIME);
		sLongKeys.add(COLUMN_DOWNLOAD_TIME);
		sLongKeys.add(COLUMN_DOWNLOAD_PENDING_TIME);
	}
	
	private static final HashSet<String> sIntKeys = new HashSet<String>();
	static {
		sIntKeys.add(COLUMN_VERSION_CODE);
		sIntKeys.add(COLUMN_DOWNLOAD_TYPE);
	}
	
	/**
	 * package_name is UNIQUE, so one row per package, and state is NOT NULL, which is why
	 * createNew always supplies a state.
	 */
	static void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(COLUMN_PACKAGE_NAME).append(" TEXT NOT NULL UNIQUE, ");
		sb.append(COLUMN_APP_NAME).append(" TEXT NOT NULL, ");
		sb.append(COLUMN_VERSION_CODE).append(" INTEGER, ");
		sb.append(COLUMN_DOWNLOAD_URI).append(" TEXT, ");
		sb.append(COLUMN_STATE).append(" TEXT NOT NULL, ");
		sb.append(COLUMN_DOWNLOAD_START_TIME).append(" LONG, ");
		sb.append(COLUMN_DOWNLOAD_TIME).append(" LONG, ");
		sb.append(COLUMN_DOWNLOAD_PENDING_TIME).append(" LONG, ");
		sb.append(COLUMN_DOWNLOAD_TYPE).append(" INTEGER,");
		sb.append(COLUMN_EXTRA).append(" TEXT");
		SQLUtil.createTable(db, DB_TABLE, sb.toString());
	}
	
	/**
	 * Inserts only the required columns, then reads the row back by package name so the result
	 * carries the generated _id and defaults; that read returns whatever row holds the name, or
	 * null if none.
	 */
	public static PackageInfos createNew(ContentResolver cr, String packageName, String appName) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PACKAGE_NAME, packageName);
		values.put(COLUMN_APP_NAME, appName);
		values.put(COLUMN_STATE, PackageState.UNKNOW.toString());
		cr.insert(CONTENT_URI, values);
		return getPackageInfo(cr, packageName);
	}
	
	/**
	 * Removes the package row by name only; any download entry or downloaded file is left in
	 * place, unlike deletePackageInfo.
	 */
	public static void file(ContentResolver cr, String packageName) {
		String[] wherArgs = {packageName};
		cr.delete(PackageInfos.CONTENT_URI,
				WHERE_PACKAGE_NAME, wherArgs);
	}
	
	/**
	 * The file path is resolved first because getDownloadedFile queries the download uri, which
	 * the next delete removes; the download record goes before the package row. This instance's
	 * cached values are not cleared.
	 */
	public void deletePackageInfo(ContentResolver cr, boolean isDeleteDownloadFile) {
		if (isDeleteDownloadFile) {
			File downloadFile = getDownloadedFile(cr);
			if (downloadFile != null) {
				downloadFile.delete();
			}
		}
		Uri downloadUri = getDownloadUri();
		if (downloadUri != null) {
			cr.delete(downloadUri, null, null);
		}
		String[] whereArgs = {getPackageName()};
		cr.delete(PackageInfos.CONTENT_URI,
				WHERE_PACKAGE_NAME, whereArgs);
	}
	
	/**
	 * Returns null when no row matches; valueOf throws IllegalArgumentException if the stored text
	 * is not a PackageState name.
	 */
	public static PackageState getPackageState (Context context, String packageName) {
		String[] whereArgs = {packageName};
		Cursor cursor = context.getContentResolver().query(PackageInfos.CONTENT_URI,
				PACKAGE_STATE_PROJECTION,
				WHERE_PACKAGE_NAME, whereArgs, null);
		
		PackageState ps = null;
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				String stateText = cursor.getString(0);
				ps = PackageState.valueOf(stateText);
			}
			cursor.close();
		}
		return ps;
	}
	
	/**
	 * Reads only the app_name column; null when no row matches.
	 */
	public static String getPackageAppName(Context context, String packageName) {
		String[] whereArgs = {packageName};
		Cursor cursor = context.getContentResolver().query(PackageInfos.CONTENT_URI,
				APP_NAME_PROJECTION,
				WHERE_PACKAGE_NAME, whereArgs, null);
		
		String appName = null;
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				appName = String.valueOf(cursor.getString(0));
			}
			cursor.close();
		}
		return appName;
	}
	
	/**
	 * A null or empty name returns null without querying.
	 */
	public static PackageInfos getPackageInfo(ContentResolver cr, String packageName) {
		if (TextUtils.isEmpty(packageName))
			return null;
		
		String wherePackageName = PackageInfos.WHERE_PACKAGE_NAME;
		String[] whereArgs = {packageName};
		return getPackageInfo(cr, PackageInfos.CONTENT_URI,
				wherePackageName, whereArgs);
	}

	/**
	 * The projection is null (all columns) because getPackageInfo(Cursor) looks up every column by
	 * name; only the first matching row is used.
	 */
	private static PackageInfos getPackageInfo(ContentResolver contentResolver, Uri uri,
			String selection, String[] selectionArgs) {
		Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
		PackageInfos info = null;
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				info = getPackageInfo(cursor);
			}
			cursor.close();
		}
		return info;
	}
	
	/**
	 * The uri must be a package row uri of the form getUri returns; anything else throws
	 * InvalidParameterException before any query.
	 */
	public static PackageInfos getPackageInfo(ContentResolver cr, Uri downloadUri) {
		if (downloadUri == null) {
			throw new InvalidParameterException("The Uri must be a package id uri");
		}
		final int uriType = PackageInfoProvider.sUriMatcher.match(downloadUri);
		// 1 is the provider's match code for a single package id uri
		if (uriType != 1) {
			throw new InvalidParameterException("The Uri must be a package id uri");
		}
		
		// The uri itself selects the row, so no selection is passed.
		return getPackageInfo(cr, downloadUri, null, null);
	}
	
	/**
	 * Converts the cursor's current row; getColumnIndexOrThrow throws if the projection lacks any
	 * column, so callers must query all columns.
	 */
	private static PackageInfos getPackageInfo(Cursor data) {
		int index = data.getColumnIndexOrThrow(COLUMN_PACKAGE_NAME);
		String packageName = data.getString(index);
		index = data.getColumnIndexOrThrow(COLUMN_APP_NAME);
		String appName = data.getString(index);
		index = data.getColumnIndexOrThrow(COLUMN_VERSION_CODE);
		int versionCode = data.getInt(index);
		index = data.getColumnIndexOrThrow(COLUMN_DOWNLOAD_URI);
		String uri = data.getString(index);
		Uri downloadUri= null;
		// Empty download_uri text is kept as a null Uri rather than parsed.
		if (!TextUtils.isEmpty(uri)) {
			downloadUri = Uri.parse(uri);
		}
		
		index = data.getColumnIndexOrThrow(COLUMN_STATE);
		String state = data.getString(index);
		// Throws on a null or unknown state string, so every stored state must be a PackageState
		// name.
		PackageState status = PackageState.valueOf(state);
		
		index = data.getColumnIndexOrThrow(COLUMN_DOWNLOAD_START_TIME);
		long downloadStartTime = data.getLong(index);
		index = data.getColumnIndexOrThrow(COLUMN_DOWNLOAD_PENDING_TIME);
		long downloadPendingTime = data.getLong(index);
		index = data.getColumnIndexOrThrow(COLUMN_DOWNLOAD_TIME);
		long downloadTime = data.getLong(index);
		
		index = data.getColumnIndexOrThrow(COLUMN_DOWNLOAD_TYPE);
		int downloadType = data.getInt(index);
		index = data.getColumnIndexOrThrow(COLUMN_EXTRA);
		String extra = data.getString(index);
		
		index = data.getColumnIndexOrThrow(_ID);
		long id = data.getLong(index);
		return new PackageInfos(id, packageName, appName, versionCode, downloadUri, status, 
				downloadStartTime, downloadPendingTime, downloadTime,
				downloadType, extra);
	}
	
	/**
	 * Matches the exact string form of the uri, so it must equal, character for character, the
	 * text setDownloadUri stored.
	 */
	public static PackageInfos getPackageInfoByDownload(ContentResolver cr, Uri downloadUri) {
		if (downloadUri == null) {
			throw new InvalidParameterException("The download Uri must be not null");
		}
		
		String wherePackageName = PackageInfos.WHERE_DOWNLOAD_URI;
		String[] whereArgs = {String.valueOf(downloadUri)};
		return getPackageInfo(cr, PackageInfos.CONTENT_URI,
				wherePackageName, whereArgs);
	}
	
	private static final String[] DOWNLOAD_PROJECTION = {
		MediaColumns.DATA
	};
	
	/**
	 * Returns null when there is no download uri, no row, or an empty path. Errors while reading
	 * the row are logged and also give null, and the cursor is always closed.
	 */
	public File getDownloadedFile(ContentResolver cr) {
		File file = null;
		Uri data = getDownloadUri();
		if (data != null) {
			Cursor cursor = cr.query(data, DOWNLOAD_PROJECTION, null, null, null);
			if (cursor != null) {
				try {
					if(cursor.moveToFirst()) {
						String path = cursor.getString(0);
						if (!TextUtils.isEmpty(path)) {
							file = new File(path);
						}
					}
				} catch(Exception e) {
					MyLog.logE(e.toString(), e);
				} finally {
					cursor.close();
				}
			}
		}
		return file;
	}
	
	private static final String[] PACKAGE_STATE_PROJECTION = {
		COLUMN_STATE
	};
	
	private static final String[] APP_NAME_PROJECTION = {
		COLUMN_APP_NAME
	};
	
	/**
	 * Builds one state term per requested state through SQLUtil.getSelectionOr, e.g.
	 * {INSTALL_WAIT, INSTALL_DOWNLOAD_FAILED} gives two terms with those two names as arguments; a
	 * null or empty array leaves the selection null, so every row is returned.
	 */
	public static PackageInfos[] getPackageInfoWithStates(
			ContentResolver cr, PackageState[] states) {
		String selection = null;
		String[] selectionArgs = null;
		if (states != null && states.length > 0) {
			String[] columns = new String[states.length];
			selectionArgs = new String[states.length];
			for(int n = 0, len = states.length;n < len; n ++) {
				columns[n] = COLUMN_STATE;
				selectionArgs[n] = states[n].toString();
			}
			selection = SQLUtil.getSelectionOr(columns);
		}
		return getPackageInfos(cr, selection, selectionArgs);
	}
	
	/**
	 * Returns null, not an empty array, when nothing matches.
	 */
	private static PackageInfos[] getPackageInfos(ContentResolver cr,
			String selection, String[] whereArgs) {
		Cursor cursor = cr.query(PackageInfos.CONTENT_URI, null,
				selection, whereArgs, null);
		PackageInfos[] ret = null;
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				int count = cursor.getCount();
				ret = new PackageInfos[count];
				// Each position is visited explicitly, so the array order follows the cursor
				// order.
				for(int index = 0; index < count;index ++) {
					cursor.moveToPosition(index);
					ret[index] = getPackageInfo(cursor);
				}
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Only INSTALL_DOWNLOADING becomes INSTALL_DOWNLOAD_FAILED; any other state is written back as
	 * it is, which setState treats as no change. Nothing is committed here.
	 */
	public void toFailedState() {
		PackageState state = getState();
		switch(state) {
		case INSTALL_DOWNLOADING:
			state = PackageState.INSTALL_DOWNLOAD_FAILED;
			break;
		}
		setState(state);
	}
	
	/**
	 * Only INSTALL_DOWNLOADING advances: elapsed time is folded in first, then setState to
	 * INSTALL_WAIT stamps the pending time. For any other state null is passed, setState ignores
	 * it, and null is returned. Nothing is committed.
	 */
	public PackageState toNextState() {
		PackageState state = null;
		switch(getState()) {
		case INSTALL_DOWNLOADING:
			state = PackageState.INSTALL_WAIT;
			calculateDownloadTime();
			break;
		}
		setState(state);
		return state;
	}

	/**
	 * The cached values 
	 */
	protected Bundle mValues = new Bundle();
	/**
	 * Columns changed since the last commit, holding database-ready values (state as its name, uri
	 * as text, or null); commitChange sends them and clears them.
	 */
	protected ContentValues mChangedValues = new ContentValues();
	
	/**
	 * Filled only from a cursor row; state is cached as the enum and the uri as a Parcelable,
	 * while mChangedValues receives their text forms.
	 */
	protected PackageInfos(long id, String packageName, String appName, 
			int versionCode, Uri downloadUri, PackageState state,
			long startTime, long pendingTime, long downloadTime,
			int downloadType, String extra) {
		mValues.putLong(_ID, id);
		mValues.putString(COLUMN_PACKAGE_NAME, packageName);
		mValues.putString(COLUMN_APP_NAME, appName);
		mValues.putInt(COLUMN_VERSION_CODE, versionCode);
		mValues.putParcelable(COLUMN_DOWNLOAD_URI, downloadUri);
		mValues.putSerializable(COLUMN_STATE, state);
		mValues.putLong(COLUMN_DOWNLOAD_START_TIME, startTime);
		mValues.putLong(COLUMN_DOWNLOAD_PENDING_TIME, pendingTime);
		mValues.putLong(COLUMN_DOWNLOAD_TIME, downloadTime);
		mValues.putInt(COLUMN_DOWNLOAD_TYPE, downloadType);
		mValues.putString(COLUMN_EXTRA, extra);
	}

	/**
	 * A null argument is always queued, even when the cached uri is already null; a non-null uri
	 * is queued only when it differs.
	 */
	public void setDownloadUri(Uri downloadUri) {		
		Parcelable uri = mValues.getParcelable(COLUMN_DOWNLOAD_URI);
		if (downloadUri == null || !downloadUri.equals(uri)) {
			mValues.putParcelable(COLUMN_DOWNLOAD_URI, downloadUri);
			mChangedValues.put(COLUMN_DOWNLOAD_URI, downloadUri == null ? null : downloadUri.toString());
		}
	}

	/**
	 * Builds the row uri from the cached id, e.g. _id 5 gives CONTENT_URI with /5 appended;
	 * commitChange writes through it.
	 */
	public Uri getUri() {
		long id = mValues.getLong(_ID);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}
	
	public PackageState getState() {
		return (PackageState) mValues.getSerializable(COLUMN_STATE);
	}

	public String getPackageName() {
		return mValues.getString(COLUMN_PACKAGE_NAME);
	}
	
	public String getAppName() {
		return mValues.getString(COLUMN_APP_NAME);
	}

	public long getDownloadStartTime() {
		return mValues.getLong(COLUMN_DOWNLOAD_START_TIME, 0);
	}
	
	/**
	 * Total milliseconds spent downloading, summed over runs by calculateDownloadTime.
	 */
	public long getDownloadtime() {
		return mValues.getLong(COLUMN_DOWNLOAD_TIME, 0);
	}
	
	public long getDownloadPendingTime() {
		return mValues.getLong(COLUMN_DOWNLOAD_PENDING_TIME, 0);
	}

	public int getDownloadType() {
		return mValues.getInt(COLUMN_DOWNLOAD_TYPE);
	}
	
	public String getExtra() {
		return mValues.getString(COLUMN_EXTRA);
	}
	
	public void setExtra(String extra) {
		mValues.putString(COLUMN_EXTRA, extra);
		mChangedValues.put(COLUMN_EXTRA, extra);
	}
	
	public void setDownloadType(int type) {
		mValues.putInt(COLUMN_DOWNLOAD_TYPE, type);
		mChangedValues.put(COLUMN_DOWNLOAD_TYPE, type);
	}

	/**
	 * Null is ignored and re-setting the current state does nothing, so timestamps change only on
	 * a real transition. Entering INSTALL_DOWNLOADING stamps the start time, entering paused adds
	 * the elapsed run time, and entering INSTALL_WAIT stamps the pending time. All of it stays
	 * cached until commitChange.
	 */
	public void setState(PackageState state) {
		if(state != null) {
			Serializable s = mValues.getSerializable(COLUMN_STATE);
			if(!state.equals(s)) {
				mValues.putSerializable(COLUMN_STATE, state);
				mChangedValues.put(COLUMN_STATE, state.toString());
				switch(state) {
				case INSTALL_DOWNLOADING:
					long time = System.currentTimeMillis();
					setLong(COLUMN_DOWNLOAD_START_TIME, time);
					break;
				case INSTALL_DOWNLOADING_PAUSED:
					calculateDownloadTime();
					break;
				case INSTALL_WAIT:
					setLong(COLUMN_DOWNLOAD_PENDING_TIME, System.currentTimeMillis());
					break;
				}
			}
		}
	}

	/**
	 * Adds now minus start to the stored total, e.g. 4000 stored, start 10000, now 13000 gives
	 * 7000; a negative total is clamped to 0.
	 */
	private void calculateDownloadTime() {
		long dt = getDownloadtime();
		long startTime = getDownloadStartTime();
		long now = System.currentTimeMillis();
		dt += now - startTime;
		if (dt < 0) {
			dt = 0;
		}
		setLong(COLUMN_DOWNLOAD_TIME, dt);
	}
	
	/**
	 * The download id is the last path segment of the download uri; Long.parseLong throws
	 * NumberFormatException if it is not numeric.
	 */
	public void pauseDownload(Context context) {
		Uri uri = getDownloadUri();
		if (uri != null) {
			long downloadId = Long.parseLong(uri.getLastPathSegment());
			pauseDownload(context, downloadId);
		}
	}
	
	/**
	 * Ids of zero or less do nothing. The state change is committed right after the manager call,
	 * so the row reflects the pause at once.
	 */
	public void pauseDownload(Context context, long downloadId) {
		if (downloadId > 0) {
			DownloadManager dm = DownloadManager.getInstance(context.getApplicationContext());
			dm.pauseDownload(downloadId);
			PackageState state = getState();
			if (state != null) {
				setState(PackageState.INSTALL_DOWNLOADING_PAUSED);
				ContentResolver cr = context.getContentResolver();
				commitChange(cr);
			}
		}
	}

	public void resumeDownload(Context context) {
		Uri uri = getDownloadUri();
		if (uri != null) {
			long downloadId = Long.parseLong(uri.getLastPathSegment());
			resumeDownload(context, downloadId);
		}
	}
	
	public void resumeDownload(Context context, long downloadId) {
		if (downloadId > 0) {
			DownloadManager dm = DownloadManager.getInstance(context.getApplicationContext());
			dm.resumeDownload(downloadId);
			PackageState state = getState();
			if (state != null) {
				setState(PackageState.INSTALL_DOWNLOADING);
				ContentResolver cr = context.getContentResolver();
				commitChange(cr);
			}
		}
	}
	
	/**
	 * All three timestamps are zeroed before setState, which stamps a new start time only if the
	 * previous state was not INSTALL_DOWNLOADING.
	 */
	public void restartDownload(Context context, long downloadId) {
		if (downloadId > 0) {
			DownloadManager dm = DownloadManager.getInstance(context.getApplicationContext());
			dm.restartDownload(downloadId);
			PackageState state = getState();
			if (state != null) {
				setLong(COLUMN_DOWNLOAD_START_TIME, 0);
				setLong(COLUMN_DOWNLOAD_TIME, 0);
				setLong(COLUMN_DOWNLOAD_PENDING_TIME, 0);
				setState(PackageState.INSTALL_DOWNLOADING);
				ContentResolver cr = context.getContentResolver();
				commitChange(cr);
			}
		}
	}
	
	/**
	 * No-op without a download uri; otherwise the entry is deleted, the uri cleared and the state
	 * reset to UNKNOW, and both changes are committed together.
	 */
	public void deleteDownload(Context context) {
		Uri uri = getDownloadUri();
		if (uri != null) {
			ContentResolver cr = context.getContentResolver();
			cr.delete(uri, null, null);
			setDownloadUri(null);
			setState(PackageState.UNKNOW);
			commitChange(cr);
		}
	}
	
	/**
	 * Unlisted keys throw; an unchanged value is not queued, so commitChange skips untouched
	 * columns.
	 */
	public void setLong(String key, long val) {
		if(!sLongKeys.contains(key))
			throw new UnsupportedOperationException("Key not supported: " + key);
		if(mValues.getLong(key) != val) {
			mValues.putLong(key, val);
			mChangedValues.put(key, val);
		}
	}
	
	public long getLong(String key) {
		if(!sLongKeys.contains(key))
			throw new UnsupportedOperationException("Key not supported: " + key);
		return mValues.getLong(key);
	}

	public Uri getDownloadUri() {
		Parcelable uri = mValues.getParcelable(COLUMN_DOWNLOAD_URI);
		return (Uri) uri;
	}
	
	/**
	 * Takes the second path segment, e.g. segments [x, 42] give 42; a non-numeric segment gives -1
	 * via NumberUtil, a null uri gives -1, and fewer than two segments makes get(1) throw
	 * IndexOutOfBoundsException.
	 */
	public long getDownloadId() {
		Uri uri = getDownloadUri();
		long downloadId = -1;
		if (uri != null) {
			String pathId = uri.getPathSegments().get(1);
			downloadId = NumberUtil.toLong(pathId, -1);
		}
		return downloadId;
	}
	
	private static final String[] DOWN_URL_PROJECTION = new String[] {
		"uri"
	};
	
	/**
	 * Asks the download manager for the entry whose id is the uri's second path segment, limited
	 * to entries visible in the downloads UI, and reads its "uri" column. Any failure, including a
	 * bad id, is logged and yields null.
	 */
	public String getDownloadFileUrl(Context context) {
		String url = null;
		Uri uri = getDownloadUri();
		if (uri != null) {
			Cursor cursor = null;
			try{
				DownloadManager.Query query = new DownloadManager.Query()
													.setFilterById(Long.parseLong(uri.getPathSegments().get(1)))
													.setOnlyIncludeVisibleInDownloadsUi(true);
				
				cursor = DownloadManager.getInstance(context.getApplicationContext()).query(query, DOWN_URL_PROJECTION);
				if(cursor != null) {
					if(cursor.moveToFirst()) {
						int index = cursor.getColumnIndex("uri");
						url = cursor.getString(index);
					}
				}
			} catch(Exception e) {
				MyLog.logE(e.toString(), e);
			} finally {
				if(cursor != null)
					cursor.close();
			}
		}
		return url;
	}
	
	private static final String[] DOWN_STATUS_PROJECTION = new String[] {
		"status"
	};
	
	/**
	 * Same lookup as getDownloadFileUrl but reads "status"; -1 means no uri, no matching entry, or
	 * an error.
	 */
	public int getDownloadState(Context context) {
		int status = -1;
		Uri uri = getDownloadUri();
		if (uri != null) {
			Cursor cursor = null;
			try{
				DownloadManager.Query query = new DownloadManager.Query()
													.setFilterById(Long.parseLong(uri.getPathSegments().get(1)))
													.setOnlyIncludeVisibleInDownloadsUi(true);
				
				cursor = DownloadManager.getInstance(context.getApplicationContext()).query(query, DOWN_STATUS_PROJECTION);
				if(cursor != null) {
					if(cursor.moveToFirst()) {
						status = cursor.getInt(cursor.getColumnIndex("status"));
					}
					cursor.close();
				}
			} catch(Exception e) {
				MyLog.logE(e.toString(), e);
			} finally {
				if(cursor != null)
					cursor.close();
			}
		}
		return status;
	}
	
	
	/**
	 * Reads only whitelisted int keys, e.g. version_code or download_type.
	 */
	public int getInt(String key) {
		if(!sIntKeys.contains(key))
			throw new UnsupportedOperationException("Key not supported: " + key);
		return mValues.getInt(key);
	}
	
	public String getString(String key) {
		if(!sStringKeys.contains(key))
			throw new UnsupportedOperationException("Key not supported: " + key);
		return mValues.getString(key);
	}
	
	/**
	 * TextUtils.equals treats two nulls as equal, so setting null over null queues nothing.
	 */
	public void setString(String key, String value) {
		if(!sStringKeys.contains(key))
			throw new UnsupportedOperationException("Key not supported: " + key);
		if(!TextUtils.equals(mValues.getString(key), value)) {
			mValues.putString(key, value);
			mChangedValues.put(key, value);
		}
	}
	
	/**
	 * Same rules as setLong: unlisted keys throw and unchanged values are not queued.
	 */
	public void setInt(String key, int val) {
		if(!sIntKeys.contains(key))
			throw new UnsupportedOperationException("Key not supported: " + key);
		if(mValues.getInt(key) != val) {
			mValues.putInt(key, val);
			mChangedValues.put(key, val);
		}
	}
	
	
	/**
	 * Skips the update when nothing changed. The queue is cleared only after update returns, so if
	 * update throws, the pending values stay for another attempt.
	 */
	public void commitChange(ContentResolver cr) {
		if(mChangedValues.size() > 0) {
			cr.update(getUri(), mChangedValues, null, null);
			mChangedValues.clear();
		}
	}
	
	/**
	 * Is the download in progress
	 * @param state the package state
	 * @return true if the package is downloading
	 */
	public static boolean isStatusDownloading(PackageState state) {
		return state == PackageState.INSTALL_DOWNLOADING;
	}
	
	/**
	 * Only INSTALL_DOWNLOADING_PAUSED counts; a null state gives false.
	 */
	public static boolean isStatusDownloadPaused(PackageState state) {
		return state == PackageState.INSTALL_DOWNLOADING_PAUSED;
	}
	
	/**
	 * Can the package be downloaded, i.e. it is neither downloading nor waiting to install
	 * @param state the package state
	 * @return true if the download can be retry
	 */
	public static boolean isStatusCanDownload(PackageState state) {
		// Null, UNKNOW, paused and failed states all return true.
		return state != PackageState.INSTALL_DOWNLOADING 
				&& state != PackageState.INSTALL_WAIT;
	}
	
	/**
	 * Can the package be installed
	 * @param state the package state
	 * @return true if can be installed
	 */
	public static boolean isStatusCanInstall(PackageState state) {
		// Only INSTALL_WAIT qualifies.
		return state != null && (state == PackageState.INSTALL_WAIT); 
	}
	
}
