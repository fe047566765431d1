/*
 * Looks up strings, colors and drawable ids through the resources of the SecretApplication
 * instance, so callers need no Context.
 */
package com.cyvitro.girlsecret.utils;

import com.cyvitro.girlsecret.SecretApplication;

public class ResUtil {
    public static String getString(int resId) {
        return SecretApplication.getInstance().getResources().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return SecretApplication.getInstance().getString(resId, formatArgs);
    }

    public static int getColor(int resId) {
        return SecretApplication.getInstance().getResources().getColor(resId);
    }

    /**
     * Returns 0 for a null name, for a name getIdentifier cannot find, and when the lookup throws.
     * Callers can test for 0, which is never a valid resource id.
     */
    public static int getStringDrawableResId(String resName) {
        int resId = 0;
        if (resName != null) {
            try {
                resId = SecretApplication.getInstance().getResources().getIdentifier(resName, "drawable", SecretApplication.getInstance().getPackageName());
            } catch (Exception e) {
                resId = 0;
            }

        }

        return resId;
    }

}
