/*
 * Models a subject entry parsed from JSON, together with the per-user state and counts the
 * response carries beside it. Given the wrapper result, the afterGsonParse callbacks copy the
 * owner User from its ext data. They also copy the like, dislike, comment, favourite and visit
 * counters and the current user's like, dislike and favourite flags, looked up by ownerUserId and
 * subjectId. parse and parseList unwrap the ResultParser results and fall back to an empty Subject
 * or an empty list. parseOtherList reads a bare JSON array with Gson.
 */
package com.cyvitro.girlsecret.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Counter;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ItemList;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.ArrayList;
import java.util.List;

public class Subject extends BaseData {

    private static final long serialVersionUID = -1924624453996080668L;


    /**
     * These are the two values of anonymous. isAnonymous matches SUBJECT_ANONYMOUS ignoring case,
     * so "y" also counts as anonymous.
     */
    public static final String SUBJECT_ANONYMOUS = "Y";

    public static final String SUBJECT_REALNAME = "N";

    public boolean isTodayTopic = false;

    public String topicName;

    public String title;

    public String ownerUserId;

    public String subjectId;

    public String[] content;

    public String[] tags;

    public String weather;

    public int time;

    public double latitude;

    public double longtitude;

    public String cityName;

    public Vote vote;

    public Answer[] answer;

    public String auth;

    public String imgSign;//客户端使用的话题封面图片

    public String mediaSign;//大图

    public String hotValue;

    public String sex;//性别

    public String anonymous;//是否匿名话题

    //用户设置信息
    public boolean mIsLike;

    public boolean mIsDisLike;

    public boolean mIsFavo;

    public Count mCount = new Count();

    public int cityNum;

    public User mUser = new User();

    public List<SubjectTopicModel> recommend;//推荐的话题

    public String type;//话题类型

    public int totalCount;//用户参与投票总数

    public int commentTime;//评论时间

    public int userVoteIndex;//用户是否投票

    public int otherTargetId;

    public String otherTarget;//话题类型 Diary：日记

    public String coverImageSign;

    public Image[] images;//图片列表

    public String topicId;
    public String url;

    public int happenTime;//발생 시간

    /**
     * Never returns null. When mUser is null, each call yields a new User that is not stored back,
     * so changes made to it are not kept.
     */
    public User getUser() {
        if (mUser == null) {
            return new User();
        }
        return mUser;
    }

    /**
     * Maps both null and the empty string to null, so callers only need to test for null.
     */
    public String getCityName() {
        if (TextUtils.isEmpty(cityName)) {
            return null;
        } else {
            return cityName;
        }
    }

    /**
     * Returns only the first content entry. A null array gives an empty string instead.
     */
    public String getContent() {
        if (content == null) {
            return "";
        } else {
            return content[0];
        }
    }

    public boolean isAnonymous() {
        return SUBJECT_ANONYMOUS.equalsIgnoreCase(anonymous);
    }

    /**
     * ownerUserId must hold a value Integer.parseInt accepts, or a NumberFormatException is
     * thrown.
     */
    public boolean isOwner() {
        return Integer.parseInt(ownerUserId) == UserManager.getUserId();
    }


    public boolean isDiary() {
        return "Diary".equals(otherTarget);
    }


    public static ItemList<Subject> parseListResult(String jsonString) {
        return ResultParser.parseList(jsonString, new TypeToken<ItemList<Subject>>() {
        }.getType());
    }


    /**
     * Returns an empty list instead of null when ResultParser yields no result.
     */
    public static List<Subject> parseList(String jsonString) {
        ItemList<Subject> subjectRes = parseListResult(jsonString);

        if (subjectRes == null) {
            return new ArrayList<>();
        }
        return subjectRes.datas();
    }

    /**
     * The unchecked cast assumes the wrapper holds Subjects. The counts are stored in mCount as
     * text through string concatenation. When the ext has no counter, mCount keeps the values it
     * already had.
     */
    @Override
    public <T> void afterGsonParseCallback(Item<T> iRes) {
        Item<Subject> itemRes = (Item<Subject>) iRes;
        mUser = itemRes.getExt().getUser(ownerUserId);

        Counter counter = itemRes.getExt().getCounter();
        if (counter != null) {
            mCount.subjectLiked = counter.getLiked(subjectId) + "";
            mCount.subjectDisLiked = counter.getDisLiked(subjectId) + "";
            mCount.subjectCommented = counter.getCommented(subjectId) + "";
            mCount.subjectFavoed = counter.getFavoed(subjectId) + "";
            mCount.visit = counter.getVisit(subjectId) + "";
        }

        mIsLike = itemRes.getExt().isLike(subjectId);
        mIsDisLike = itemRes.getExt().isDisLike(subjectId);
        mIsFavo = itemRes.getExt().isFav(subjectId);
    }

    /**
     * Repeats the steps of afterGsonParseCallback but reads the ext of a list result. Each Subject
     * in a list therefore pulls its own user, counts and flags by its own ownerUserId and
     * subjectId.
     */
    @Override
    public <T> void afterGsonParseListCallback(ItemList<T> ilRes) {
        ItemList<Subject> ubRes = (ItemList<Subject>) ilRes;
        mUser = ubRes.getExt().getUser(ownerUserId);

        Counter counter = ubRes.getExt().getCounter();
        if (counter != null) {
            mCount.subjectLiked = counter.getLiked(subjectId) + "";
            mCount.subjectDisLiked = counter.getDisLiked(subjectId) + "";
            mCount.subjectCommented = counter.getCommented(subjectId) + "";
            mCount.subjectFavoed = counter.getFavoed(subjectId) + "";
            mCount.visit = counter.getVisit(subjectId) + "";
        }

        mIsLike = ubRes.getExt().isLike(subjectId);
        mIsDisLike = ubRes.getExt().isDisLike(subjectId);
        mIsFavo = ubRes.getExt().isFav(subjectId);
    }



    public static Item<Subject> parseResult(String jsonString) {
        return ResultParser.parse(jsonString, new TypeToken<Item<Subject>>() {
        }.getType());
    }

    /**
     * Yields a new empty Subject when parsing returns null, so callers always get an object. res()
     * is read only when a result exists.
     */
    public static Subject parse(String jsonString) {
        Item<Subject> subjectRes = parseResult(jsonString);
        return subjectRes == null ? new Subject() : subjectRes.res();
    }


    /**
     * Does not go through ResultParser, so the ext callbacks above are not run for these Subjects.
     */
    public static List<Subject> parseOtherList(JsonElement jsonElement) {
        List<Subject> models;
        Gson gson = new Gson();
        models = gson.fromJson(jsonElement, new TypeToken<List<Subject>>() {
        }.getType());
        return models;
    }

    public class Vote {
        public String[] answer;
        public String totalCount;
    }
}
