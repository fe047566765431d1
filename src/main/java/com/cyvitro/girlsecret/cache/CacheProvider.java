/*
 * Keeps a table of cache records in SQLite and exposes it as a ContentProvider with two URI
 * shapes: the whole table, or one row by numeric id. Each operation resolves the URI through
 * uriMatch, then builds a selection in getWhereClause that ANDs the caller's filter with an id
 * filter for single-row URIs. It then runs against the writable database of the helper created in
 * onCreate. Rows are tied to files on disk: update deletes a replaced file, delete removes each
 * matched row's file before the rows, and query stamps the access time of the rows it returns.
 * Changes are reported to content observers.
 */
package com.cyvitro.girlsecret.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvitro.girlsecret.database.SqlSelection;
import com.cyvitro.girlsecret.utils.MyLog;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.io.File;

/**
 * Cache content provider for caching resource which need persistent to the application storage.
 */
public class CacheProvider extends ContentProvider {
    
    /**
     * Database file name, schema version and table name; the table name is also the path segment
     * that uriMatch registers.
     */
    private static final String DB_NAME = "caches.db";
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "caches";
    
    /**
     * MIME types returned by getType: the item type for a single-row URI, the dir type for the
     * whole table.
     */
    private static final String CACHE_TYPE = "vnd.android.cursor.item/cache";
    private static final String CACHE_LIST_TYPE = "vnd.android.cursor.dir/cache";
    
    /**
     * Match codes for "caches" and "caches/<number>"; any other URI yields UriMatcher.NO_MATCH
     * (-1), which query, update and delete test for.
     */
    private static final int CACHES = 1;
    private static final int CACHE_ID = 2;
    /**
     * Built lazily because the authority comes from CacheConfig at run time; volatile so the
     * double-checked locking in uriMatch publishes a fully built matcher to other threads.
     */
    private volatile UriMatcher mUriMatcher;
    
    /**
     * Set once in onCreate; every operation opens the writable database through it.
     */
    private SQLiteOpenHelper mOpenHelper = null;
    
    @Override
    public boolean onCreate() {
        // Only constructs the helper; SQLiteOpenHelper creates or opens the database file on the
        // first getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }
    
    @Override
    public String getType(Uri uri) {
        String url;
        switch (uriMatch(uri)) {
        case CACHE_ID:
            url = CACHE_TYPE;
            break;
            
        case CACHES:
            url = CACHE_LIST_TYPE;
            break;
            
        // A URI with another authority or path is logged and rejected.
        default:
            MyLog.logD(CacheConstants.TAG, "calling getType on an unknown URI: " + uri);
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return url;
    }
    
    @Override
    protected void finalize() throws Throwable {
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
        super.finalize();
    }
    
    /**
     * For a URI whose path is "caches/7", getPathSegments() is ["caches", "7"], so get(1) is "7"
     * and "_id = ?" with argument "7" is ANDed after the caller's where and whereArgs, keeping
     * their placeholders first.
     */
    private SqlSelection getWhereClause(Uri uri, String where, String[] whereArgs, int uriMatch) {
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendAndClause(where, whereArgs);
        if (uriMatch == CACHE_ID) {
            sqlSelection.appendAndClause("_id = ?", new String[] { uri.getPathSegments().get(1) });
        }
        return sqlSelection;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sort) {
        int uriMatch = uriMatch(uri);
        Cursor ret = null;
        if (uriMatch != -1) {
            SqlSelection sqlSelection = getWhereClause(uri, selection, selectionArgs, uriMatch);
            // A writable database is needed even for a read, because matched rows get their access
            // time updated below.
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            ret = db.query(DB_TABLE, projection, sqlSelection.getSelection(),
                    sqlSelection.getParameters(), null, null, sort);
            if (ret != null) {
                // Lets cursors on this URI be told to refresh when insert, update or delete notify
                // the same URI.
                ret.setNotificationUri(getContext().getContentResolver(), uri);
                // Only when something matched does it rewrite access_time, using the same
                // selection so exactly the returned rows are touched.
                if (ret.getCount() > 0) {
                    ContentValues updValues = new ContentValues();
                    updValues.put(Caches.COLUMN_ACCESS_TIME, System.currentTimeMillis());
                    db.update(DB_TABLE, updValues, sqlSelection.getSelection(),
                            sqlSelection.getParameters());
                }
            }
        }
        else {
            MyLog.logD(CacheConstants.TAG, "querying unknown URI: " + uri);
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return ret;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriMatch = uriMatch(uri);
        int ret = 0;
        if (uriMatch != -1) {
            SqlSelection sqlSelection = getWhereClause(uri, selection, selectionArgs, uriMatch);
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            ContentValues updValues = new ContentValues();
            // Only a URL and a file path that exists on disk are taken from values; any other keys
            // are used only inside the file-path branch.
            String url = values.getAsString(Caches.COLUMN_URL);
            if (url != null) {
                updValues.put(Caches.COLUMN_URL, url);
            }
            String filePath = values.getAsString(Caches.COLUMN_FILE_PATH);
            // A null path or one naming no existing file skips this block, so post identity,
            // expiry and auth level keep their stored values and only URL and access time change.
            if (filePath != null && (new File(filePath)).exists()) {
                updValues.put(Caches.COLUMN_FILE_PATH, filePath);
                updValues.put(Caches.COLUMN_UPDATE_TIME, System.currentTimeMillis());
                updValues.put(Caches.COLUMN_POST_IDENTITY,
                        StringUtil.makeSafe(values.getAsString(Caches.COLUMN_POST_IDENTITY)));
                // Inside this branch a missing expiry or auth level is written as 0 rather than
                // left as stored.
                Long expires = values.getAsLong(Caches.COLUMN_EXPIRES);
                if (expires != null) {
                    updValues.put(Caches.COLUMN_EXPIRES, expires);
                }
                else {
                    updValues.put(Caches.COLUMN_EXPIRES, 0);
                }
                Integer authLevel = values.getAsInteger(Caches.COLUMN_AUTHLEVEL);
                if (authLevel != null) {
                    updValues.put(Caches.COLUMN_AUTHLEVEL, authLevel);
                }
                else {
                    updValues.put(Caches.COLUMN_AUTHLEVEL, 0);
                }
                
                // Reads the matched rows before updating to learn the path being replaced; when
                // several rows match, only the last row's path is considered.
                Cursor cursor = db.query(DB_TABLE, null, sqlSelection.getSelection(),
                        sqlSelection.getParameters(), null, null, null);
                if (cursor != null) {
                    String oldFilePath = null;
                    try {
                        int count = cursor.getCount();
                        if (count > 0) {
                            cursor.moveToPosition(count - 1);
                            oldFilePath = cursor.getString(cursor
                                    .getColumnIndex(Caches.COLUMN_FILE_PATH));
                        }
                    }
                    catch (Exception e) {
                        MyLog.logW(CacheConstants.TAG, e.getMessage(), e);
                    }
                    finally {
                        cursor.close();
                    }
                    // The old file is deleted only when the new path differs, so re-registering
                    // the same file keeps it on disk.
                    if (oldFilePath != null && !filePath.equals(oldFilePath)) {
                        try {
                            // delete the old expired file.
                            File file = new File(oldFilePath);
                            file.delete();
                        }
                        catch (Exception e) {
                            MyLog.logW(CacheConstants.TAG,
                                    "Meet some error when delete expired file.", e);
                        }
                    }
                }
            }
            // Access time is always written, so the update touches every matched row even when
            // values held no usable URL or path.
            updValues.put(Caches.COLUMN_ACCESS_TIME, System.currentTimeMillis());
            ret = db.update(DB_TABLE, updValues, sqlSelection.getSelection(),
                    sqlSelection.getParameters());
            // Observers are notified only when at least one row changed.
            if (ret > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        else {
            MyLog.logD(CacheConstants.TAG, "updating unknown/invalid URI: " + uri);
            throw new IllegalArgumentException("Cannot update URI: " + uri);
        }
        
        return ret;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Rows can be added only through the table URI; a single-row URI is rejected.
        if (uriMatch(uri) != CACHES) {
            MyLog.logW(CacheConstants.TAG, "calling insert on an unknown/invalid URI: " + uri);
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }
        
        ContentValues values = new ContentValues();
        values.put(Caches.COLUMN_URL, initialValues.getAsString(Caches.COLUMN_URL));
        String filePath = initialValues.getAsString(Caches.COLUMN_FILE_PATH);
        // A null path makes new File throw NullPointerException, which is caught and logged; a
        // missing file also leaves the column unset. Because file_path is NOT NULL, such an insert
        // fails and db.insert returns -1.
        try {
            if ((new File(filePath)).exists()) {
                values.put(Caches.COLUMN_FILE_PATH, filePath);
            }
        }
        catch (Exception e) {
            MyLog.logW(CacheConstants.TAG, "Cached File path is null.", e);
        }
        values.put(Caches.COLUMN_POST_IDENTITY, StringUtil.makeSafe(initialValues
                .getAsString(Caches.COLUMN_POST_IDENTITY)));
        // Missing expiry and auth level default to 0, and update and access times start at the
        // same instant.
        Long expires = initialValues.getAsLong(Caches.COLUMN_EXPIRES);
        if (expires == null) {
            values.put(Caches.COLUMN_EXPIRES, 0);
        }
        else {
            values.put(Caches.COLUMN_EXPIRES, expires);
        }
        long now = System.currentTimeMillis();
        values.put(Caches.COLUMN_UPDATE_TIME, now);
        values.put(Caches.COLUMN_ACCESS_TIME, now);
        Integer authLevel = initialValues.getAsInteger(Caches.COLUMN_AUTHLEVEL);
        if (authLevel == null) {
            values.put(Caches.COLUMN_AUTHLEVEL, 0);
        }
        else {
            values.put(Caches.COLUMN_AUTHLEVEL, authLevel);
        }
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        long rowId = db.insert(DB_TABLE, null, values);
        
        // SQLiteDatabase.insert returns -1 on failure; on success the new id is appended to
        // CacheConfig's content URI and that URI is notified and returned.
        if (rowId > 0) {
            Uri cacheUri = ContentUris.withAppendedId(CacheConfig.getContentUri(), rowId);
            getContext().getContentResolver().notifyChange(cacheUri, null);
            return cacheUri;
        }
        
        // Any failed insert, including one missing a required column, surfaces as SQLException.
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriMatch = uriMatch(uri);
        int ret = 0;
        if (uriMatch != -1) {
            SqlSelection sqlSelection = getWhereClause(uri, selection, selectionArgs, uriMatch);
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Matched rows are read first so their files can be removed before the rows that point
            // to them are deleted.
            Cursor cursor = db.query(DB_TABLE, null, sqlSelection.getSelection(),
                    sqlSelection.getParameters(), null, null, null, null);
            if (cursor != null) {
                int colFilePathId = cursor.getColumnIndex(Caches.COLUMN_FILE_PATH);
                String filePath;
                // Each non-null path is deleted in turn; errors are logged and skipped, so a file
                // that cannot be removed does not stop the row deletion below.
                while (cursor.moveToNext()) {
                    filePath = cursor.getString(colFilePathId);
                    if (filePath != null) {
                        try {
                            // delete all the cached files and delete them from the database.
                            File file = new File(filePath);
                            file.delete();
                        }
                        catch (Exception e) {
                            MyLog.logW(CacheConstants.TAG,
                                    "Meet some error when delete expired file.", e);
                        }
                    }
                }
                cursor.close();
            }
            ret = db.delete(DB_TABLE, sqlSelection.getSelection(), sqlSelection.getParameters());
            // Observers are notified even when no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        else {
            MyLog.logD(CacheConstants.TAG, "deleting unknown/invalid URI: " + uri);
            throw new IllegalArgumentException("Cannot delete URI: " + uri);
        }
        return ret;
    }
    
    /**
     * Returns CACHES, CACHE_ID or -1; throws on first use if CacheConfig has no authority, since
     * no URI could then be matched.
     */
    private int uriMatch(Uri uri) {
        if (mUriMatcher == null) {
            synchronized (this) {
                if (mUriMatcher == null) {
                    if (TextUtils.isEmpty(CacheConfig.getAuthority())) {
                        throw new IllegalArgumentException(
                                "The CacheConfig.AUTHORITY is empty.");
                    }
                    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
                    matcher
                            .addURI(CacheConfig.getAuthority(), DB_TABLE, CACHES);
                    // "#" matches a single all-digit segment, so "caches/abc" falls through to -1.
                    matcher.addURI(CacheConfig.getAuthority(), DB_TABLE + "/#",
                            CACHE_ID);
                    mUriMatcher = matcher;
                }
            }
        }
        return mUriMatcher.match(uri);
    }
    
    /**
     * Opens caches.db and builds its single table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            MyLog.logD(CacheConstants.TAG, "populating new database");
            // A fresh database runs the upgrade path from version 0, so creation and upgrade share
            // one table definition.
            onUpgrade(db, 0, DB_VERSION);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MyLog.logW(CacheConstants.TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Any upgrade drops and recreates the table, losing all rows; the files those rows
            // referenced are not deleted here.
            createCachesTable(db);
        }
        
        private void createCachesTable(SQLiteDatabase db) {
            try {
                // The drop makes table creation repeatable when called from onUpgrade on an
                // existing database.
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
                db
                        .execSQL("CREATE TABLE " 
                                + DB_TABLE
                                + "("
                                + Caches._ID
                                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + Caches.COLUMN_URL
                                + " VARCHAR(500) NOT NULL, "
                                + Caches.COLUMN_FILE_PATH
                                + " VARCHAR(500) NOT NULL, " 
                                + Caches.COLUMN_POST_IDENTITY
                                + " VARCHAR(32) NOT NULL, " 
                                + Caches.COLUMN_EXPIRES
                                + " LONG NOT NULL, " 
                                + Caches.COLUMN_UPDATE_TIME
                                + " LONG NOT NULL, " 
                                + Caches.COLUMN_ACCESS_TIME
                                + " LONG NOT NULL, " 
                                + Caches.COLUMN_AUTHLEVEL
                                + " INTEGER NOT NULL DEFAULT 0" + ")");
            }
            catch (SQLException ex) {
                MyLog.logE(CacheConstants.TAG, "couldn't create table in caches database");
                // Rethrown after logging so the failure reaches the caller that opened the
                // database instead of leaving it without a table.
                throw ex;
            }
        }
    }
}
