package com.cyvitro.girlsecret.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.net.NetCode;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.fragment.Setting;

import java.util.Calendar;
import java.util.Date;

/**
 * Layout sizes from the 720x1280 design, server file addresses, time texts, request signatures
 * and the update check.
 */
public class PosterUtil {

    /** Width and height of the screen the layouts were designed for, in pixels. */
    private static final double DESIGN_WIDTH = 720.0;
    private static final double DESIGN_HEIGHT = 1280.0;

    /** Size asked for by getShortCircleImageUrl(sign). */
    private static final String SHORT_CIRCLE_SIZE = "100*100";

    private static final String SIGN_KEY = "POSTER_KEY";

    // ---------- layout ----------

    /**
     * A design length (pixels on the 720-wide design) in pixels of this screen's width.
     */
    public static int px(Context context, int designPx) {
        return (int) Math.round(designPx * DeviceUtil.getScreenWidth(context) / DESIGN_WIDTH);
    }

    /**
     * designPx of the 720-wide design scaled to this screen's width, rounded up.
     */
    public static double widthPercentageCeil(Context context, double designPx) {
        return Math.ceil(designPx * DeviceUtil.getScreenWidth(context) / DESIGN_WIDTH);
    }

    public static double widthPercentageFloor(Context context, double designPx) {
        return Math.floor(designPx * DeviceUtil.getScreenWidth(context) / DESIGN_WIDTH);
    }

    /**
     * designPx of the 1280-high design scaled to this screen's height, rounded up.
     */
    public static double heightPercentageCeil(Context context, double designPx) {
        return Math.ceil(designPx * DeviceUtil.getScreenHeight(context) / DESIGN_HEIGHT);
    }

    // ---------- server files ----------

    /**
     * Address of an image on the CDN: cdnHost + "/image/" + sign. A sign that already is an
     * http(s) address is returned as it is; an empty sign gives "".
     */
    public static String genImageUrl(String sign) {
        if (TextUtils.isEmpty(sign)) {
            return "";
        }
        if (isHttp(sign)) {
            return sign;
        }
        return StringUtil.rstrip(NetCode.cdnHost(), "/") + "/image/" + sign;
    }

    /**
     * The image cut by the CDN: type "simple" (scaled) or "circle" (round), size "W*H" in
     * pixels. Empty type or size are left out.
     */
    public static String genImageUrl(String sign, String type, String size) {
        String url = genImageUrl(sign);
        if (url.length() == 0 || isHttp(sign)) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = '?';
        if (!TextUtils.isEmpty(type)) {
            sb.append(sep).append("type=").append(Uri.encode(type));
            sep = '&';
        }
        if (!TextUtils.isEmpty(size)) {
            sb.append(sep).append("size=").append(Uri.encode(size, "*"));
        }
        return sb.toString();
    }

    /**
     * A small round avatar.
     */
    public static String getShortCircleImageUrl(String sign) {
        return genImageUrl(sign, "circle", SHORT_CIRCLE_SIZE);
    }

    public static String getShortCircleImageUrl(String sign, String size) {
        return genImageUrl(sign, "circle", size);
    }

    /**
     * Address of a voice file on the CDN: cdnHost + "/audio/" + sign.
     */
    public static String genAudioUrl(String sign) {
        if (TextUtils.isEmpty(sign)) {
            return "";
        }
        if (isHttp(sign)) {
            return sign;
        }
        return StringUtil.rstrip(NetCode.cdnHost(), "/") + "/audio/" + sign;
    }

    private static boolean isHttp(String s) {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * Adds the app fields every request carries (_sys, _version, _sdid, SPSSID) to a web page
     * address, so the page knows the app and the user.
     */
    public static String appendUrlExtraParam(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        SecretApplication app = SecretApplication.getInstance();
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.indexOf('?') >= 0 ? '&' : '?');
        sb.append("_sys=android");
        sb.append("&_version=").append(Uri.encode(app.getVersionName()));
        sb.append("&_sdid=").append(Uri.encode(app.getSDID()));
        sb.append("&SPSSID=").append(Uri.encode(UserManager.getSPSSID()));
        return sb.toString();
    }

    /**
     * Request signature: MD5 hex of key + cmd + the app's sign key (null parts count as "").
     */
    public static String getPosterSign(String key, String cmd) {
        return MD5Util.MD5(StringUtil.makeSafe(key) + StringUtil.makeSafe(cmd) + SIGN_KEY);
    }

    // ---------- time ----------

    /**
     * How long ago a time (seconds since the epoch) was: "刚刚", "5分钟前", "3小时前", "2天前",
     * then the date ("MM-dd" this year, "yyyy-MM-dd" before).
     */
    public static String verboseTime(int seconds) {
        long now = System.currentTimeMillis() / 1000;
        long diff = now - seconds;
        if (diff < 60) {
            return "刚刚";
        }
        if (diff < 3600) {
            return (diff / 60) + "分钟前";
        }
        if (diff < 24 * 3600) {
            return (diff / 3600) + "小时前";
        }
        if (diff < 7 * 24 * 3600) {
            return (diff / (24 * 3600)) + "天前";
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(seconds * 1000L);
        Calendar today = Calendar.getInstance();
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return DateUtil.format(then.getTime(), "MM-dd");
        }
        return DateUtil.format(then.getTime(), "yyyy-MM-dd");
    }

    /**
     * When a visit or message happened (seconds since the epoch): "今天 HH:mm", "昨天 HH:mm",
     * else "MM-dd HH:mm" (with the year when not this year).
     */
    public static String verboseIntaractTime(int seconds) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(seconds * 1000L);
        Calendar today = Calendar.getInstance();
        Date date = then.getTime();
        if (sameDay(then, today)) {
            return "今天 " + DateUtil.format(date, "HH:mm");
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, yesterday)) {
            return "昨天 " + DateUtil.format(date, "HH:mm");
        }
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return DateUtil.format(date, "MM-dd HH:mm");
        }
        return DateUtil.format(date, "yyyy-MM-dd HH:mm");
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A similarity value ("87.5") as "相似度88%"; "" when it is not a number.
     */
    public static String verboseSimilarity(String similarity) {
        if (similarity == null) {
            return "";
        }
        try {
            return "相似度" + Math.round(Double.parseDouble(similarity)) + "%";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * A distance in meters as "350米" or, from 1 km on, "1.2公里"; "" when it is not a number.
     */
    public static String verboseDistance(String distance) {
        if (distance == null) {
            return "";
        }
        double meters;
        try {
            meters = Double.parseDouble(distance);
        } catch (NumberFormatException e) {
            return "";
        }
        if (meters < 1000) {
            return Math.round(meters) + "米";
        }
        return String.format("%.1f公里", meters / 1000);
    }

    /**
     * Today as yyyyMMdd (the format of the sign-in dates).
     */
    public static String today() {
        return DateUtil.format(new Date(), "yyyyMMdd");
    }

    /**
     * The day three months ago as yyyyMMdd.
     */
    public static String lastQuarter() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        return DateUtil.format(c.getTime(), "yyyyMMdd");
    }

    /**
     * A time in seconds since the epoch as yyyy-MM-dd.
     */
    public static String formatDate(int seconds) {
        return DateUtil.format(seconds * 1000L, "yyyy-MM-dd");
    }

    // ---------- update check ----------

    /**
     * Asks the server whether a newer version exists (Setting.CheckVersionCmd with this version)
     * and, if so, offers it in a dialog whose button opens the download page. Nothing is shown when
     * there is no update. manual (the settings button) asks the server now and shows request
     * errors; the check at start may use an answer cached for a day and stays silent on errors.
     */
    public static void checkVersion(final Context context, final boolean manual) {
        SecretApplication app = SecretApplication.getInstance();
        final int versionCode = app.getVersionCode();
        ParamBuild param = ParamBuild.create()
                .add("cmd", Setting.CheckVersionCmd)
                .add("versionCode", versionCode)
                .add("versionName", app.getVersionName());
        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                JsonElement res = data.getRes();
                if (res == null || !res.isJsonObject()) {
                    return;
                }
                JsonObject info = res.getAsJsonObject();
                int newCode = info.has("versionCode") ? info.get("versionCode").getAsInt() : 0;
                final String url = info.has("url") ? info.get("url").getAsString() : "";
                if (newCode <= versionCode || TextUtils.isEmpty(url)) {
                    return;
                }
                String version = info.has("version") ? info.get("version").getAsString() : "";
                String desc = info.has("desc") ? info.get("desc").getAsString() : "";
                showUpdate(context, version, desc, url);
            }

            @Override
            protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                if (manual) {
                    super.onResponseError(request, data);
                }
            }

            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                if (manual) {
                    super.onError(request, error);
                }
            }
        }, manual ? 0 : 24 * 3600 * 1000L);
    }

    private static void showUpdate(final Context context, String version, String desc,
                                   final String url) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        StringBuilder msg = new StringBuilder("发现新版本");
        if (!TextUtils.isEmpty(version)) {
            msg.append(' ').append(version);
        }
        if (!TextUtils.isEmpty(desc)) {
            msg.append('\n').append(desc);
        }
        PromptDialog dialog = new PromptDialog(context);
        dialog.setMessage(msg.toString());
        dialog.setPositiveBtn("立即更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        dialog.setNegativeBtn("以后再说", null);
        dialog.show();
    }
}
