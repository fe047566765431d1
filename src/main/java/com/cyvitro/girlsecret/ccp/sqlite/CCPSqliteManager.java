/*
 * Stores and reads chat messages and group records in two SQLite tables, im_message and
 * im_group_info, through the database handle that the inherited sqliteDB() returns. One lazily
 * created instance serves every caller until release() drops it. The message readers rebuild
 * IMChatMessageDetail objects column by column. They Base64-decode non-empty content and skip
 * voice or file rows whose local file is missing. Several writes replace a row by deleting it and
 * inserting it again, which gives it a new, higher rowid; the paging queries, the latest-by-type
 * lookups and the conversation list all work from rowid or date order. Unread counts key on read
 * status 0, and the per-session listing queries also require im_hide to match "0".
 */
package com.cyvitro.girlsecret.ccp.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.ccp.group.model.CCPUserData;
import com.cyvitro.girlsecret.ccp.group.model.IMChatMessageDetail;
import com.cyvitro.girlsecret.ccp.group.model.IMConversation;
import com.cyvitro.girlsecret.ccp.group.model.IMGroup;
import com.cyvitro.girlsecret.utils.Base64Utils;
import com.cyvitro.girlsecret.utils.GsonUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

public class CCPSqliteManager extends AbstractSQLManager {

    /**
     * Row limit for queryPageMessages and queryPageMessagesDesc. A page can come back shorter than
     * 20 when voice rows without a local file are skipped, so a short page does not by itself show
     * that the oldest message was reached.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Column names for group notice rows, kept beside the group and message column holders.
     */
    class IMGroupNoticeColumn extends BaseColumn {

        public static final String NOTICE_GROUPID = "notice_groupid";

        public static final String NOTICE_WHO = "notice_who";

        public static final String NOTICE_TYPE = "notice_type";

        public static final String NOTICE_VERIFYMSG = "notice_verifymsg";

        public static final String NOTICE_DATECREATED = "notice_datecreated";

        public static final String NOTICE_READ_STATUS = "notice_read_status";

        public static final String NOTICE_OPERATION_STATE = "notice_operation_state";

        public static final String NOTICE_ID = "notice_id";
    }

    /**
     * Column names of im_group_info. The group insert, update and lookup methods use them, and
     * queryIMConversation joins on group_id to fetch group_name.
     */
    class IMGroupInfoColumn extends BaseColumn {

        public static final String GROUP_ID = "group_id";

        public static final String GROUP_NAME = "group_name";

        public static final String GROUP_DECLARED = "group_declared";

        public static final String GROUP_PERMISSION = "group_permission";

        public static final String GROUP_TYPE = "group_type";

        public static final String GROUP_OWNER = "group_owner";

        public static final String GROUP_DATECREATED = "group_datecreated";

        public static final String GROUP_MEMBER_COUNTS = "group_member_counts";
    }

    /**
     * Column names of im_message. Every message query and update below builds its selection
     * strings and ContentValues from them.
     */
    class IMMessageColumn extends BaseColumn {

        public static final String IM_MESSAGE_ID = "im_message_id";

        public static final String IM_SESSION_ID = "im_session_id";

        public static final String IM_MESSAGE_TYPE = "im_message_type";

        public static final String IM_MESSAGE_CONTENT = "im_message_content";

        public static final String IM_MESSAGE_SENDER = "im_message_sender";

        public static final String IM_DATE_CREATE = "im_date_create";

        public static final String IM_CURRENT_DATE = "im_current_date";

        /**
         * Unread rows hold 0 here; the unread counts, the new-message readers and the read-status
         * updates all select on that value.
         */
        public static final String IM_READ_STATUS = "im_read_status";
        /**
         * 发送状态
         */
        public static final String IM_SEND_STATUS = "im_send_status";
        /**
         * 是否隐藏消息
         */
        public static final String IM_HIDE = "im_hide";

        public static final String IM_FILE_URL = "im_file_url";

        public static final String IM_FILE_PATH = "im_file_path";

        /**
         * 文件后缀
         */
        public static final String IM_FILE_EXT = "im_file_ext";

        public static final String IM_DURATION = "im_duration";

        /**
         * 自定义数据，记录发送者的数据，如头像等
         */
        public static final String IM_USER_DATA = "im_user_data";
    }

    /**
     * Private, so callers go through getInstance and share one object.
     */
    private CCPSqliteManager() {
    }

    /**
     * Shared instance: null until the first getInstance call, and null again after release().
     */
    private static CCPSqliteManager instance;

    public static CCPSqliteManager getInstance() {
        Log4Util.d(TAG, "instance :" + instance);
        // Lazy creation: the first call, or the first after release(), builds a new manager, and
        // later calls return that same object.
        if (instance == null) {
            instance = new CCPSqliteManager();
        }
        return instance;
    }

    // -------------------------------------------------------------------------------------------//
    // CCP IM sqlite
    // -------------------------------------------------------------------------------------------//
    // ---------------------------------------------------------//
    // Order:save/modify/delete
    // ---------------------------------------------------------/

    /**
     * 插入单个群组信息，groupId 必填，其它字段可以缺省
     */
    public void insertIMGroupInfo(IMGroup imGroup) throws SQLException {
        // A null group or an empty groupId is rejected before any values are built, because
        // group_id is the key that the update and lookup methods match on.
        if (imGroup == null || TextUtils.isEmpty(imGroup.groupId)) {
            throw new SQLException("[insertIMGroupInfo] The inserted data is empty imGroup : " + imGroup);
        }
        ContentValues cv = null;
        try {
            cv = new ContentValues();
            cv.put(IMGroupInfoColumn.GROUP_ID, imGroup.groupId);
            cv.put(IMGroupInfoColumn.GROUP_NAME, imGroup.name);
            cv.put(IMGroupInfoColumn.GROUP_PERMISSION, imGroup.permission);
            cv.put(IMGroupInfoColumn.GROUP_TYPE, imGroup.type);
            cv.put(IMGroupInfoColumn.GROUP_OWNER, imGroup.owner);
            cv.put(IMGroupInfoColumn.GROUP_DATECREATED, imGroup.declared);
            cv.put(IMGroupInfoColumn.GROUP_DECLARED, imGroup.declared);
            cv.put(IMGroupInfoColumn.GROUP_MEMBER_COUNTS, imGroup.count);
            // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so
            // only exceptions thrown on the way reach the catch below.
            sqliteDB().insert("im_group_info", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure is rethrown as java.sql.SQLException carrying only the message, the
            // checked type this class declares to its callers.
            throw new SQLException(e.getMessage());
        } finally {
            if (cv != null) {
                // Cleared in finally, so the values map is emptied whether the insert succeeded or
                // threw.
                cv.clear();
            }
        }
    }

    /**
     * Stores a batch of groups through insertIMGroupInfo, one row per list entry.
     */
    public void insertIMGroupInfos(ArrayList<IMGroup> imGroups) throws SQLException {
        if (imGroups == null) {
            throw new SQLException("The inserted data is empty.");
        }
        try {
            // One transaction wraps the whole loop, so the rows are committed together at
            // setTransactionSuccessful instead of one by one.
            sqliteDB().beginTransaction();
            for (IMGroup imGroup : imGroups) {
                // A bad entry (null, or with an empty groupId) throws inside insertIMGroupInfo and
                // is only logged here, so the rest of the batch still commits. For example, in a
                // list of three groups where the second has no id, the first and third are stored.
                try {
                    insertIMGroupInfo(imGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            // endTransaction in finally closes the transaction on both paths. When an exception
            // skipped setTransactionSuccessful, every insert of the batch is rolled back.
            sqliteDB().endTransaction();
        }
    }

    /**
     * Returns the stored group_id when a row matches. It returns null for an empty id, for no
     * match and for a query error; this body itself never throws the declared SQLException.
     */
    public String isExistsGroupId(String groupId) throws SQLException {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            String selection = IMGroupInfoColumn.GROUP_ID + " =?";
            // Only group_id is projected, because the method just reports whether the id is
            // present.
            cursor = sqliteDB()
                    .query("im_group_info", new String[]{IMGroupInfoColumn.GROUP_ID}, selection,
                            new String[]{groupId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(IMGroupInfoColumn.GROUP_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }

    /**
     * 修改单个群组信息，groupId 必填，其它字段可以缺省
     */
    public void updateGroupInfo(IMGroup imGroup) throws SQLException {
        // Same precondition as insertIMGroupInfo: the group and its groupId must be present.
        if (imGroup == null || TextUtils.isEmpty(imGroup.groupId)) {
            throw new SQLException("[updateGroupInfo] The update data is empty imGroup : " + imGroup);
        }

        ContentValues cv = null;
        try {
            String selection = IMGroupInfoColumn.GROUP_ID + " =?";
            cv = new ContentValues();
            // group_id is written with the same value the selection matches, so the key of the row
            // does not change.
            cv.put(IMGroupInfoColumn.GROUP_ID, imGroup.groupId);
            cv.put(IMGroupInfoColumn.GROUP_NAME, imGroup.name);
            cv.put(IMGroupInfoColumn.GROUP_PERMISSION, imGroup.permission);
            cv.put(IMGroupInfoColumn.GROUP_TYPE, imGroup.type);
            cv.put(IMGroupInfoColumn.GROUP_OWNER, imGroup.owner);
            cv.put(IMGroupInfoColumn.GROUP_DATECREATED, imGroup.declared);
            cv.put(IMGroupInfoColumn.GROUP_DECLARED, imGroup.declared);
            cv.put(IMGroupInfoColumn.GROUP_MEMBER_COUNTS, imGroup.count);
            // Only rows whose group_id matches are changed. A group that is not yet stored stays
            // absent rather than being inserted; isExistsGroupId tells the two cases apart.
            sqliteDB().update("im_group_info", cv, selection, new String[]{imGroup.groupId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    /**
     * Same batching as insertIMGroupInfos: one transaction, with per-group failures logged and
     * skipped.
     */
    public void updateGroupInfos(ArrayList<IMGroup> imGroups) throws SQLException {
        if (imGroups == null) {
            throw new SQLException("[AbstractSQLManager]The inserted data is empty.");
        }
        try {
            sqliteDB().beginTransaction();
            for (IMGroup imGroup : imGroups) {
                try {
                    updateGroupInfo(imGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            sqliteDB().endTransaction();
        }
    }

    // ---------------------------------------------------------//
    // Order:select
    // ---------------------------------------------------------/

    /**
     * 得到群组聊天的群组名称，查不到时返回传入的 groupId
     */
    public String queryGroupName(String groupId) {
        // The ID comes back if no group row matches or the query throws; a found row replaces it
        // with whatever group_name holds, null included.
        Cursor sqlCursor = null;
        String imGroupName = groupId;
        try {
            String selection = IMGroupInfoColumn.GROUP_ID + " = ?";
            // String.valueOf turns a null groupId into the text "null", so the query still runs;
            // with no match, the method returns the null it was given.
            sqlCursor = sqliteDB().query("im_group_info", new String[]{IMGroupInfoColumn.GROUP_NAME},
                    selection, new String[]{String.valueOf(groupId)}, null, null, null);
            if (sqlCursor != null && sqlCursor.getCount() > 0 && sqlCursor.moveToFirst()) {
                int mColIndex = sqlCursor.getColumnIndex(IMGroupInfoColumn.GROUP_NAME);
                imGroupName = sqlCursor.getString(mColIndex);
            }
        } catch (Exception e) {
            // Errors are logged rather than thrown, and the fallback id is returned.
            Log4Util.d(TAG, "[AbstractSQLManager] queryGroupName: " + e.toString());
        } finally {
            if (sqlCursor != null) {
                sqlCursor.close();
                sqlCursor = null;
            }
        }
        return imGroupName;
    }

    /**
     * Counts every message row of a session, hidden rows included.
     */
    public int queryMessageCountBySessionId(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            // -1 marks an empty id. That keeps it distinct from 0, which comes back both for a
            // session with no rows and when the query throws.
            return -1;
        }
        Cursor cursor = null;
        int num = 0;
        try {
            cursor = sqliteDB()
                    .query("im_message", new String[]{"count(*)"}, IMMessageColumn.IM_SESSION_ID + "=?",
                            new String[]{sessionId}, null, null, null);
            // count(*) without GROUP BY yields exactly one row, read from column 0.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                num = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * 获取所有消息
     */
    public ArrayList<IMChatMessageDetail> queryIMMessages() {
        Cursor cursor = null;
        IMChatMessageDetail messageDetail = null;
        ArrayList<IMChatMessageDetail> contact = null;

        try {
            // Reads every row of all sessions, hidden rows included, ordered by session id and
            // then rowid, so each session's messages come out next to each other, oldest rowid
            // first.
            cursor = sqliteDB()
                    .query("im_message", null, null, null, null, null,
                            IMMessageColumn.IM_SESSION_ID + ",rowid");
            // An empty table leaves contact null, so callers get null rather than an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                contact = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    String messageId = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
                    String sessionId = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_SESSION_ID));
                    int messageType = cursor
                            .getInt(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
                    String imGroupSender = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_SENDER));
                    int imReadStatus = cursor
                            .getInt(cursor.getColumnIndex(IMMessageColumn.IM_READ_STATUS));
                    int imState = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_SEND_STATUS));
                    String dateCreatedStr = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_DATE_CREATE));
                    String curDate = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
                    String userData = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));

                    String messageContent = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
                    String fileUrl = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_URL));
                    String filePath = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_PATH));
                    String fileExt = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_EXT));

                    // Voice rows whose file is gone are dropped. new File(null) throws
                    // NullPointerException; the outer catch handles it, and the rows gathered so
                    // far are returned.
                    if (IMChatMessageDetail.isVoiceMsg(messageType)) {// 普通语音消息检查文件是否存在
                        File file = new File(filePath);
                        if (!file.exists()) {// 文件不存在，即不显示
                            continue;
                        }
                    }

                    if (!TextUtils.isEmpty(messageContent)) {
                        // Content is stored encoded. Each non-empty value goes through
                        // Base64Utils.decode and is turned back into a String with the default
                        // charset, while empty or null content passes through unchanged.
                        messageContent = new String(Base64Utils.decode(messageContent));
                    }

                    // mRowId is not set on details built here, unlike the per-session readers
                    // below.
                    messageDetail = new IMChatMessageDetail(messageId, sessionId,
                            messageType, imGroupSender, imReadStatus, imState, dateCreatedStr, curDate, userData,
                            messageContent, fileUrl, filePath, fileExt);
                    contact.add(messageDetail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return contact;
    }

    /**
     * 获取联系人的所有聊天信息
     */
    public ArrayList<IMChatMessageDetail> queryIMMessagesBySessionId(String sessionId) {
        // An empty session id throws an unchecked exception here instead of returning null.
        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , sessionId is " + sessionId);
        }
        Cursor cursor = null;
        IMChatMessageDetail imChatMessage = null;
        ArrayList<IMChatMessageDetail> imChatMessages = null;
        try {
            // Only rows of this session whose im_hide matches "0" are listed, in rowid order,
            // oldest first.
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_HIDE + "=?";
            // rowid is selected explicitly next to *, so it can be read by name below and stored
            // on each detail.
            cursor = sqliteDB().query("im_message", new String[]{"*,rowid"}, selection,
                    new String[]{sessionId, "0"}, null, null, "rowid");

            if (cursor != null && cursor.getCount() > 0) {
                imChatMessages = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    String messageId = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
                    int messageType = cursor
                            .getInt(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
                    String imGroupSender = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_SENDER));
                    int imReadStatus = cursor
                            .getInt(cursor.getColumnIndex(IMMessageColumn.IM_READ_STATUS));
                    int imState = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_SEND_STATUS));
                    String dateCreatedStr = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_DATE_CREATE));
                    String curDate = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
                    String userData = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));

                    String messageContent = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
                    String fileUrl = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_URL));
                    String filePath = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_PATH));
                    String fileExt = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_EXT));

                    if (IMChatMessageDetail.isVoiceMsg(messageType)) {// 普通语音消息检查文件是否存在
                        File file = new File(filePath);
                        if (!file.exists()) {// 文件不存在，即不显示
                            continue;
                        }
                    }

                    if (!TextUtils.isEmpty(messageContent)) {
                        messageContent = new String(Base64Utils.decode(messageContent));
                    }

                    imChatMessage = new IMChatMessageDetail(messageId, sessionId,
                            messageType, imGroupSender, imReadStatus, imState, dateCreatedStr, curDate, userData,
                            messageContent, fileUrl, filePath, fileExt);
                    // mRowId holds the row's rowid, the same value the paging queries take as
                    // begindId.
                    imChatMessage.mRowId = cursor.getString(cursor.getColumnIndex("rowid"));
                    imChatMessages.add(imChatMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return imChatMessages;
    }

    /**
     * 根据查询条件获取会话信息,分页使用
     */
    public ArrayList<IMChatMessageDetail> queryPageMessages(String sessionId, String begindId) {
        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , sessionId is " + sessionId);
        }
        if (TextUtils.isEmpty(begindId)) {
            // An empty begindId becomes Long.MAX_VALUE, so "rowid<?" admits every row and the
            // first page is the newest one.
            begindId = String.valueOf(Long.MAX_VALUE);
        }
        Cursor cursor = null;
        IMChatMessageDetail imChatMessage = null;
        ArrayList<IMChatMessageDetail> imChatMessages = null;
        try {
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_HIDE + "=? and rowid<?";
            // Newest first with a LIMIT of PAGE_SIZE picks the 20 rows just below begindId. With
            // rows 1 to 50 and no begindId, that is 50 down to 31; a begindId of "31" then gives
            // 30 down to 11.
            cursor = sqliteDB().query("im_message", new String[]{"*,rowid"}, selection,
                    new String[]{sessionId, "0", begindId}, null, null, "rowid desc",
                    String.valueOf(PAGE_SIZE));

            // getCount() > 0 ensures that moveToLast lands on a row before the do-while body reads
            // it.
            if (cursor != null && cursor.getCount() > 0) {
                imChatMessages = new ArrayList<IMChatMessageDetail>();
                // Walking from the last cursor row back to the first reverses the descending
                // fetch, so the list comes out oldest first: 31, 32, up to 50 in the example.
                cursor.moveToLast();
                do {
                    String messageId = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
                    int messageType = cursor
                            .getInt(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
                    String imGroupSender = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_SENDER));
                    int imReadStatus = cursor
                            .getInt(cursor.getColumnIndex(IMMessageColumn.IM_READ_STATUS));
                    int imState = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_SEND_STATUS));
                    String dateCreatedStr = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_DATE_CREATE));
                    String curDate = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
                    String userData = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));

                    String messageContent = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
                    String fileUrl = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_URL));
                    String filePath = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_PATH));
                    String fileExt = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_EXT));

                    if (IMChatMessageDetail.isVoiceMsg(messageType)) {// 普通语音消息检查文件是否存在
                        File file = new File(filePath);
                        if (!file.exists()) {// 文件不存在，即不显示
                            // In a do-while, continue jumps to the moveToPrevious condition, so a
                            // skipped voice row still steps the cursor back instead of rereading
                            // the same row.
                            continue;
                        }
                    }

                    if (!TextUtils.isEmpty(messageContent)) {
                        messageContent = new String(Base64Utils.decode(messageContent));
                    }

                    imChatMessage = new IMChatMessageDetail(messageId, sessionId,
                            messageType, imGroupSender, imReadStatus, imState, dateCreatedStr, curDate, userData,
                            messageContent, fileUrl, filePath, fileExt);
                    // The first element of the returned list carries the smallest rowid of the
                    // page, which is the begindId that fetches the next older page.
                    imChatMessage.mRowId = cursor.getString(cursor.getColumnIndex("rowid"));
                    imChatMessages.add(imChatMessage);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return imChatMessages;
    }

    /**
     * 根据查询条件获取会话信息,分页使用
     */
    public ArrayList<IMChatMessageDetail> queryPageMessagesDesc(String sessionId, String begindId) {
        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , sessionId is " + sessionId);
        }
        if (TextUtils.isEmpty(begindId)) {
            begindId = String.valueOf(Long.MAX_VALUE);
        }
        Cursor cursor = null;
        IMChatMessageDetail imChatMessage = null;
        ArrayList<IMChatMessageDetail> imChatMessages = null;
        try {
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_HIDE + "=? and rowid<?";
            // The query is the same as in queryPageMessages: up to PAGE_SIZE visible rows below
            // begindId, newest first.
            cursor = sqliteDB().query("im_message", new String[]{"*,rowid"}, selection,
                    new String[]{sessionId, "0", begindId}, null, null, "rowid desc",
                    String.valueOf(PAGE_SIZE));

            if (cursor != null && cursor.getCount() > 0) {
                imChatMessages = new ArrayList<IMChatMessageDetail>();
                // The cursor is read forward here, so the list stays newest first (50 down to 31
                // in the earlier example), and its last element carries the smallest rowid for the
                // next begindId.
                while (cursor.moveToNext()) {
                    String messageId = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
                    int messageType = cursor
                            .getInt(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
                    String imGroupSender = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_SENDER));
                    int imReadStatus = cursor
                            .getInt(cursor.getColumnIndex(IMMessageColumn.IM_READ_STATUS));
                    int imState = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_SEND_STATUS));
                    String dateCreatedStr = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_DATE_CREATE));
                    String curDate = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
                    String userData = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));

                    String messageContent = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
                    String fileUrl = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_URL));
                    String filePath = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_PATH));
                    String fileExt = cursor
                            .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_EXT));

                    if (IMChatMessageDetail.isVoiceMsg(messageType)) {// 普通语音消息检查文件是否存在
                        File file = new File(filePath);
                        if (!file.exists()) {// 文件不存在，即不显示
                            continue;
                        }
                    }

                    if (!TextUtils.isEmpty(messageContent)) {
                        messageContent = new String(Base64Utils.decode(messageContent));
                    }

                    imChatMessage = new IMChatMessageDetail(messageId, sessionId,
                            messageType, imGroupSender, imReadStatus, imState, dateCreatedStr, curDate, userData,
                            messageContent, fileUrl, filePath, fileExt);
                    imChatMessage.mRowId = cursor.getString(cursor.getColumnIndex("rowid"));
                    imChatMessages.add(imChatMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return imChatMessages;
    }

    /**
     * Looks up one message by session and message id. It returns null for an empty argument, for
     * no row, for a query error, or for a file message whose local file is missing.
     */
    public IMChatMessageDetail queryMessageById(String sessionId, String messageId) {
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(messageId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_MESSAGE_ID + "=?";
            cursor = sqliteDB().query("im_message", null, selection, new String[]{sessionId, messageId},
                    null, null, null);
            // Only the first matching row is used.
            if (cursor != null && cursor.moveToNext()) {
                return getMessageWithCursor(sessionId, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Builds a detail from the cursor's current row; the caller must position the cursor on a row
     * and closes it afterwards. Unlike the list readers, this helper checks isFileMsg rather than
     * isVoiceMsg, returns null for a missing file and leaves mRowId unset.
     */
    private IMChatMessageDetail getMessageWithCursor(String sessionId, Cursor cursor) {
        String messageId = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
        int messageType = cursor
                .getInt(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
        String imGroupSender = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_SENDER));
        int imReadStatus = cursor
                .getInt(cursor.getColumnIndex(IMMessageColumn.IM_READ_STATUS));
        int imState = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_SEND_STATUS));
        String dateCreatedStr = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_DATE_CREATE));
        String curDate = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
        String userData = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));

        String messageContent = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
        String fileUrl = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_URL));
        String filePath = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_PATH));
        String fileExt = cursor
                .getString(cursor.getColumnIndex(IMMessageColumn.IM_FILE_EXT));

        {
            if (IMChatMessageDetail.isFileMsg(messageType)) {// 如果是文件消息检查文件是否存在，不存在即不显示
                File file = new File(filePath);
                if (!file.exists()) {
                    return null;
                }
            }

            // 解码消息内容
            if (!TextUtils.isEmpty(messageContent)) {
                // Decoded here, so every caller of this helper gets plain text.
                // replaceLastedOthersMsg therefore encodes again when it stores such a detail.
                messageContent = new String(Base64Utils.decode(messageContent));
            }

            IMChatMessageDetail message = new IMChatMessageDetail(messageId, sessionId,
                    messageType, imGroupSender, imReadStatus, imState, dateCreatedStr, curDate, userData,
                    messageContent, fileUrl, filePath, fileExt);
            return message;
        }
    }

    /**
     * 获取指定类型的最后一条消息详情
     */
    public IMChatMessageDetail queryLastedMessagesByType(String sessionId, int type) {
        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , sessionId is " + sessionId);
        }
        IMChatMessageDetail detail = null;
        Cursor cursor = null;
        try {
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_MESSAGE_TYPE + "=?";

            // rowid desc with LIMIT 1 returns the most recently inserted row of that type, hidden
            // rows included. Because insertIMMessage deletes and reinserts a duplicate id, a
            // re-stored message counts as the newest.
            cursor = sqliteDB().query("im_message", null, selection,
                    new String[]{sessionId, String.valueOf(type)},
                    null, null, "rowid desc", "1");
            if (cursor != null && cursor.moveToNext()) {
                detail = getMessageWithCursor(sessionId, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // null when the session has no such row, when the row's file is missing, or after an
        // error.
        return detail;
    }

    public void replaceLastedOthersMsg(String sessionId, IMChatMessageDetail detail, int readStatus) {
        // Nothing happens without a session id, a detail, or parsed user data on that detail.
        if (TextUtils.isEmpty(sessionId) || detail == null || detail.mUserData == null) {
            return;
        }
        try {
            // The delete and the insert share one transaction, so a failed insert rolls back the
            // delete and the old type-1002 row is kept.
            sqliteDB().beginTransaction();
            // Fetches the newest type-1002 message of the session, which is the row being
            // replaced.
            IMChatMessageDetail lastMsg = queryLastedMessagesByType(sessionId, 1002);

            // When no such row exists, lastMsg is null. The NullPointerException is caught below,
            // the transaction is never marked successful, and nothing is written.
            deleteIMMessageByMessageId(lastMsg.getMessageId());//删除上一次的对手打招呼信息

            detail.setReadStatus(readStatus);
            // encodeContent is true because details from queryLastedMessagesByType carry decoded
            // text. Storing that text unencoded would leave plain text for the readers to
            // Base64-decode.
            insertIMMessage(detail, true);//然后把条消息入库，并进行base64编码
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction in finally commits only if setTransactionSuccessful was reached.
            sqliteDB().endTransaction();
        }
    }

    public void updateLastedOthersSelecting(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        // This reads the same row that replaceLastedOthersMsg then looks up and deletes, so the
        // newest type-1002 message is swapped for an updated copy of itself.
        IMChatMessageDetail detail = queryLastedMessagesByType(sessionId, 1002);
        // A missing row, or one without parsed user data, leaves the table unchanged.
        if (detail != null && detail.mUserData != null) {
            // With hide set to false, insertIMMessage does not write im_hide for the new row.
            detail.mUserData.hide = false;
            // Send state and read status of the stored copy are both set to 3; the read status
            // travels through replaceLastedOthersMsg's third argument.
            detail.setImState(3);
            replaceLastedOthersMsg(sessionId, detail, 3);
        }
    }

    public void updateMyselfBetContent(String sessionId, IMChatMessageDetail tempDetail) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        Cursor cursor = null;
        boolean inTransaction = false;
        // Targets the newest type-1001 row of the session.
        String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_MESSAGE_TYPE + "=?";

        try {
            cursor = sqliteDB().query("im_message", null, selection,
                    new String[]{sessionId, String.valueOf(1001)},
                    null, null, "rowid desc", "1");
            // The LIMIT 1 query yields at most one row, so getCount() == 1 confirms the match.
            if (cursor != null && cursor.moveToNext() && cursor.getCount() == 1) {
                String messageId = cursor
                        .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
                int messageType = cursor
                        .getInt(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
                String imGroupSender = cursor
                        .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_SENDER));
                int imReadStatus = cursor
                        .getInt(cursor.getColumnIndex(IMMessageColumn.IM_READ_STATUS));
                int imState = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_SEND_STATUS));
                String dateCreatedStr = cursor
                        .getString(cursor.getColumnIndex(IMMessageColumn.IM_DATE_CREATE));
                String curDate = cursor
                        .getString(cursor.getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
                String userData = cursor
                        .getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));
                // The content is taken as stored, still encoded. It goes back through the
                // one-argument insertIMMessage, which does not encode, so it keeps its stored
                // form.
                String messageContent = cursor
                        .getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
                // File url, path and extension are passed as null, so the replacement row carries
                // none of them.
                IMChatMessageDetail detail = new IMChatMessageDetail(messageId, sessionId,
                        messageType,
                        imGroupSender, imReadStatus, imState, dateCreatedStr, curDate, userData, messageContent,
                        null,
                        null, null);
                if (detail.mUserData != null) {
                    // Only the bet value comes from tempDetail's user data. A tempDetail without
                    // mUserData throws here, and the catch logs it before any transaction has
                    // started.
                    detail.mUserData.bet = tempDetail.mUserData.bet;
                    // The new row takes tempDetail's message id and both dates, so after the swap
                    // the row is found under the new id.
                    detail.setMessageId(tempDetail.getMessageId());
                    detail.setCurDate(tempDetail.getCurDate());
                    detail.setDateCreated(tempDetail.getDateCreated());
                    // The changed user data is serialized back to JSON with GsonUtil and set on
                    // the detail before it is stored.
                    detail.setUserData(GsonUtil.toJson(detail.mUserData));
                    sqliteDB().beginTransaction();
                    // The flag tells the finally block whether endTransaction is owed.
                    // SQLiteDatabase.endTransaction throws when no transaction is open.
                    inTransaction = true;
                    //删除BET_MYSELF记录
                    sqliteDB().delete("im_message", IMMessageColumn.IM_MESSAGE_ID + "=?",
                            new String[]{messageId});

                    //再把数据插入到数据库中
                    insertIMMessage(detail);
                    // Reached only if both the delete by the old id and the insert succeeded;
                    // otherwise the rollback restores the old row.
                    sqliteDB().setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inTransaction) {
                sqliteDB().endTransaction();
            }
            // The cursor is closed after the transaction has ended.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void disableTheLastBet(String sessionId) {
        // Selects the newest visible type-1001 row of the session.
        String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_MESSAGE_TYPE + "=? and "
                + IMMessageColumn.IM_HIDE + "=?";
        Cursor cursor = null;
        try {
            cursor = sqliteDB().query("im_message", new String[]{IMMessageColumn.IM_MESSAGE_ID,
                            IMMessageColumn.IM_USER_DATA}, selection,
                    new String[]{sessionId, String.valueOf(1001), "0"}, null, null,
                    "rowid desc", "1");
            if (cursor != null && cursor.moveToNext()) {
                // Columns are read by position in projection order: message id first, user data
                // second.
                String id = cursor.getString(0);
                String userData = cursor.getString(1);
                // Rows without an id or without user data are left as they are.
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(userData)) {
                    CCPUserData data = GsonUtil.fromJson(userData, CCPUserData.class);
                    if (data != null) {
                        // Only the select flag is cleared; the rest of the parsed user data is
                        // written back as parsed.
                        data.select = false;
                        userData = GsonUtil.toJson(data);

                        ContentValues cv = new ContentValues();
                        cv.put(IMMessageColumn.IM_USER_DATA, userData);
                        // The update matches by message id; insertIMMessage deletes any row with
                        // the same id before inserting.
                        sqliteDB().update("im_message", cv, IMMessageColumn.IM_MESSAGE_ID + "=?",
                                new String[]{id});
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int queryNewMessagesCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            // Counts unread (status 0), visible rows across all sessions.
            String selection = IMMessageColumn.IM_READ_STATUS + "=? and " + IMMessageColumn.IM_HIDE + "=?";
            // count(im_message_id) skips rows whose message id is NULL, so the result can differ
            // from queryTotalUnreadNum, which uses count(*).
            cursor = sqliteDB().query("im_message", new String[]{"count(" + IMMessageColumn.IM_MESSAGE_ID + ")"},
                    selection, new String[]{String.valueOf(0), "0"}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 获取新消息
     */
    public ArrayList<IMChatMessageDetail> queryNewIMMessagesBySessionId(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , messageId is " + sessionId);
        }
        Cursor cursor = null;
        ArrayList<IMChatMessageDetail> contact = null;
        try {
            // Unread, visible rows of one session in rowid order. Unlike the other list readers,
            // this one applies no file check, so voice rows whose file is missing are kept.
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_READ_STATUS + "=? and "
                    + IMMessageColumn.IM_HIDE + "=?";
            cursor = sqliteDB()
                    .query("im_message", null, selection,
                            new String[]{sessionId, String.valueOf(0), "0"}, null,
                            null, "rowid");

            // No matching rows leave the result null rather than an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                contact = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    String messageId = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
                    String imSessionId = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_SESSION_ID));
                    int messageType = cursor.getInt(cursor
                            .getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
                    String imGroupSender = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_MESSAGE_SENDER));
                    int imReadStatus = cursor.getInt(cursor
                            .getColumnIndex(IMMessageColumn.IM_READ_STATUS));
                    int imState = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_SEND_STATUS));
                    String dateCreatedStr = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_DATE_CREATE));
                    String curDate = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
                    String userData = cursor.getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));

                    String messageContent = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
                    String fileUrl = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_FILE_URL));
                    String filePath = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_FILE_PATH));
                    String fileExt = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_FILE_EXT));
                    if (!TextUtils.isEmpty(messageContent)) {
                        messageContent = new String(Base64Utils.decode(messageContent));
                    }

                    IMChatMessageDetail message = new IMChatMessageDetail(messageId, imSessionId,
                            messageType, imGroupSender, imReadStatus, imState, dateCreatedStr, curDate, userData,
                            messageContent, fileUrl, filePath, fileExt);
                    contact.add(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return contact;
    }

    public ArrayList<IMChatMessageDetail> queryNotDownloadIMVoiceMessages() {
        // Unread, visible rows of type 2 or 4, taken from every session.
        String selection = IMMessageColumn.IM_READ_STATUS + "=? and " + IMMessageColumn.IM_HIDE + "=? and " + IMMessageColumn.IM_MESSAGE_TYPE + " IN (?,?)";
        Cursor cursor = null;
        IMChatMessageDetail message = null;
        ArrayList<IMChatMessageDetail> contact = null;
        try {
            cursor = sqliteDB()
                    .query("im_message", null, selection,
                            new String[]{String.valueOf(0), "0",
                                    String.valueOf(2),
                                    String.valueOf(4)}, null,
                            null, "rowid");

            if (cursor != null && cursor.getCount() > 0) {
                contact = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    String messageId = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
                    String imSessionId = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_SESSION_ID));
                    int messageType = cursor.getInt(cursor
                            .getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
                    String imGroupSender = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_MESSAGE_SENDER));
                    int imReadStatus = cursor.getInt(cursor
                            .getColumnIndex(IMMessageColumn.IM_READ_STATUS));
                    int imState = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_SEND_STATUS));
                    String dateCreatedStr = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_DATE_CREATE));
                    String curDate = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
                    String userData = cursor.getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));
                    String messageContent = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
                    String fileUrl = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_FILE_URL));
                    String filePath = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_FILE_PATH));
                    String fileExt = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_FILE_EXT));

                    // A row is returned only while its local file is absent. A null path throws
                    // NullPointerException, which the catch below handles, ending the scan with
                    // what was gathered.
                    File file = new File(filePath);
                    if (file.exists()) {// 本地已经保存，不重新下载
                        continue;
                    }

                    // Content is passed on as stored, without the Base64 decode the other readers
                    // apply.
                    message = new IMChatMessageDetail(messageId, imSessionId,
                            messageType, imGroupSender, imReadStatus, imState, dateCreatedStr, curDate, userData,
                            messageContent, fileUrl, filePath, fileExt);
                    contact.add(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return contact;
    }

    // ---------------------------------------------------------//
    // Order:save/modify/delete
    // ---------------------------------------------------------/

    /**
     * 存储新消息，内容不进行base64编码
     */
    public void insertIMMessage(IMChatMessageDetail imChatMessageDetail) throws SQLException {
        // Stores content unchanged, so text given here must already be in the Base64 form that the
        // readers decode.
        insertIMMessage(imChatMessageDetail, false);
    }

    /**
     * 存储新消息
     */
    public void insertIMMessage(IMChatMessageDetail imChatMessageDetail, boolean encodeContent) throws SQLException {
        if (imChatMessageDetail == null) {
            throw new SQLException("[AbstractSQLManager] The inserted data is empty : " + imChatMessageDetail);
        }
        // An existing row with the same id is deleted first, so inserting acts as a replace. The
        // new row gets a fresh rowid and moves to the newest position for paging and for the
        // latest-by-type lookups.
        if (!TextUtils.isEmpty(isExistsIMmessageId(imChatMessageDetail.getMessageId()))) {
            // chat message exist.
            deleteIMMessageByMessageId(imChatMessageDetail.getMessageId());
        }
        ContentValues cv = null;
        try {
            cv = new ContentValues();
            cv.put(IMMessageColumn.IM_MESSAGE_ID, imChatMessageDetail.getMessageId());
            cv.put(IMMessageColumn.IM_SESSION_ID, imChatMessageDetail.getSessionId());
            cv.put(IMMessageColumn.IM_MESSAGE_TYPE, imChatMessageDetail.getMessageType());
            cv.put(IMMessageColumn.IM_MESSAGE_SENDER, imChatMessageDetail.getGroupSender());
            cv.put(IMMessageColumn.IM_READ_STATUS, imChatMessageDetail.getReadStatus());
            cv.put(IMMessageColumn.IM_SEND_STATUS, imChatMessageDetail.getImState());
            cv.put(IMMessageColumn.IM_DATE_CREATE, imChatMessageDetail.getDateCreated());
            cv.put(IMMessageColumn.IM_CURRENT_DATE, imChatMessageDetail.getCurDate());
            cv.put(IMMessageColumn.IM_USER_DATA, imChatMessageDetail.getUserData());

            String messageContent = imChatMessageDetail.getMessageContent();
            // The text is Base64-encoded only when encodeContent is set, from String.getBytes() in
            // the default charset. Empty or null text is stored as given.
            if (encodeContent && !TextUtils.isEmpty(messageContent)) {
                messageContent = Base64Utils.encodeToString(messageContent.getBytes());
            }

            cv.put(IMMessageColumn.IM_MESSAGE_CONTENT, messageContent);

            cv.put(IMMessageColumn.IM_FILE_URL, imChatMessageDetail.getFileUrl());
            cv.put(IMMessageColumn.IM_FILE_PATH, imChatMessageDetail.getFilePath());
            cv.put(IMMessageColumn.IM_FILE_EXT, imChatMessageDetail.getFileExt());// 文件后缀名
            cv.put(IMMessageColumn.IM_DURATION, imChatMessageDetail.getDuration());
            // im_hide is written only for hidden messages. Otherwise the insert leaves the column
            // unset, and it takes the table's default.
            if (imChatMessageDetail.mUserData != null && imChatMessageDetail.mUserData.hide) {
                cv.put(IMMessageColumn.IM_HIDE, true);
            }
            // A returned -1 from insert is not turned into an exception; only thrown errors become
            // SQLException below.
            sqliteDB().insert("im_message", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    /**
     * 根据消息ID判断聊天记录是否存在
     */
    public String isExistsIMmessageId(String mIMmessageId) throws SQLException {
        // Returns the matching id or null. An empty id, no match and a query error all give null,
        // which insertIMMessage reads as "no duplicate".
        if (TextUtils.isEmpty(mIMmessageId)) {
            return null;
        }

        Cursor cursor = null;
        try {
            String selection = IMMessageColumn.IM_MESSAGE_ID + "=?";
            cursor = sqliteDB().query("im_message", new String[]{IMMessageColumn.IM_MESSAGE_ID},
                    selection, new String[]{mIMmessageId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 清空所有聊天记录
     */
    public void deleteAllIMMessage() throws SQLException {
        try {
            // Deletes every row of im_message, hidden rows included; im_group_info is not touched.
            sqliteDB().delete("im_message", null, null);
        } catch (Exception e) {
            // Any error comes back as SQLException with only the message; nothing is logged here.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Gets a list of the file paths of all non-text messages in the session
     */
    public ArrayList<String> queryIMMessageFileLocalPathBySession(String sessionId) throws SQLException {
        if (TextUtils.isEmpty(sessionId)) {
            throw new SQLException("Sql execute error , that sessionId is " + sessionId);
        }
        Cursor cursor = null;
        ArrayList<String> imMessageFilePath = null;
        try {
            // Every row of the session whose type is not 1. Rows are not filtered on having a
            // path, so null entries can appear in the list.
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_MESSAGE_TYPE + " <> 1";
            cursor = sqliteDB().query("im_message", new String[]{IMMessageColumn.IM_FILE_PATH}, selection,
                    new String[]{sessionId}, null, null, null);
            // The list is created before the cursor is checked, so a session without such rows
            // gives an empty list, not null.
            imMessageFilePath = new ArrayList<String>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_FILE_PATH));
                    imMessageFilePath.add(filePath);
                }
            }

        } catch (Exception e) {
            // Errors are logged, and the paths gathered up to that point are returned.
            Log4Util.d(TAG, "[AbstractSQLManager] queryIMMessageFileLocalPathBySession: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return imMessageFilePath;
    }

    /**
     * Delete all chat messages of the session
     */
    public void deleteIMMessageBySessionId(String sessionId) throws SQLException {

        try {
            String selection = IMMessageColumn.IM_SESSION_ID + "=?";
            // Removes all rows of the session, hidden rows included. String.valueOf turns a null
            // id into the text "null".
            sqliteDB().delete("im_message", selection, new String[]{String.valueOf(sessionId)});
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Delete the session's messages of the given type
     */
    public void deleteIMMessageBySessionId(String sessionId, String type) throws SQLException {
        try {
            // The type is bound as a string parameter and compared with im_message_type.
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_MESSAGE_TYPE + "=?";
            sqliteDB().delete("im_message", selection,
                    new String[]{sessionId, type});
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Delete a single message
     */
    public void deleteIMMessageByMessageId(String messageId) throws SQLException {

        try {
            String selection = IMMessageColumn.IM_MESSAGE_ID + "=?";
            // There is no empty check. String.valueOf makes a null id the text "null", so the
            // delete matches only a row stored with that exact text.
            sqliteDB().delete("im_message", selection, new String[]{String.valueOf(messageId)});
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    public void updateIMMessageUserData(String messageId, CCPUserData userData) {
        // Skips the write unless the message id is present and the user data has a non-empty head
        // value.
        if (TextUtils.isEmpty(messageId) || userData == null || TextUtils.isEmpty(userData.head)) {
            return;
        }
        ContentValues cv = null;
        try {
            cv = new ContentValues();
            // The whole object is stored as JSON, replacing the column's previous text.
            cv.put(IMMessageColumn.IM_USER_DATA, GsonUtil.toJson(userData));
            sqliteDB().update("im_message", cv, IMMessageColumn.IM_MESSAGE_ID + "=?", new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    /**
     * Modify the message delivery time
     */
    public void updateIMMessageDate(String mIMmessageId, String mDateCreated)
            throws SQLException {
        if (TextUtils.isEmpty(mIMmessageId)) {
            throw new SQLException("The insterted message ID is empty ：" + mIMmessageId);
        }
        ContentValues cv = null;
        try {
            String selection = IMMessageColumn.IM_MESSAGE_ID + " =?";
            cv = new ContentValues();
            // Only im_date_create changes; a null mDateCreated is written as NULL.
            cv.put(IMMessageColumn.IM_DATE_CREATE, mDateCreated);
            sqliteDB().update("im_message", cv, selection, new String[]{mIMmessageId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    /**
     * Modify the message read status
     */
    public void updateIMMessageUnreadStatusToReadBySessionId(String sessionId, int readStatus) throws SQLException {
        if (TextUtils.isEmpty(sessionId)) {
            throw new SQLException("The IM sessionId is empty ：" + sessionId);
        }
        ContentValues cv = null;
        try {
            // Only unread rows (status 0) of the session change. Rows already at any other status
            // keep it.
            String selection = IMMessageColumn.IM_SESSION_ID + " =? and "
                    + IMMessageColumn.IM_READ_STATUS + " =0";
            cv = new ContentValues();
            cv.put(IMMessageColumn.IM_READ_STATUS, readStatus);
            sqliteDB().update("im_message", cv, selection, new String[]{sessionId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    /**
     * 将会话中所有不可读状态(3)的消息改为指定状态
     */
    public void updateIMMessageCannotReadStatusBySessionId(String sessionId, int newStatus) throws SQLException {
        if (TextUtils.isEmpty(sessionId)) {
            throw new SQLException("The IM sessionId is empty ：" + sessionId);
        }
        ContentValues cv = null;
        try {
            // Only rows at status 3 change, to newStatus. Unread rows at 0 are left to
            // updateIMMessageUnreadStatusToReadBySessionId.
            String selection = IMMessageColumn.IM_SESSION_ID + "=? and " + IMMessageColumn.IM_READ_STATUS + "='3'";
            cv = new ContentValues();
            cv.put(IMMessageColumn.IM_READ_STATUS, newStatus);
            sqliteDB().update("im_message", cv, selection, new String[]{sessionId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    public void updateIMMessageReadStatusByMsgId(String messageId, int readStatus) {
        // Sets the status on the one id whatever its current value, unlike the batch methods that
        // change only unread rows. An empty id does nothing, and errors are only logged.
        if (!TextUtils.isEmpty(messageId)) {
            ContentValues cv = null;
            try {
                cv = new ContentValues();
                cv.put(IMMessageColumn.IM_READ_STATUS, readStatus);
                sqliteDB().update("im_message", cv,
                        IMMessageColumn.IM_MESSAGE_ID + "=?", new String[]{messageId});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cv != null) {
                    cv.clear();
                }
            }
        }
    }

    /**
     * 设置本地聊天数据已读
     */
    public void updateIMMessageUnreadStatusToRead(ArrayList<IMChatMessageDetail> imChatMessages, int readStatus)
            throws SQLException {
        if (imChatMessages == null) {
            // A null list returns silently; an empty list runs no updates.
            return;
        }
        // Each message is updated on its own, without a transaction. The first failure stops the
        // loop and is rethrown, and messages handled before it stay updated.
        for (IMChatMessageDetail imChatMessage : imChatMessages) {
            ContentValues cv = null;
            try {
                // The status-0 condition keeps already-read messages from being overwritten.
                String selection = IMMessageColumn.IM_MESSAGE_ID + " =? and "
                        + IMMessageColumn.IM_READ_STATUS + " =0";
                String messageId = String.valueOf(imChatMessage.getMessageId());
                cv = new ContentValues();
                cv.put(IMMessageColumn.IM_READ_STATUS, readStatus);
                sqliteDB().update("im_message", cv, selection,
                        new String[]{messageId});
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            } finally {
                if (cv != null) {
                    cv.clear();
                }
            }
        }
    }

    /**
     * 批量更新会话发送状态
     */
    public void updateAllIMMessageSendFailed() throws SQLException {
        ContentValues cv = null;
        try {
            // Every row still at send status 0, across all sessions, moves to status 2.
            String selection = IMMessageColumn.IM_SEND_STATUS + " = 0";
            cv = new ContentValues();
            cv.put(IMMessageColumn.IM_SEND_STATUS, 2);
            sqliteDB().update("im_message", cv, selection, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cv != null) {
                cv.clear();
            }
        }
    }

    /**
     * updateIMMessageSendStatusByMessageId: 根据消息Id更新会话发送状态<br>
     * required String messageId
     */
    public void updateIMMessageSendStatusByMessageId(String messageId, int status, String dateCreatedStr) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            throw new SQLException("The IM message messageId is empty ：" + messageId);
        }
        ContentValues cv = null;
        Cursor cursor = null;
        try {
            String selection = IMMessageColumn.IM_MESSAGE_ID + "=?";
            // The current send status is read first, because a row at status 3 must keep it.
            cursor = sqliteDB().query("im_message", new String[]{IMMessageColumn.IM_SEND_STATUS}, selection, new String[]{messageId}, null, null, null);
            // No row with that id means nothing is written and no error is raised.
            if (cursor != null && cursor.moveToNext()) {
                cv = new ContentValues();
                int oldStatus = cursor.getInt(0);
                if (oldStatus != 3) {//如果上一次是不可发送的状态则这一次继续是不可发送状态
                    cv.put(IMMessageColumn.IM_SEND_STATUS, status);
                }
                if (!TextUtils.isEmpty(dateCreatedStr)) {//时间为空时不修改时间
                    cv.put(IMMessageColumn.IM_DATE_CREATE, dateCreatedStr);
                }
                // Example: an old status of 3, a new status of 1 and an empty date leave cv empty,
                // so no update is issued. An old status of 0 with the same arguments writes only
                // the new status.
                if (cv.size() > 0) {
                    sqliteDB().update("im_message", cv, selection, new String[]{messageId});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cv != null) {
                cv.clear();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取回话列表
     */
    public ArrayList<IMConversation> queryIMConversation() throws Exception {
        Log4Util.d(TAG, "queryIMConversation.");

        // The inner query joins each message to its group name and groups by session, giving one
        // row per session; SQLite fills the other columns from one of that session's rows, and it
        // sorts sessions by im_date_create descending. The outer left join adds unread_num, the
        // count of status-0 rows of that session, which is NULL for a session with none. Neither
        // part filters on im_hide.
        String sql = "select aa.* , bb.unread_num from ((select a.im_session_id ,a.im_message_id ,a.im_current_date ,a.im_message_content,a.im_message_type,a.im_user_data,b.group_name from ( im_message as a LEFT JOIN im_group_info as b ON a.im_session_id = b.group_id) group by im_session_id order by im_date_create DESC )as aa LEFT JOIN (select count(im_read_status) unread_num ,im_session_id from im_message where im_read_status = 0 group by im_session_id) as bb ON aa.im_session_id = bb.im_session_id )";

        Log4Util.d(TAG, "queryIMConversation. sql = " + sql);

        Cursor cursor = null;
        Cursor cursorUnreadNum = null;
        ArrayList<IMConversation> session = null;
        try {
            // The SQL is fixed text with no bind arguments.
            cursor = sqliteDB().rawQuery(
                    sql,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                session = new ArrayList<IMConversation>();
                while (cursor.moveToNext()) {
                    String sessionId = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_SESSION_ID));
                    String curDate = cursor.getString(cursor
                            .getColumnIndex(IMMessageColumn.IM_CURRENT_DATE));
                    String messageContent = cursor.getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_CONTENT));
                    int messageType = cursor.getInt(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_TYPE));
                    int unreadnum = cursor.getInt(cursor.getColumnIndex("unread_num"));

                    IMConversation imSession = new IMConversation();
                    imSession.setId(sessionId);
                    imSession.msgId = cursor.getString(cursor.getColumnIndex(IMMessageColumn.IM_MESSAGE_ID));
                    imSession.setDateCreated(curDate);
                    imSession.setUnReadNum(String.valueOf(unreadnum));
                    // setType(1) is applied to every conversation built here.
                    imSession.setType(1);
                    String userData = cursor.getString(cursor.getColumnIndex(IMMessageColumn.IM_USER_DATA));
                    if (!TextUtils.isEmpty(userData)) {
                        // When the user data parses, it becomes the conversation's user data, and
                        // its name field becomes the nickname. Otherwise both keep their defaults.
                        CCPUserData data = GsonUtil.fromJson(userData, CCPUserData.class);
                        if (data != null) {
                            imSession.mUserData = data;
                            imSession.nickName = data.name;
                        }
                    }

                    if (!TextUtils.isEmpty(messageContent)) {
                        // Decoded the same way as in the message readers.
                        messageContent = new String(Base64Utils.decode(messageContent));
                    }
                    // The application context from SecretApplication supplies the string resources
                    // used below.
                    Context ctx = SecretApplication.getInstance();
                    // Type 1 shows the decoded text itself. Types 2 to 6 and bet types show a
                    // fixed string resource instead; for example, type 4 maps to
                    // R.string.msg_type_voice. Any other type leaves the recent message unset.
                    if (messageType == 1) {
                        imSession.setRecentMessage(messageContent);
                    } else if (messageType == 2) {
                        imSession.setRecentMessage(ctx.getString(R.string.msg_type_img));
                    } else if (messageType == 4) {
                        imSession.setRecentMessage(ctx.getString(R.string.msg_type_voice));
                    } else if (messageType == 3) {
                        imSession.setRecentMessage(ctx.getString(R.string.msg_type_emoji));
                    } else if (messageType == 5) {
                        imSession.setRecentMessage(ctx.getString(R.string.msg_type_truth));
                    } else if (messageType == 6) {
                        imSession.setRecentMessage(ctx.getString(R.string.msg_type_open_truth));
                    } else if (IMChatMessageDetail.isBet(messageType)) {
                        imSession.setRecentMessage(ctx.getString(R.string.msg_type_bet));
                    }
                    Log4Util.d("queryIMConversation. session = " + imSession);
                    session.add(imSession);
                }
            }
            // No rows yields an empty list. An exception before the first row leaves the result
            // null, and a later one returns the partial list.
            if (session == null) {
                session = new ArrayList<IMConversation>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log4Util.d(TAG, "[AbstractSQLManager] queryIMConversation: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            if (cursorUnreadNum != null) {
                cursorUnreadNum.close();
                cursorUnreadNum = null;
            }
        }
        return session;
    }

    public int queryTotalUnreadNum() {
        Log4Util.d(TAG, "queryTotalUnreadNum.");
        int unreadnum = 0;
        Cursor cursor = null;
        try {
            // Same filter as queryNewMessagesCount, but count(*) also counts rows with a NULL
            // message id.
            String selection = IMMessageColumn.IM_READ_STATUS + "=? and " + IMMessageColumn.IM_HIDE + "=?";
            cursor = sqliteDB().query("im_message", new String[]{"count(*)"}, selection,
                    new String[]{String.valueOf(0), "0"}, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                unreadnum = cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log4Util.d(TAG, "[AbstractSQLManager] queryIMConversation: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return unreadnum;
    }

    @Override
    public void release() {
        // Drops the shared reference, so the next getInstance builds a new manager.
        instance = null;
    }

    // -------------------------------------------------------------------------------------------//
    // CCP IMC sqlite end
    // -------------------------------------------------------------------------------------------//
}
