package com.cyvitro.girlsecret.ccp.tools.preference;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvitro.girlsecret.SecretApplication;

/**
 * The app's default preferences, where the chat settings of CCPPreferenceSettings live.
 */
public class CcpPreferences {

    /**
     * Built from the application instance, so it works without a screen's context.
     */
    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(SecretApplication.getInstance());
    }
}
