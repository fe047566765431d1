package com.cyvitro.girlsecret.utils;

import com.tencent.android.tpush.XGPushManager;
import com.cyvitro.girlsecret.SecretApplication;

import java.util.Date;

/**
 * Push tags that record on which day the user did something, so pushes can target e.g. users
 * active or signed in on a given day.
 */
public class XGpushTagUtils {

    /**
     * Tags this device with action + "_" + today's yyyyMMdd, e.g. "signin_20240115".
     */
    public static void setPushDateTag(String action) {
        XGPushManager.setTag(SecretApplication.getInstance(),
                action + "_" + DateUtil.format(new Date(), "yyyyMMdd"));
    }
}
