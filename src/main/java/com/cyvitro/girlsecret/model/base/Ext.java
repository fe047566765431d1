/*
 * Carries the "ext" block of a reply: the viewer's like, dislike and favorite flags per ID, users
 * and subjects by ID, login info, bound SNS accounts and a Counter. The flag lookups treat a
 * missing map or entry as false and any positive value as true. User and subject lookups fall back
 * to a new empty object instead of null, while getCounter and getLogin pass null through.
 */
package com.cyvitro.girlsecret.model.base;

import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;

import java.io.Serializable;
import java.util.HashMap;

public class Ext implements Serializable {

    private static final long serialVersionUID = 3540748528579106404L;

    /**
     * Each flag map holds an integer per ID, not a boolean; only values above 0 count as set.
     */
    private HashMap<String, Integer> isLike;
    private HashMap<String, Integer> isTopicLike;
    private HashMap<String, Integer> isCommentLike;

    private HashMap<String, Integer> isDisLike;
    private HashMap<String, Integer> isFav;

    private HashMap<String, User> user;

    private HashMap<String, Subject> subject;
    private UserInfo login;
    // the user's bound third-party (SNS) accounts, kept as the server sends them
    private Object userSnsUsers;

    private Counter counter;

    public Ext() {

    }


    /**
     * Example: isTopicLike {"t1":1,"t2":0} gives true for "t1", false for "t2" and false for an
     * absent ID.
     */
    public boolean isTopicLike(String subjectId) {
        if (isTopicLike != null) {
            Integer lf = isTopicLike.get(subjectId);
            if (lf != null) return lf > 0;
        }
        return false;
    }

    public boolean isLike(String sbjId) {
        if (isLike != null) {
            Integer lf = isLike.get(sbjId);
            if (lf != null) return lf > 0;
        }
        return false;
    }

    public boolean isDisLike(String subjectId) {
        if (isDisLike != null) {
            Integer lf = isDisLike.get(subjectId);
            if (lf != null) return lf > 0;
        }
        return false;
    }

    public boolean isFav(String subjectId) {
        if (isFav != null) {
            Integer lf = isFav.get(subjectId);
            if (lf != null) return lf > 0;
        }
        return false;
    }

    public boolean isCommentLike(String commentId) {
        if (isCommentLike != null) {
            Integer lf = isCommentLike.get(commentId);
            if (lf != null) return lf > 0;
        }
        return false;
    }

    /**
     * An unknown ID yields a fresh blank User that is not stored, so changes to it are not kept in
     * the map.
     */
    public User getUser(String userId) {
        if (user != null) {
            User u = user.get(userId);
            if (u != null) return u;
        }
        return new User();
    }

    /**
     * Unlike the user and subject lookups, this returns null when the server sent no counter.
     */
    public Counter getCounter() {
        if (counter != null) return counter;
        return null;
    }

    /**
     * Same fallback as getUser: a missing map or ID gives a new, unstored Subject.
     */
    public Subject getSubject(String subjectId) {
        if (subject != null) {
            Subject sbj = subject.get(subjectId);
            if (sbj != null) return sbj;
        }
        return new Subject();
    }

    /**
     * Returns the same field as getMyInfo; null when no login block was sent.
     */
    public UserInfo getLogin() {
        return login;
    }

    /**
     * The logged-in user's info; UserQQ.getLoginInfo sends it under "login".
     */
    public UserInfo getMyInfo() {
        return login;
    }

    public Object getUserSnsUsers() {
        return userSnsUsers;
    }
}
