package com.cyvitro.girlsecret.ccp.group.model;

import android.text.TextUtils;

import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.utils.GsonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One chat message as the chat screens and im_message keep it.
 * <p>
 * Message types: 1 text, 2 image, 3 emoji picture, 4 voice, 5 truth, 6 open truth, 7 hidden
 * notice, 1000 game start, 1001 own game choice row, 1002 game choice, 10000 game result.
 * imState: 0 sending, 1 sent, 2 failed, 3 received. readStatus: 0 unread, 1 read, 3 choice
 * still hidden.
 */
public class IMChatMessageDetail extends InstanceMsg {

    private static final long serialVersionUID = 1L;

    /**
     * Format of dateCreated and curDate, written in the device's default locale.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * rowid of the stored row; set by the paging queries.
     */
    public String mRowId;
    public boolean isTimeVisible;
    public boolean isChunked;
    /**
     * Parsed form of userData (a CCPUserData JSON); not serialised with the message.
     */
    public transient CCPUserData mUserData;

    private String messageId;
    private String sessionId;
    private int messageType;
    private String groupSender;
    private int readStatus;
    private int imState;
    private String dateCreated;
    private String curDate;
    private String messageContent;
    private String fileUrl;
    private String filePath;
    private String fileExt;
    private String userData;
    private String duration;

    /**
     * userData comes before messageContent here, unlike the field order.
     */
    public IMChatMessageDetail(String messageId, String sessionId, int messageType,
                               String groupSender, int readStatus, int imState, String dateCreated,
                               String curDate, String userData, String messageContent,
                               String fileUrl, String filePath, String fileExt) {
        this.messageId = messageId;
        this.sessionId = sessionId;
        this.messageType = messageType;
        this.groupSender = groupSender;
        this.readStatus = readStatus;
        this.imState = imState;
        this.dateCreated = dateCreated;
        this.curDate = curDate;
        this.userData = userData;
        this.messageContent = messageContent;
        this.fileUrl = fileUrl;
        this.filePath = filePath;
        this.fileExt = fileExt;
        // userData is parsed only here; setUserData later leaves mUserData as it was. Empty
        // userData leaves mUserData null.
        if (!TextUtils.isEmpty(userData)) {
            mUserData = GsonUtil.fromJson(userData, CCPUserData.class);
        }
    }

    /**
     * A message this user is sending to sessionId; it counts as read and comes from the own voip
     * account. The message id is set once the SDK returns it.
     */
    public static IMChatMessageDetail getGroupItemMessage(int messageType, int imState, String sessionId) {
        // The created and current dates are both set to the same moment.
        String now = now();
        String sender = Account.getInstance(SecretApplication.getInstance()).getVoipId();
        // readStatus 1 (read). There is no user data, content or file yet.
        return new IMChatMessageDetail(null, sessionId, messageType, sender, 1, imState, now, now,
                null, null, null, null, null);
    }

    /**
     * A message received in sessionId from sender; it starts unread. The date is replaced by the
     * SDK's date when the caller has it.
     */
    public static IMChatMessageDetail getGroupItemMessageReceived(String messageId, int messageType,
                                                                  String sessionId, String sender) {
        String now = now();
        // readStatus 0 (unread) and imState 3 (received).
        return new IMChatMessageDetail(messageId, sessionId, messageType, sender, 0, 3, now, now,
                null, null, null, null, null);
    }

    private static String now() {
        // A new formatter per call, as a SimpleDateFormat instance cannot be shared between
        // threads.
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date());
    }

    /**
     * Game messages: start, own choice row, choice and result.
     */
    public static boolean isBet(int messageType) {
        return messageType == 1000 || messageType == 1001 || messageType == 1002
                || messageType == 10000;
    }

    /**
     * Types whose file belongs to the message (pictures and voice); emoji pictures sent from the
     * emoji packs are shared files and are not counted.
     */
    public static boolean isFileMsg(int messageType) {
        return messageType == 2 || messageType == 4;
    }

    /**
     * Game notices shown with a game avatar on the left: truth, open truth, game start and
     * result.
     */
    public static boolean isSystemMsg(int messageType) {
        return messageType == 5 || messageType == 6 || messageType == 1000 || messageType == 10000;
    }

    public static boolean isVoiceMsg(int messageType) {
        return messageType == 4;
    }

    public boolean isImage() {
        // Chat pictures (2) and emoji pictures (3) both show as images, unlike in isFileMsg.
        return messageType == 2 || messageType == 3;
    }

    /**
     * The peer's game choice.
     */
    public boolean isReceiveBet() {
        // Only a received choice (imState 3); own choices have other states.
        return messageType == 1002 && imState == 3;
    }

    public boolean isTruth() {
        return messageType == 5 || messageType == 6;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getGroupSender() {
        return groupSender;
    }

    public void setGroupSender(String groupSender) {
        this.groupSender = groupSender;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getImState() {
        return imState;
    }

    public void setImState(int imState) {
        this.imState = imState;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getCurDate() {
        return curDate;
    }

    public void setCurDate(String curDate) {
        this.curDate = curDate;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getDuration() {
        return duration;
    }
}
