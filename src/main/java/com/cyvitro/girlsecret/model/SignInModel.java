/*
 * Describes sign-in state: monthly and recent records, the sign date, a tip and the rewards
 * granted. Both parsers use a plain new Gson instead of ResultParser. One reads a list from a
 * JsonElement, and the other reads a single model from a string.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

public class SignInModel extends BaseData {
    public String monthly;
    public String recently;
    public List<Reward> reward;
    public String signDate;

    private String tips;

    /**
     * Inside this file the name Reward means this inner class. The reward field therefore holds
     * these objects, not the top-level model Reward.
     */
    public class Reward extends BaseData{
        public String reward;
        public String rewardType;
        public String rewardBase;
    }

    public static List<SignInModel> parseList(JsonElement data) {
        List<SignInModel> models = new ArrayList<SignInModel>();
        Gson gson=new Gson();
        models = gson.fromJson(data,new TypeToken<List<SignInModel>>(){}.getType());
        return models;
    }

    public static SignInModel parseSignMoDel(String data){
        SignInModel model;
        Gson gson=new Gson();
        model = gson.fromJson(data,SignInModel.class);
        return model;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }
}
