package com.cyvitro.girlsecret.utils;

import android.content.Context;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * Analytics calls, handed to Umeng (events, pages, sessions) and Baidu (sessions).
 */
public class StatisticsUtil {

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        MobclickAgent.onEvent(context, eventId, label);
    }

    public static void onEventDuration(Context context, String eventId, String label, long duration) {
        MobclickAgent.onEventDuration(context, eventId, label, duration);
    }

    /**
     * How the app was started ("launcher", push, link ...).
     */
    public static void appStartType(Context context, String type) {
        MobclickAgent.onEvent(context, "appStartType", type);
    }

    public static void onStatResume(Context context) {
        StatService.onResume(context);
    }

    public static void onStatPause(Context context) {
        StatService.onPause(context);
    }

    public static void onUmenResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onUmenPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void onPageStart(Context context, String page) {
        MobclickAgent.onPageStart(page);
    }

    public static void onPageEnd(Context context, String page) {
        MobclickAgent.onPageEnd(page);
    }
}
