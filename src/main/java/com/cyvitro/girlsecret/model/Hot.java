/*
 * Records a heat value for a target at a time, and parses a JSON array of such records with Gson.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.List;

/**
 * @Description:热度
 * @ClassName:Hot
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Hot extends BaseData {
    private static final long serialVersionUID = -5400740901908882452L;
    /**
     * time is an int while hotValue stays a string, so only time must be a number when parsing.
     */
    public int time;
    public String target;
    public String hotValue;

    public static List<Hot> parseList(JsonElement json) {
        Gson gson = new Gson();
        List<Hot> list = gson.fromJson(json, new TypeToken<List<Hot>>() {
        }.getType());
        return list;
    }
}
