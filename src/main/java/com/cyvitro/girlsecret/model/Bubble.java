/*
 * Represents a bubble post and fills in its author from the extra data sent with a list response.
 * parseListResult reads the whole response as an ItemList, and parseList returns only its datas.
 * The callback swaps the placeholder mUser for the user matched by ownerUserId.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.ItemList;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.List;

/**
 * @Description:  花瓣
 * @ClassName:Bubble
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Bubble extends BaseData {

    private static final long serialVersionUID = -3266675076313601658L;
    public String content;
    public String time;
    public String status;
    public String cityNum;
    public String ownerUserId;
    /**
     * Starts as an empty User, so mUser is not null before the callback replaces it.
     */
    public User mUser = new User();

    /**
     * Casts the generic list result to ItemList<Bubble> without a check, so it must only be given
     * a bubble list. The user lookup is keyed on ownerUserId.
     */
    @Override
    public <T> void afterGsonParseListCallback(ItemList<T> ilRes) {
        ItemList<Bubble> bubbleListRes = (ItemList<Bubble>) ilRes;

        mUser = bubbleListRes.getExt().getUser(ownerUserId);

    }


    public static ItemList<Bubble> parseListResult(String jsonString) {
        return ResultParser.parseList(jsonString, new TypeToken<ItemList<Bubble>>() {
        }.getType());
    }

    public static List<Bubble> parseList(String jsonString) {
        ItemList<Bubble> res = parseListResult(jsonString);
        List<Bubble> contentList = res.datas();
        return contentList;
    }
}
