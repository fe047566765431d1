/*
 * Models a feature entry with icon sign, color and feature text as strings. parseList uses Gson to
 * convert a JSON array into a list of them and returns null for null input.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

public class FeatureX extends BaseData {
    public String iconSign;
    public String color;
    public String feature;

    public static List<FeatureX> parseList(JsonElement data){
        List<FeatureX> lst = new ArrayList<>();
        Gson gson = new Gson();
        List<FeatureX> groups = gson.fromJson(data, new TypeToken<List<FeatureX>>(){}.getType());
        return groups;
    }
}
