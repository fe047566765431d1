// Stand-in for the XG push SDK's XGPushManager. The push service can't be had: registration hands out this
// device's token (kept on the device), tags are kept on the device, and a notification's click reaches the
// activity it opens as the intent extra EXTRA_CUSTOM_CONTENT; the push service holds it from there until an
// activity of the app asks for it (onActivityStarted), whichever activity that is.
package com.tencent.android.tpush;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.android.tpush.service.b.a;
import com.tencent.android.tpush.service.cache.CacheManager;

public final class XGPushManager {

    /** Intent extra holding the custom content of the notification that started an activity. */
    public static final String EXTRA_CUSTOM_CONTENT = "com.tencent.android.tpush.custom_content";

    /** The custom content of the clicked notification that no activity has asked for yet. */
    private static String clicked;
    private static Context watched;

    private XGPushManager() {
    }

    /** The push service runs from the app's first call: it takes the click off the activity the tap opens. */
    private static void watch(Context context) {
        if (context == null || watched == context.getApplicationContext()) {
            return;
        }
        watched = context.getApplicationContext();
        ((Application) watched).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { take(activity.getIntent()); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private static void take(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_CUSTOM_CONTENT)) {
            clicked = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
            intent.removeExtra(EXTRA_CUSTOM_CONTENT);
        }
    }

    /** Registers this device for pushes to account; callback.onSuccess gets the token (main thread). */
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        watch(context);
        a.register(context, account, callback);
    }

    /**
     * The notification click not yet handed out (this activity's, or the one a tap opened before it), or null.
     * The click is handed out once.
     */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        take(activity == null ? null : activity.getIntent());
        String customContent = clicked;
        clicked = null;
        return customContent == null ? null : new XGPushClickedResult(customContent);
    }

    /** Reported to the push service's usage statistics, which are not kept here. */
    public static void onActivityStoped(Activity activity) {
    }

    public static void setTag(Context context, String tag) {
        watch(context);
        CacheManager.addTag(context, tag);
    }
}
