/*
 * Models a page of diary entries, each a Datas record with images, text lines, location and status
 * fields. A static parser turns a JSON array into a list of those records with Gson. The outer
 * count and datas fields are not used by the parser, which works only on the element it is given.
 */
package com.cyvitro.girlsecret.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

public class Calendar extends BaseData {
    public String count;
    public List<Datas> datas;

    /**
     * This is a non-static inner class, so any instance built in code needs an enclosing Calendar.
     * content and images are arrays, so they parse from JSON arrays.
     */
    public class Datas extends BaseData {
        public Image[] images;
        public String contentSign;
        public String modifyTime;
        public String latitude;
        public String longtitude;
        public String status;
        public String weather;
        public String diaryId;
        public String showDate;
        public String type;
        public String time;
        public String subjectId;
        public String title;
        public String ownerUserId;
        public String[] content;
        public String imageListSign;
        public String cityNum;
        public String imgSign;
        public String auth;
        public String anonymous;

    }

    public static List<Calendar.Datas> parseList(JsonElement data) {
        List<Calendar.Datas> list = new ArrayList<Calendar.Datas>();

        Gson gson = new Gson();
        // Returns the fresh empty list when the element is null or its text is empty, so Gson is
        // never called on nothing in those cases.
        if (data == null || TextUtils.isEmpty(data.toString())) {
            return list;
        }

        list = gson.fromJson(data, new TypeToken<List<Datas>>() {

        }.getType());
        return list;
    }


}
