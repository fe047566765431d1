// Stand-in for the XG push SDK's XGPushManager. The push service can't be had: registration hands out this
// device's token (kept on the device), tags are kept on the device, and a notification's click reaches the
// activity it opens as the intent extra EXTRA_CUSTOM_CONTENT.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.service.b.a;
import com.tencent.android.tpush.service.cache.CacheManager;

public final class XGPushManager {

    /** Intent extra holding the custom content of the notification that started an activity. */
    public static final String EXTRA_CUSTOM_CONTENT = "com.tencent.android.tpush.custom_content";

    private XGPushManager() {
    }

    /** Registers this device for pushes to account; callback.onSuccess gets the token (main thread). */
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        a.register(context, account, callback);
    }

    /**
     * The notification click that started this activity, or null on a plain start. The click is handed out
     * once: the extra is taken off the intent.
     */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_CUSTOM_CONTENT)) {
            return null;
        }
        String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        intent.removeExtra(EXTRA_CUSTOM_CONTENT);
        return new XGPushClickedResult(customContent);
    }

    /** Reported to the push service's usage statistics, which are not kept here. */
    public static void onActivityStoped(Activity activity) {
    }

    public static void setTag(Context context, String tag) {
        CacheManager.addTag(context, tag);
    }
}
