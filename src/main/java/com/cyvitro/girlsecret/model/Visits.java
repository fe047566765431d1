/*
 * Holds one page of profile visits with total and today counts. parse reads an Item<Visits>
 * through ResultParser and, for every visit, copies the portrait sign, level and nickname of the
 * ext user with the visit's user id, then returns the res object.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.List;

public class Visits extends BaseData {
    private static final long serialVersionUID = 8489679504760001095L;
    private String count;
    private List<Visit> datas;
    private String todayCount;

    public String getTodayCount() {
        return todayCount;
    }

    public void setTodayCount(String todayCount) {
        this.todayCount = todayCount;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public List<Visit> getDatas() {
        return datas;
    }

    public void setDatas(List<Visit> datas) {
        this.datas = datas;
    }

    public static Visits parse(String jsonString) {
        Item<Visits> itemVisit = ResultParser.parse(
                jsonString, new TypeToken<Item<Visits>>() {
                }.getType());
        List<Visit> visitList = itemVisit.res().getDatas();
        // Requires res with a datas list and an ext entry for every visit's user id; these are
        // read directly.
        for (Visit visit : visitList) {
            User userEXT = itemVisit.getExt().getUser((visit.getUserId()));
            visit.setPortraitSign(userEXT.headImageSign);
            // getLevel gives "0" for a user whose level is null.
            visit.setUserLevel(userEXT.getLevel());
            visit.setUserName(userEXT.nickName);
        }
        return itemVisit.res();
    }
}
