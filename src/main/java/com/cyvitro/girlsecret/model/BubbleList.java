/*
 * Models one bubble post, with owner, city number, content, status and time stored as strings.
 * parseList uses Gson to turn a JSON array into a list of these.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

public class BubbleList extends BaseData {
    public String ownerUserId;
    public String cityNum;
    public String content;
    public String status;
    public String time;

    public static List<BubbleList> parseList(JsonElement data){
        List<BubbleList> lst = new ArrayList<>();
        Gson gson = new Gson();
        // Gson maps the array through the generic list type; a null input gives null.
        List<BubbleList> groups = gson.fromJson(data, new TypeToken<List<BubbleList>>(){}.getType());
        return groups;
    }
}
