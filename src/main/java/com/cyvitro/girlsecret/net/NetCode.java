/*
 * Supplies the server base URLs. host and cdnHost read overrides from Pref and fall back to
 * built-in defaults, and api appends the API path to the host. host also drops the stored
 * overrides once a day, measured in wall-clock seconds.
 */
package com.cyvitro.girlsecret.net;

import com.cyvitro.girlsecret.utils.Pref;

public class NetCode {

    private static final String DEFAULT_API = "https://www.sample-app.example/s/api";
    public static final String DEFAULT_HOME = "https://www.sample-app.example";
    private static final String DEFAULT_HOST = "https://www.sample-app.example";
    private static final String DEFAULT_CDNHOST = "https://cdn.sample-app.example";
    public static final String cmd = "cmd";
    private static long lastCheckServerTime = 0;
    private static boolean checkServer = false;

    public static String host() {

		/*
         * 间隔24小时后清除本地保存的host和cdnHost
		 */
        long s = System.currentTimeMillis() / 1000;
        // 24*3600 = 86400 s. lastCheckServerTime starts at 0, so the first call in a process
        // always clears the stored host and cdnHost. After that, clearing happens again only once
        // another 86400 s have passed.
        if (s - lastCheckServerTime > 24 * 3600) {
            checkServer = false;
            Pref.get().remove("host");
            Pref.get().remove("cdnHost");
        }

        if (!checkServer && (s - lastCheckServerTime > 24 * 3600)) {
            lastCheckServerTime = s;
        }

        // After a clear this returns the default until something stores a new "host".
        return Pref.get().getString("host", DEFAULT_HOST);
    }

    public static String api() {
        return host() + "/s/api";
    }

    /**
     * Runs no expiry check itself, so a stored cdnHost is cleared only when host() or api() runs.
     */
    public static String cdnHost() {
        return Pref.get().getString("cdnHost", DEFAULT_CDNHOST);
    }

    public interface RequestCode {
        int default_code = 0;
        // 注销账号请求code
        int logout = 1;
        int changepw = 2;
    }

    public interface ResponseCode {
        // 成功
        String ok = "ok";
        // 正在刷新token通知
        int wait_for_refreshing_token = -1;
    }
}
