/*
 * One friend entry with ids, similarity, login time, coordinates and distance, parsed from a JSON
 * array with Gson.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 朋友
 * @ClassName:FriendModel
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class FriendModel extends BaseData {
    private static final long serialVersionUID = 8828646179574610606L;
    public String otherUserId;
    public String similarity;
    public String loginTime;
    public String latitude;
    public String longtitude;
    /**
     * distance is the only numeric field, so a value that is not a number makes the parse fail.
     */
    public double distance;
    public String userId;

    /**
     * A null element makes this return null, not an empty list.
     */
    public static List<FriendModel> parseList(JsonElement data) {
        List<FriendModel> list = new ArrayList<FriendModel>();
        Gson gson = new Gson();
        list = gson.fromJson(data, new TypeToken<List<FriendModel>>() {

        }.getType());
        return list;
    }
}
