package com.cyvitro.girlsecret;

import android.graphics.Bitmap;
import android.os.Environment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.cyvitro.girlsecret.net.NetCode;

/**
 * App-wide constants: feed categories, lock settings, web page addresses, preference keys and
 * storage paths.
 */
public class Constants {

    /**
     * Feed categories, sent to the server as tagName. Index 0 is the hot page, 1 the newest page
     * and 12 the featured page; 2..11 are the topic categories (SelectTopic).
     */
    public static String[] tags = {"热门", "最新", "情感", "八卦", "灵异", "美丽", "糗事",
            "测试", "星座", "辣妈", "拉拉", "购物", "精选"};

    /**
     * Labels of the category tabs, same order and length as tags.
     */
    public static String[] tagsShow = {"热门", "最新", "情感", "八卦", "灵异", "美丽", "糗事",
            "测试", "星座", "辣妈", "拉拉", "购物", "精选"};

    /** Wrong gesture attempts allowed before the lock logs the user out. */
    public static int MAX_ERROR_COUNT = 5;

    /** Time in the background (ms) after which the gesture lock is shown again. */
    public static long LOCK_TIME_SPACE = 60 * 1000L;

    /** Only girls may add photos to secrets and diaries. */
    public static boolean GIRL_CREATE_RIGHT = true;

    /** Bundle key carrying the user id of the home page to open. */
    public static String OtherHomeUserIdKey = "userId";

    /**
     * These addresses are fixed when Constants is first loaded, so a later change to
     * NetCode.DEFAULT_HOME does not reach them.
     */
    public static String Right_URL = NetCode.DEFAULT_HOME + "/html/right.html";
    public static String Award_URL = NetCode.DEFAULT_HOME + "/html/award.html";
    public static String Fairy_Rules_URL = NetCode.DEFAULT_HOME + "/html/fairy_rules.html";
    public static String Money_Rules_URL = NetCode.DEFAULT_HOME + "/html/money_rules.html";
    public static String Task_Rules_URL = NetCode.DEFAULT_HOME + "/html/task_rules.html";

    /** Full-size image display: no memory cache, disk cache, decoded at its own size. */
    public static DisplayImageOptions bigImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Preference keys.
     */
    public static class Key {
        /**
         * These are stored preference keys; renaming one makes values saved under the old name
         * unreadable.
         */
        public static String PHONE_LOGIN = "phone_login";
        public static String LAST_PAUSED_TIME = "last_paused_time";
    }

    /**
     * Storage paths on external storage.
     */
    public static class Path {
        /**
         * ROOT is read from external storage once, at class load, and every path below is built on
         * it.
         */
        public static String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/girlsecret";
        /**
         * Each folder is ROOT plus a fixed name, e.g. ROOT + "/voice"; EMOJI_CACHE has no trailing
         * separator, so names appended to it must begin with "/".
         */
        public static String CCP = ROOT + "/voice";
        public static String DOWNLOAD = ROOT + "/download";
        public static String EMOJI_CACHE = ROOT + "/emoji";
        /** Downloaded honey emoji pack (utils.Helper saves to DOWNLOAD/&lt;name&gt;.zip). */
        public static String EMOJI_HONEY = DOWNLOAD + "/honey_emojis.zip";
        /**
         * The clock pack is saved in the same download folder as the honey pack, under its own zip
         * name.
         */
        public static String EMOJI_CLOCK = DOWNLOAD + "/clock_emojis.zip";
    }
}
