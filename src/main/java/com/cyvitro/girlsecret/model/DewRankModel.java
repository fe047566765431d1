/*
 * One row of a ranking list, with its rank, status, count, type, user and owner, parsed from a
 * JSON array with Gson.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:甘露排行
 * @ClassName:DewRankModel
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class DewRankModel extends BaseData {
    public String ranking;
    public String status;
    public String count;
    public String type;
    public User user;
    public String ownerUserId;

    /**
     * Returns whatever Gson builds from data, so a null element gives null, not an empty list. The
     * user field is null unless the JSON row carries a user object.
     */
    public static List<DewRankModel> parseList(JsonElement data) {
        List<DewRankModel> list = new ArrayList<DewRankModel>();
        Gson gson = new Gson();
        list = gson.fromJson(data, new TypeToken<List<DewRankModel>>() {

        }.getType());
        return list;
    }


}
