// Stand-in for the CCP IM/voice SDK's VoiceUtil: file name helper.
package com.hisun.phone.core.voice.util;

public final class VoiceUtil {

    private VoiceUtil() {
    }

    /** The part after the last '.', or "" when the name has none. */
    public static String getExtensionName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (dot < 0 || dot < slash || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1);
    }
}
