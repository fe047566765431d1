/*
 * Describes one calendar cell of a diary: the diary id, the shown date with its day, month and
 * year strings, tags, and a display tag and icon. The getters and setters pass straight through to
 * the public fields, so both ways read and write the same state. parseList turns a JSON array into
 * a list with Gson.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 日记日历
 * @ClassName:DiaryCalendar
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class DiaryCalendar extends BaseData {
    private static final long serialVersionUID = 45377891434043387L;
    public String diaryId;
    public String showDate;
    public String day;
    public String month;
    public String year;
    public String[] tags;
    public String dispTag;
    public String dispIcon;


    public String getDiaryId() {
        return diaryId;
    }

    public void setDiaryId(String diaryId) {
        this.diaryId = diaryId;
    }


    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }


    public String getDay() {
        return day;
    }


    public void setDay(String day) {
        this.day = day;
    }


    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }


    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }


    /**
     * Returns the array itself, not a copy, so changes the caller makes show up in this object.
     */
    public String[] getTags() {
        return tags;
    }

    /**
     * Stores the caller's array by reference, so later edits to that array change this object's
     * tags.
     */
    public void setTags(String[] tags) {
        this.tags = tags;
    }


    public String getDispTag() {
        return dispTag;
    }

    public void setDispTag(String dispTag) {
        this.dispTag = dispTag;
    }


    public String getDispIcon() {
        return dispIcon;
    }

    public void setDispIcon(String dispIcon) {
        this.dispIcon = dispIcon;
    }


    /**
     * The result is exactly what Gson builds. A null element gives null, so callers must handle
     * that case instead of an empty list.
     */
    public static List<DiaryCalendar> parseList(JsonElement data) {
        List<DiaryCalendar> list = new ArrayList<DiaryCalendar>();
        Gson gson = new Gson();
        list = gson.fromJson(data, new TypeToken<List<DiaryCalendar>>() {

        }.getType());
        return list;
    }

}
