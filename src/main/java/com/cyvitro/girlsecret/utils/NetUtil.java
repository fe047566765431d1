package com.cyvitro.girlsecret.utils;

import android.content.Context;

/**
 * Name used by the disk cache for the network check; see {@link NetworkUtil}.
 */
public class NetUtil {

    public static boolean isConnected(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }
}
