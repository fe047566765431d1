package com.cyvitro.girlsecret.ccp.group.model;

import com.cyvitro.girlsecret.model.User;

/**
 * One row of the conversation list: the peer's session, its newest message and the unread count.
 * mUser is filled in later from the server; mUserData comes from the stored message.
 */
public class IMConversation {

    public String msgId;
    public String nickName;
    /**
     * Null until the server's user details are loaded; readers must allow for that.
     */
    public User mUser;
    public CCPUserData mUserData;

    private String id;
    private String dateCreated;
    private String recentMessage;
    /**
     * The unread count is held as text; parse it before doing arithmetic.
     */
    private String unReadNum;
    private int type;

    public IMConversation() {
    }

    /**
     * The session id, which is the peer's voip account.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * There is no setter; msgId is assigned through the public field.
     */
    public String getMsgId() {
        return msgId;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getRecentMessage() {
        return recentMessage;
    }

    public void setRecentMessage(String recentMessage) {
        this.recentMessage = recentMessage;
    }

    public String getUnReadNum() {
        return unReadNum;
    }

    public void setUnReadNum(String unReadNum) {
        this.unReadNum = unReadNum;
    }

    public void setType(int type) {
        this.type = type;
    }
}
