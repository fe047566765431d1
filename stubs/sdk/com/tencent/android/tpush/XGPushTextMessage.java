// Stand-in for the XG push SDK's XGPushTextMessage: a pass-through (in-app) push message.
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String customContent;

    public XGPushTextMessage(String customContent) {
        this.customContent = customContent;
    }

    /** The message's custom content (a JSON string). */
    public String getCustomContent() {
        return customContent;
    }
}
