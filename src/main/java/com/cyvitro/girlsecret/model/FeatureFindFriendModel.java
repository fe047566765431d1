/*
 * Groups features for a question. featureX holds full Feature objects and feature holds plain
 * strings, alongside type, questionId, icon sign and color.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 特征找人
 * @ClassName:FeatureFindFriendModel
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class FeatureFindFriendModel extends BaseData {
    private static final long serialVersionUID = -2889457167806387972L;
    public List<Feature> featureX;
    public List<String> feature;
    public String type;
    public String questionId;
    public String iconSign;
    public String color;


    /**
     * Gson builds the nested Feature entries in featureX from their declared List<Feature> type. A
     * null element makes the whole result null.
     */
    public static List<FeatureFindFriendModel> parseList(JsonElement data) {
        List<FeatureFindFriendModel> list = new ArrayList<FeatureFindFriendModel>();
        Gson gson = new Gson();
        list = gson.fromJson(data, new TypeToken<List<FeatureFindFriendModel>>() {

        }.getType());
        return list;
    }
}
