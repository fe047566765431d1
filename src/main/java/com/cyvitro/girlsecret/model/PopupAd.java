/*
 * Holds a pop-up advertisement read from JSON. Gson fills the private m-prefixed fields through
 * their @SerializedName keys, and the class exposes them only through getters. parseResult passes
 * the raw string and the Item<PopupAd> type to ResultParser and returns the wrapper, from which
 * callers take the ad.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;

public class PopupAd extends BaseData {

    @SerializedName("image")
    private String mImage;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("url")
    private String mUrl;

    @SerializedName("duration")
    private long mDuration;

    @SerializedName("canClose")
    private boolean mCanClose;

    @SerializedName("interval")
    private long mInterval;


    public boolean isCanClose() {
        return mCanClose;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getImage() {
        return mImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getInterval() {
        return mInterval;
    }


    /**
     * The anonymous TypeToken subclass keeps the full generic type Item<PopupAd> at runtime, which
     * Gson needs in order to build the nested PopupAd objects.
     */
    public static Item<PopupAd> parseResult(String jsonString) {
        return ResultParser.parse(jsonString, new TypeToken<Item<PopupAd>>() {
        }.getType());
    }

}
