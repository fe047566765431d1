/*
 * Maps uris through one UriMatcher onto two tables that share a single SQLite file. The helpers
 * table, where and whereArgs turn an item uri such as downloads/7 into its table plus an "_id = ?"
 * condition added to the caller's selection. Query, update and delete all go through these three
 * helpers, so they handle table and item uris the same way. Insert accepts only table uris and
 * returns the new row's item uri.
 */
package com.cyvitro.girlsecret.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Stores the downloadable packages (table "packages", schema in PackageInfos) and the downloads
 * of DownloadManager (table "downloads") in SQLite:
 * content://com.cyvitro.girlsecret.download/packages[/id] and .../downloads[/id].
 * A change to a row is notified on the row's own uri.
 */
public class PackageInfoProvider extends ContentProvider {
	static final String AUTHORITY = "com.cyvitro.girlsecret.download";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final String DB_NAME = "packages.db";
	/**
	 * Raising this runs onUpgrade, which drops both tables and every row in them.
	 */
	private static final int DB_VERSION = 1;

	static final int PACKAGES = 0;
	/** A single package: PackageInfos checks for this code. */
	static final int PACKAGE_ID = 1;
	static final int DOWNLOADS = 2;
	static final int DOWNLOAD_ID = 3;

	/**
	 * "#" matches only a numeric segment, so a uri like downloads/abc gets NO_MATCH, and table()
	 * then throws.
	 */
	public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, PackageInfos.CONTENT_NAME, PACKAGES);
		sUriMatcher.addURI(AUTHORITY, PackageInfos.CONTENT_NAME + "/#", PACKAGE_ID);
		sUriMatcher.addURI(AUTHORITY, DownloadManager.DB_TABLE, DOWNLOADS);
		sUriMatcher.addURI(AUTHORITY, DownloadManager.DB_TABLE + "/#", DOWNLOAD_ID);
	}

	/**
	 * Returned by getType for download uris; the package types come from PackageInfos.
	 */
	private static final String DOWNLOAD_CONTENT_TYPE = "vnd.android.cursor.dir/com.cyvitro.girlsecret.downloads";
	private static final String DOWNLOAD_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.cyvitro.girlsecret.downloads";

	/**
	 * Set in onCreate; the database file is opened only on the first query, insert, update or
	 * delete.
	 */
	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			PackageInfos.createTable(db);
			DownloadManager.createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade keeps no data: both tables are dropped before onCreate builds them again.
			db.execSQL("DROP TABLE IF EXISTS " + PackageInfos.DB_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DownloadManager.DB_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case PACKAGES:
			return PackageInfos.CONTENT_TYPE;
		case PACKAGE_ID:
			return PackageInfos.CONTENT_ITEM_TYPE;
		case DOWNLOADS:
			return DOWNLOAD_CONTENT_TYPE;
		case DOWNLOAD_ID:
			return DOWNLOAD_CONTENT_ITEM_TYPE;
		default:
			// getType returns null for an unknown uri rather than throwing.
			return null;
		}
	}

	/**
	 * The table of uri; throws IllegalArgumentException for an unknown uri.
	 */
	private static String table(int match, Uri uri) {
		switch (match) {
		case PACKAGES:
		case PACKAGE_ID:
			return PackageInfos.DB_TABLE;
		case DOWNLOADS:
		case DOWNLOAD_ID:
			return DownloadManager.DB_TABLE;
		default:
			// Query, update and delete all pass through here, so each of them throws on an unknown
			// uri.
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	/**
	 * For an item uri, the selection narrowed to its id.
	 */
	private static String where(int match, String selection) {
		if (match != PACKAGE_ID && match != DOWNLOAD_ID) {
			return selection;
		}
		String byId = BaseColumns._ID + " = ?";
		// For downloads/7 with selection "status = ?", this gives "(status = ?) AND _id = ?". The
		// parentheses keep an OR in the caller's selection from escaping the id filter.
		return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
	}

	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		if (match != PACKAGE_ID && match != DOWNLOAD_ID) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 0, n);
		}
		// The id goes last to match "_id = ?" at the end of where(); args ["2"] with downloads/7
		// become ["2","7"].
		args[n] = uri.getLastPathSegment();
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = sUriMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(table(match, uri), projection, where(match, selection),
				whereArgs(match, uri, selectionArgs), null, null, sortOrder);
		// Cursor notification uris also watch descendants, so a cursor on the table uri hears
		// changes notified on any of its row uris.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Returns null when the row cannot be added, e.g. a second row for the same package name.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		// Inserting into an item uri such as packages/3 is rejected before the database is opened.
		if (match != PACKAGES && match != DOWNLOADS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = mOpenHelper.getWritableDatabase().insert(table(match, uri), null, values);
		// SQLiteDatabase.insert returns -1 when a constraint rejects the row.
		if (id < 0) {
			return null;
		}
		// The new rowid is appended to the table uri, e.g. id 12 into downloads gives
		// .../downloads/12.
		Uri itemUri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(itemUri, null);
		return itemUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		int count = mOpenHelper.getWritableDatabase().update(table(match, uri), values,
				where(match, selection), whereArgs(match, uri, selectionArgs));
		// The returned count lets DownloadManager treat 0 as a row that has been deleted. No
		// notification is sent when nothing changed.
		if (count > 0) {
			// The notification goes to the uri as called, so a bulk update on a table uri notifies
			// that table uri and not each row uri.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		int count = mOpenHelper.getWritableDatabase().delete(table(match, uri),
				where(match, selection), whereArgs(match, uri, selectionArgs));
		if (count > 0) {
			// As with update, observers hear about a delete only when rows were actually removed,
			// and only on the uri that was called.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
