/*
 * Describes one topic image entry: owner, title, subject id, text and images. parseList reads a
 * bare JSON array with a plain Gson, so no ext data from a result wrapper is applied.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.List;

public class TopicImage extends BaseData {

    private static final long serialVersionUID = 7364833673658404953L;

    public String ownerUserId;

    public String title;

    public String subjectId;

    public String[] content;//内容

    public Image[] images;//图片列表

    public int indexInTopicImageList; // The value to help find index in it's attach list

    /**
     * The TypeToken subclass keeps the List<TopicImage> element type, which Gson needs to build
     * each TopicImage.
     */
    public static List<TopicImage> parseList(JsonElement jsonElement) {
        List<TopicImage> models;
        Gson gson = new Gson();
        models = gson.fromJson(jsonElement, new TypeToken<List<TopicImage>>() {
        }.getType());
        return models;
    }
}
