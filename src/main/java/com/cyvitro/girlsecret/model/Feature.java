/*
 * One feature with its text, icon sign and color, parsed from a JSON array with Gson.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:特征
 * @ClassName:Feature
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Feature extends BaseData {
    private static final long serialVersionUID = 2693486720267151005L;
    public String feature;
    public String iconSign;
    public String color;

    /**
     * Gson fills each element by field name, so the JSON keys must be feature, iconSign and color.
     * A null element returns null.
     */
    public static List<Feature> parseList(JsonElement data) {
        List<Feature> list = new ArrayList<Feature>();
        Gson gson = new Gson();
        list = gson.fromJson(data, new TypeToken<List<Feature>>() {

        }.getType());
        return list;
    }

}
