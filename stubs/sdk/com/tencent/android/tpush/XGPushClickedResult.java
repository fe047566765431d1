// Stand-in for the XG push SDK's XGPushClickedResult: the notification whose click opened an activity.
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private final String customContent;

    public XGPushClickedResult(String customContent) {
        this.customContent = customContent;
    }

    /** The notification's custom content (a JSON string). */
    public String getCustomContent() {
        return customContent;
    }
}
