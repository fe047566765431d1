/*
 * Lazily opens a per-account SQLite file through a private SQLiteOpenHelper and hands subclasses
 * the writable database through sqliteDB(). The three CREATE statements run when the file is first
 * created. Because the helper is built only once per manager instance, the file name it chose
 * stays fixed for that instance. Subclasses must also implement release().
 */
package com.cyvitro.girlsecret.ccp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;

/**
 * Owns the chat database of the account signed in when it is first used (one per account) and
 * its schema: im_message (the messages of every session), im_group_info and im_group_notice.
 * Tables have no id column of their own; queries order and page by rowid.
 */
public abstract class AbstractSQLManager {

    protected static String TAG = "AbstractSQLManager";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file the next time the
     * database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * No column is a key and none is NOT NULL, so inserting the same im_message_id twice stores
     * two rows.
     */
    private static final String CREATE_IM_MESSAGE = "CREATE TABLE IF NOT EXISTS im_message ("
            + "im_message_id TEXT, "
            + "im_session_id TEXT, "
            + "im_message_type INTEGER, "
            + "im_message_content TEXT, "
            + "im_message_sender TEXT, "
            + "im_date_create TEXT, "
            + "im_current_date TEXT, "
            + "im_read_status INTEGER DEFAULT 0, "
            + "im_send_status INTEGER DEFAULT 0, "
            + "im_hide INTEGER DEFAULT 0, "
            + "im_file_url TEXT, "
            + "im_file_path TEXT, "
            + "im_file_ext TEXT, "
            + "im_duration TEXT, "
            + "im_user_data TEXT)";

    /**
     * group_id is UNIQUE NOT NULL, the only constraint in the schema, so a plain insert of a group
     * that is already stored fails.
     */
    private static final String CREATE_IM_GROUP_INFO = "CREATE TABLE IF NOT EXISTS im_group_info ("
            + "group_id TEXT UNIQUE NOT NULL, "
            + "group_name TEXT, "
            + "group_declared TEXT, "
            + "group_permission TEXT, "
            + "group_type TEXT, "
            + "group_owner TEXT, "
            + "group_datecreated TEXT, "
            + "group_member_counts TEXT)";

    private static final String CREATE_IM_GROUP_NOTICE = "CREATE TABLE IF NOT EXISTS im_group_notice ("
            + "notice_id TEXT, "
            + "notice_groupid TEXT, "
            + "notice_who TEXT, "
            + "notice_type INTEGER, "
            + "notice_verifymsg TEXT, "
            + "notice_datecreated TEXT, "
            + "notice_read_status INTEGER DEFAULT 0, "
            + "notice_operation_state INTEGER DEFAULT 0)";

    private DatabaseHelper mDatabaseHelper;

    /**
     * Synchronized so two threads calling this first cannot build two helpers; getWritableDatabase
     * opens the file and runs onCreate when the file is new.
     */
    protected synchronized SQLiteDatabase sqliteDB() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper();
        }
        return mDatabaseHelper.getWritableDatabase();
    }

    protected abstract void release();

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper() {
            // UserManager.getUserId() is read only here, so a user id of 1001 gives the file
            // ccp_im_1001.db.
            super(SecretApplication.getInstance(), "ccp_im_" + UserManager.getUserId() + ".db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_IM_MESSAGE);
            db.execSQL(CREATE_IM_GROUP_INFO);
            db.execSQL(CREATE_IM_GROUP_NOTICE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Re-runs the IF NOT EXISTS statements, so on a version bump the existing tables and
            // rows are kept and only tables that are absent get created.
            onCreate(db);
        }
    }
}
