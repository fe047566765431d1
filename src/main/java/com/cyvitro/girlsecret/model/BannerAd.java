/*
 * Maps a banner payload whose image, title and url keys are string arrays, plus a duration.
 * parseResult reads a whole response into an Item wrapper through ResultParser. The fields have no
 * setters, and each SerializedName ties an m-prefixed field to its JSON key.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.List;

/**
 * @Description: 广告栏
 * @ClassName:BannerAd
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class BannerAd extends BaseData {

    @SerializedName("image")
    private List<String> mImageList;

    @SerializedName("title")
    private List<String> mTitleList;

    @SerializedName("url")
    private List<String> mUrlList;

    @SerializedName("duration")
    private long mDuration;

    public long getDuration() {
        return mDuration;
    }

    public List<String> getImageList() {
        return mImageList;
    }

    public List<String> getTitleList() {
        return mTitleList;
    }

    public List<String> getUrlList() {
        return mUrlList;
    }

    /**
     * The TypeToken anonymous subclass carries the full Item<BannerAd> generic type, so the parser
     * can build the nested banner instead of a raw map.
     */
    public static Item<BannerAd> parseResult(String jsonString) {
        return ResultParser.parse(jsonString, new TypeToken<Item<BannerAd>>() {
        }.getType());
    }
}
