/*
 * Models a topic with its owner, photos, counts and tags, parsed from JSON either as a bare array
 * or through ResultParser. For list results, afterGsonParseListCallback attaches the owner User
 * and the current user's like flag from the result's ext data. It also marks the topic as
 * recommended when its tags contain RECOMMEND_TAG.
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

public class SubjectTopicModel extends BaseData {

    private static final long serialVersionUID = 8815892983253336684L;

    public String ownerUserId;//发起人id

    public String targetId;

    public String topicId;//话题id

    public String topicName;//话题名称

    public String name;

    public String status;

    public String topicPhotoSign;//话题图片ID

    public ArrayList<TopicImage> topicPhotoList;//话题图片

    public int recPos;

    public String recType;

    public int topicPhotoCount;

    public int subjectCount;

    public int topicLikeCount;//点赞数量

    public List<String> tags;//话题标签

    public User mUser;

    public boolean mIsTopicLike;

    public boolean mIsRecommend;

    protected final String RECOMMEND_TAG = "推荐";

    /**
     * Any exception during parsing is printed and swallowed. The list created beforehand, still
     * empty, is then returned.
     */
    public static List<SubjectTopicModel> parseList(JsonElement jsonElement) {
        List<SubjectTopicModel> models = new ArrayList<>();
        try {
            Gson gson = new Gson();
            models = gson.fromJson(jsonElement, new TypeToken<List<SubjectTopicModel>>() {
            }.getType());
        }catch (Exception e){
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Unlike Subject.parseList, this returns null instead of an empty list when ResultParser
     * returns nothing, so callers must check for null.
     */
    public static List<SubjectTopicModel> parseList(String jsonString) {
        List<SubjectTopicModel> models;
        ItemList<SubjectTopicModel> res =  ResultParser.parseList(jsonString, new TypeToken<ItemList<SubjectTopicModel>>(){}.getType());
        models = res != null ? res.datas() : null;
        return models;
    }

    @Override
    public <T> void afterGsonParseListCallback(ItemList<T> ilRes) {
        ItemList<SubjectTopicModel> ubRes = (ItemList<SubjectTopicModel>) ilRes;
        mUser = ubRes.getExt().getUser(ownerUserId);
        mIsTopicLike = ubRes.getExt().isTopicLike(topicId);
        // With no tags, mIsRecommend is not assigned here and keeps its current value.
        if (tags != null) {
            mIsRecommend = tags.contains(RECOMMEND_TAG);
        }
    }
}
