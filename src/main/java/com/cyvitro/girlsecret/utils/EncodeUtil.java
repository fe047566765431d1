package com.cyvitro.girlsecret.utils;

import java.io.UnsupportedEncodingException;

/**
 * Packs the JSON user data sent with chat messages into plain ASCII (Base64 of the UTF-8 text)
 * and unpacks it on receipt.
 */
public class EncodeUtil {

    public static String encode(String text) {
        if (text == null) {
            // null encodes to "", and decode turns that back into "", not null.
            return "";
        }
        try {
            return Base64Utils.encodeToString(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encode; text that is not Base64 is returned unchanged.
     */
    public static String decode(String text) {
        if (StringUtil.isEmpty(text)) {
            return "";
        }
        try {
            return new String(Base64Utils.decode(text), "UTF-8");
        } catch (IllegalArgumentException e) {
            // Input that is not Base64 passes through unchanged. Plain text that happens to be
            // valid Base64 is still decoded.
            return text;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
