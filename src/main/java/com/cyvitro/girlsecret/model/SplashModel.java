package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

/**
 * Image splash from Secret.getSplash: the image, the link it opens and how long it shows in ms.
 * The duration is an int because ImageSplashActivity reads it back with Pref.getInt.
 */
public class SplashModel extends BaseData {

    /**
     * Fixed so serialized copies stay readable when fields are added.
     */
    private static final long serialVersionUID = -3321904650316421789L;

    private String image;
    private String url;
    /**
     * A response without a duration leaves it 0.
     */
    private int duration;

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }
}
