// Stand-in for the CCP IM/voice SDK's IMTextMsg: a text message as sent and received.
package com.hisun.phone.core.voice.model.im;

public class IMTextMsg extends InstanceMsg {

    private static final long serialVersionUID = 1L;

    private final String msgId;
    private final String dateCreated;
    private final String sender;
    private final String receiver;
    private final String message;
    private final String userData;

    public IMTextMsg(String msgId, String dateCreated, String sender, String receiver,
            String message, String userData) {
        this.msgId = msgId;
        this.dateCreated = dateCreated;
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.userData = userData;
    }

    public String getMsgId() {
        return msgId;
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public String getDateCreated() {
        return dateCreated;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }

    public String getUserData() {
        return userData;
    }

    @Override
    public String toString() {
        return "IMTextMsg[" + msgId + " " + sender + " -> " + receiver + "]";
    }
}
