/*
 * Holds unread counts per message category as strings and reads them as numbers, using "0" for
 * missing values. Each getter passes its field through isEmpty, the Int getters parse that result,
 * and IsHaveNewMessage sums five of them to decide whether anything is new.
 */
package com.cyvitro.girlsecret.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.cyvitro.girlsecret.model.base.BaseData;

public class NewMessageMode extends BaseData {
    public String opinion;
    public String friend;
    public String system;
    public String comment;
    public String dew;
    public String task;
    public String topicFollow;

    public String getComment() {
        return isEmpty(comment);
    }

    public String getOpinion() {
        return isEmpty(opinion);
    }

    public String getSystem() {
        return isEmpty(system);
    }

    public String getTopicFollow() {
        return isEmpty(topicFollow);
    }

    public void setTopicFollow(String topicFollow) {
        this.topicFollow = topicFollow;
    }

    public String getFriend() {
        return isEmpty(friend);
    }

    public String getDew() {
        return isEmpty(dew);
    }

    public void setDew(String dew) {
        this.dew = dew;
    }

    public String getTask() {
        return isEmpty(task);
    }

    public void setTask(String task) {
        this.task = task;
    }

    /**
     * A null element returns null, not a model with "0" counts.
     */
    public static NewMessageMode parse(JsonElement data) {
        return new Gson().fromJson(data, NewMessageMode.class);
    }

    /**
     * Integer.parseInt throws NumberFormatException if the count is not a whole number, for
     * example "1.0".
     */
    public int getCommentInt() {
        return Integer.parseInt(isEmpty(comment));
    }

    public int getOpinionInt() {
        return Integer.parseInt(isEmpty(opinion));
    }

    public int getSystemInt() {
        return Integer.parseInt(isEmpty(system));
    }

    public int getFriendInt() {
        return Integer.parseInt(isEmpty(friend));
    }

    public int getTopicFollowInt() {
        return Integer.parseInt(isEmpty(topicFollow));
    }

    /**
     * Returns "0" for a null or empty string and the value itself otherwise, so the parsers never
     * see an empty string.
     */
    public String isEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            return "0";
        }
        return str;
    }

    /**
     * Sums only comment, opinion, system, friend and topicFollow; dew and task are left out. For
     * example, comment "2" with the rest missing gives 2 + 0 + 0 + 0 + 0 = 2, so the result is
     * true.
     */
    public boolean IsHaveNewMessage() {
        return getCommentInt() + getOpinionInt() + getSystemInt() + getFriendInt() + getTopicFollowInt() > 0;
    }
}
