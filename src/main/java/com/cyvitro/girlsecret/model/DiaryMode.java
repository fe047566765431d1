package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.utils.StringUtil;

public class DiaryMode extends BaseData {
    public String diaryId;
    public String title;
    public String time;
    public String auth;
    public String status;
    public String ownerUserId;
    public Image[] images;
    public String latitude;
    public String longtitude;
    public String[] content;
    public String modifyTime;
    public DiaryData next;
    public DiaryData previous;
    public String showDate;
    public String weather;
    public String type;
    public String cityName;
    public String weatherIcon;

    public String getCityName() {
        // Empty city names are returned as null so callers need only one check.
        if(StringUtil.isEmpty(cityName)) return null;
        return cityName;

    }
    /**
     * Inner, not static, class: creating it needs an enclosing DiaryMode.
     */
    public class DiaryData{
        public String diaryId;
        public String showDate;
    }
}
