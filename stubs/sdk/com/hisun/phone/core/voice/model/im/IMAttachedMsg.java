// Stand-in for the CCP IM/voice SDK's IMAttachedMsg: a file message (voice, image, emoji); the file itself
// is fetched from getFileUrl() with Device.downloadAttached.
package com.hisun.phone.core.voice.model.im;

public class IMAttachedMsg extends InstanceMsg {

    private static final long serialVersionUID = 1L;

    private final String msgId;
    private final String dateCreated;
    private final String sender;
    private final String receiver;
    private final String fileUrl;
    private final String ext;
    private final String userData;
    private final boolean chunked;

    public IMAttachedMsg(String msgId, String dateCreated, String sender, String receiver,
            String fileUrl, String ext, String userData, boolean chunked) {
        this.msgId = msgId;
        this.dateCreated = dateCreated;
        this.sender = sender;
        this.receiver = receiver;
        this.fileUrl = fileUrl;
        this.ext = ext;
        this.userData = userData;
        this.chunked = chunked;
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

    /** Ends with "fileName=" and the file's name. */
    public String getFileUrl() {
        return fileUrl;
    }

    /** File extension without the dot, e.g. "amr". */
    public String getExt() {
        return ext;
    }

    public String getUserData() {
        return userData;
    }

    /** True for a voice message sent by record-and-send. */
    public boolean isChunked() {
        return chunked;
    }

    @Override
    public String toString() {
        return "IMAttachedMsg[" + msgId + " " + sender + " -> " + receiver + " " + fileUrl + "]";
    }
}
