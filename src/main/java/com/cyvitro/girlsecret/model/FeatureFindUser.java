/*
 * Describes a user matched by features, with distance, similarity and a list of Track entries, and
 * attaches the matched user's profile when read from a list response. The JsonElement parseList
 * uses plain Gson and does no user lookup itself. The String overload goes through ResultParser as
 * an ItemList and returns its datas, and the callback sets mUser by otherUserId.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.ItemList;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:特征找人
 * @ClassName:FeatureFindUser
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class FeatureFindUser extends BaseData {
    private static final long serialVersionUID = 6624625229075974323L;

    public String type;
    public List<Track> track;
    public String loginTime;
    public String distance;
    public String similarity;
    public String userId;
    public String otherUserId;
    public String questionId;
    public String answerId;

    public User mUser = new User();

    /**
     * The lookup is keyed on otherUserId, not userId, so mUser is the other side of the match. The
     * unchecked cast needs an ItemList of this type.
     */
    @Override
    public <T> void afterGsonParseListCallback(ItemList<T> ilRes) {
        ItemList<FeatureFindUser> friendListRes = (ItemList<FeatureFindUser>) ilRes;

        mUser = friendListRes.getExt().getUser(otherUserId);
    }

    /**
     * A non-static inner class for one track item. The _type field keeps its underscore, so it
     * maps to a JSON key with exactly that name.
     */
    public class Track {
        public String id;
        public String content;
        public String title;
        public String time;
        public String _type;
    }

    /**
     * Only parses the array, so mUser stays the empty default User on every element.
     */
    public static List<FeatureFindUser> parseList(JsonElement data) {
        List<FeatureFindUser> list = new ArrayList<FeatureFindUser>();
        Gson gson = new Gson();
        list = gson.fromJson(data, new TypeToken<List<FeatureFindUser>>() {

        }.getType());
        return list;
    }


    public static ItemList<FeatureFindUser> parseListResult(String jsonString) {
        return ResultParser.parseList(jsonString, new TypeToken<ItemList<FeatureFindUser>>() {
        }.getType());
    }

    public static List<FeatureFindUser> parseList(String jsonString) {
        ItemList<FeatureFindUser> questionRes = parseListResult(jsonString);
        List<FeatureFindUser> contentList = questionRes.datas();
        return contentList;
    }

}
