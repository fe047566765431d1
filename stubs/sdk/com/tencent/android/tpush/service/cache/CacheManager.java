// Stand-in for the XG push SDK's CacheManager: what the push service knows about this device (its token, the
// account it is registered for, its tags), kept in SharedPreferences.
package com.tencent.android.tpush.service.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class CacheManager {

    private static final String PREFS = "tpush_standin";

    private CacheManager() {
    }

    /** The token this device was registered with, or null before registration. */
    public static String getRegisterInfo(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void saveRegisterInfo(Context context, String account, String token) {
        prefs(context).edit().putString("token", token).putString("account", account).commit();
    }

    public static Set<String> getTags(Context context) {
        return new HashSet<String>(prefs(context).getStringSet("tags", new HashSet<String>()));
    }

    public static void addTag(Context context, String tag) {
        Set<String> tags = getTags(context);
        tags.add(tag);
        prefs(context).edit().putStringSet("tags", tags).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
