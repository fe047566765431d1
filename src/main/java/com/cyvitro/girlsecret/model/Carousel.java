/*
 * Describes one carousel slide (title, cover image sign, action, params and id) and parses a JSON
 * array of slides with Gson. It does not extend BaseData, and a null element gives null from
 * parseList.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * @Description: 轮播
 * @ClassName:Carousel
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Carousel {

    public String title;
    public String coverImageSign;
    public String action;
    public String params;
    public String id;

    public static List<Carousel> parseList(JsonElement json) {
        Gson gson = new Gson();
        List<Carousel> list = gson.fromJson(json, new TypeToken<List<Carousel>>() {
        }.getType());
        return list;
    }

}
