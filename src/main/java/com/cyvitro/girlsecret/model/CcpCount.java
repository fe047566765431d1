/*
 * Holds per-ID counters parsed from JSON for likes, comments, favorites, visits and settings, each
 * a map from ID string to count. Getters treat a missing map or a missing ID as 0 and never create
 * a map. The synchronized increase and decrease methods create their map on first use, then read,
 * adjust and store the count and return the new value. They share the instance lock, but the
 * getters do not take it. Visit counts can only be read here.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 云通讯统计数据
 */
public class CcpCount implements Serializable {

    private static final long serialVersionUID = 4918012308284155081L;

    @SerializedName("subjectLiked")
    public Map<String, Integer> mRingLikeMap;

    @SerializedName("subjectCommented")
    public Map<String, Integer> mRingCommentMap;

    @SerializedName("subjectFavoed")
    public Map<String, Integer> mRingFavMap;

    @SerializedName("visit")
    public Map<String, Integer> mRingPlayMap;

    @SerializedName("setting")
    public Map<String, Integer> mRingUseMap;

    public int getLikeCount(final String id) {
        return mRingLikeMap == null ? 0 : getInteger(mRingLikeMap, id);

    }

    public synchronized int increaseLikeCount(final String id) {
        if (mRingLikeMap == null) {
            mRingLikeMap = new HashMap<String, Integer>();
        }
        // An ID not yet in the map reads as 0, so the first like stores and returns 1.
        int val = getInteger(mRingLikeMap, id);

        // add
        val++;
        mRingLikeMap.put(id, val);
        return val;

    }

    public int getCommentCount(final String id) {
        return mRingCommentMap == null ? 0 : getInteger(mRingCommentMap, id);

    }

    public synchronized int increaseCommentCount(final String id) {
        if (mRingCommentMap == null) {
            mRingCommentMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingCommentMap, id);

        // add
        val++;
        mRingCommentMap.put(id, val);
        return val;

    }

    public int getFavCount(final String id) {
        return mRingFavMap == null ? 0 : getInteger(mRingFavMap, id);

    }

    public synchronized int increaseFavCount(final String id) {
        if (mRingFavMap == null) {
            mRingFavMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingFavMap, id);

        // add
        val++;
        mRingFavMap.put(id, val);
        return val;
    }

    public synchronized int decreaseFavCount(final String id) {
        if (mRingFavMap == null) {
            mRingFavMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingFavMap, id);

        // subtract, never below zero
        val--;
        // Clamped at zero: a missing ID or a count of 0 gives -1, which is stored as 0, while a
        // count of 3 becomes 2.
        val = Math.max(0, val);
        mRingFavMap.put(id, val);
        return val;
    }

    public int getPlayCount(final String id) {
        return mRingPlayMap == null ? 0 : getInteger(mRingPlayMap, id);

    }

    public int getUseCount(final String id) {
        return mRingUseMap == null ? 0 : getInteger(mRingUseMap, id);

    }

    public synchronized int increaseUseCount(final String id) {
        if (mRingUseMap == null) {
            mRingUseMap = new HashMap<String, Integer>();
        }
        int val = getInteger(mRingUseMap, id);

        // add
        val++;
        mRingUseMap.put(id, val);
        return val;
    }

    /**
     * Unboxes the stored count and maps an absent key or a null value to 0. All getters and
     * updaters read counts through this method.
     */
    private int getInteger(final Map<String, Integer> map, final String key) {
        Integer val = map.get(key);
        return val == null ? 0 : val;
    }

}
