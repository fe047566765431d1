package com.cyvitro.girlsecret.ccp.group.baseui;

/**
 * One emoji of a panel. Classical emojis (emojiType 1) are a character (emojiName) drawn from
 * the drawable id; honey and clock emojis are GIF files under the emoji cache, with a preview.
 */
public class CCPEmoji {

    /**
     * 1 marks a classical emoji drawn from its drawable id; any other value is a GIF emoji that
     * uses mEmojiFileName and mEmojiPreviewName.
     */
    public int emojiType;
    /**
     * Path of the GIF below Constants.Path.EMOJI_CACHE, e.g. "/honey/emoji_5.gif".
     */
    public String mEmojiFileName;
    /**
     * Path of the preview picture below Constants.Path.EMOJI_CACHE.
     */
    public String mEmojiPreviewName;

    /**
     * Drawable id of a classical emoji.
     */
    private int id;
    private String emojiDesc;
    private String emojiName;

    public CCPEmoji() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmojiDesc() {
        return emojiDesc;
    }

    public void setEmojiDesc(String emojiDesc) {
        this.emojiDesc = emojiDesc;
    }

    public String getEmojiName() {
        return emojiName;
    }

    public void setEmojiName(String emojiName) {
        this.emojiName = emojiName;
    }
}
