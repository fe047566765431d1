package com.cyvitro.girlsecret;

import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.utils.LogCat;

/**
 * Runs after every login or user-info refresh: starts the chat service for the user's chat
 * account and registers the device for push.
 */
public class DefaultLoginCallback implements UserManager.LoginCallback {

    @Override
    public void onLoginSuccess(UserInfo info) {
        SecretApplication app = SecretApplication.getInstance();
        // Nothing is started without an application instance or user info, so a null login result
        // is silently ignored.
        if (app == null || info == null) {
            return;
        }
        app.initCCP(info);
        // The push account is the numeric user id written in decimal.
        app.registerXg(String.valueOf(info.getUserId()));
    }

    @Override
    public void onLoginFailed(int errorCode, String errorMsg) {
        LogCat.w("login failed: " + errorCode, errorMsg);
    }
}
