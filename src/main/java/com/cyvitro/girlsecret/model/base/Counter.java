/*
 * Holds per-ID counts sent by the server: likes, dislikes, comments, favorites and visits keyed by
 * subject ID, and likes keyed by comment ID. Each getter looks up its own map. It returns 0 when
 * that map was not sent or has no entry for the ID, so callers never handle null.
 */
package com.cyvitro.girlsecret.model.base;

import java.util.HashMap;

public class Counter extends BaseData {

    private static final long serialVersionUID = 7988063789246146538L;
    /**
     * No method here writes these maps; they arrive already filled when the Counter inside a
     * parsed ext is read.
     */
    private HashMap<String, Integer> subjectLiked;
    private HashMap<String, Integer> subjectDisLiked;
    private HashMap<String, Integer> subjectCommented;
    private HashMap<String, Integer> subjectFavoed;

    private HashMap<String, Integer> visit;

    private HashMap<String, Integer> subjectCommentLiked; // 评论被赞

    public Counter() {
    }

    /**
     * Example: with subjectLiked {"s1":3}, getLiked("s1") returns 3 and getLiked("s2") returns 0;
     * a null map also gives 0.
     */
    public int getLiked(String sbjId) {
        if (subjectLiked != null) {
            Integer lf = subjectLiked.get(sbjId);
            if (lf != null) return lf;
        }

        return 0;
    }

    public int getDisLiked(String subjectId) {
        if (subjectDisLiked != null) {
            Integer lf = subjectDisLiked.get(subjectId);
            if (lf != null) return lf;
        }
        return 0;
    }

    public int getCommented(String subjectId) {
        if (subjectCommented != null) {
            Integer lf = subjectCommented.get(subjectId);
            if (lf != null) return lf;
        }

        return 0;
    }

    public int getFavoed(String subjectId) {
        if (subjectFavoed != null) {
            Integer lf = subjectFavoed.get(subjectId);
            if (lf != null) return lf;
        }

        return 0;
    }

    public int getVisit(String subjectId) {
        if (visit != null) {
            Integer v = visit.get(subjectId);
            if (v != null) return v;
        }

        return 0;
    }

    /**
     * Keyed by comment ID rather than subject ID, unlike the other counters.
     */
    public int getCommentLiked(String commentId) {
        if (subjectCommentLiked != null) {
            Integer lf = subjectCommentLiked.get(commentId);
            if (lf != null) return lf;
        }

        return 0;
    }
}
