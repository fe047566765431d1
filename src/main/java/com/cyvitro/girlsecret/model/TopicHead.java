/*
 * Holds the header of a topic page: owner, name, photo and counts. parse returns the ResultParser
 * wrapper. afterGsonParseCallback fills createUser and mIsTopicLike from the wrapper's ext, keyed
 * by ownerUserId and topicId.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;

public class TopicHead extends BaseData {

    private static final long serialVersionUID = -2999068999567847366L;


    public String ownerUserId;

    public String topicId;

    public String name;

    public String topicPhotoSign;

    public String subjectCount;

    public String topicPhotoCount;

    public String topicLikeCount;

    public User createUser;

    public boolean mIsTopicLike;

    /**
     * Returns the whole Item wrapper, not the TopicHead itself, so callers take the model out of
     * it.
     */
    public static Item<TopicHead> parse(String jsonString) {
        return ResultParser.parse(jsonString, new TypeToken<Item<TopicHead>>(){}.getType());
    }

    @Override
    public <T> void afterGsonParseCallback(Item<T> iRes) {
        Item<TopicHead> itemRes = (Item<TopicHead>) iRes;

        createUser = itemRes.getExt().getUser(ownerUserId);
        mIsTopicLike = itemRes.getExt().isTopicLike(topicId);
    }
}
