package com.cyvitro.girlsecret.ccp.group.utils;

import android.content.Context;

/**
 * The MIME type of a chat file by its extension: the platform's table first, then the file types
 * the chat sends (pictures, emoji GIFs, voice).
 */
public class MimeTypesTools {

    private static MimeTypes sMimeTypes;

    /**
     * The table is built on the first call and then kept; synchronized so that concurrent first
     * calls fill it only once. The context argument is not used.
     */
    public static synchronized String getMimeType(Context context, String filename) {
        if (sMimeTypes == null) {
            sMimeTypes = new MimeTypes();
            sMimeTypes.put("image/jpeg", ".jpg");
            sMimeTypes.put("image/jpeg", ".jpeg");
            sMimeTypes.put("image/png", ".png");
            sMimeTypes.put("image/gif", ".gif");
            sMimeTypes.put("image/bmp", ".bmp");
            sMimeTypes.put("image/webp", ".webp");
            sMimeTypes.put("audio/amr", ".amr");
            sMimeTypes.put("audio/mpeg", ".mp3");
            sMimeTypes.put("audio/x-wav", ".wav");
            sMimeTypes.put("video/mp4", ".mp4");
            sMimeTypes.put("video/3gpp", ".3gp");
            sMimeTypes.put("text/plain", ".txt");
        }
        return sMimeTypes.getMimeType(filename);
    }
}
