package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.utils.StringUtil;

/**
 * One diary entry (the "current" of Diary.getPrevAndNext / Diary.getRecent). Formerly DiaryMode.
 */
public class DiaryModel extends BaseData {
    /**
     * Field names are the JSON keys Gson fills, so renaming a field stops it from being read.
     */
    public String diaryId;
    public String title;
    public String time;
    public String auth;
    public String status;
    public String ownerUserId;
    public Image[] images;
    public String latitude;
    public String longtitude;
    // the text first, then the supplements added later
    public String[] content;
    public String modifyTime;
    public DiaryData next;
    public DiaryData previous;
    public String showDate;
    public String weather;
    public String type;
    public String cityName;
    public String weatherIcon;
    public String topicId;
    public String topicName;

    public String getCityName() {
        // Empty city names are returned as null so callers need only one check.
        if(StringUtil.isEmpty(cityName)) return null;
        return cityName;

    }

    public String getDiaryId() {
        return diaryId;
    }

    public String getShowDate() {
        return showDate;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The main text, the first element of content; "" when there is none.
     */
    public String getContent() {
        // The first element is returned as it is and may itself be null.
        return content == null || content.length == 0 ? "" : content[0];
    }

    /**
     * The main text followed by its supplements; never null.
     */
    public String[] getAllContent() {
        // The array itself is returned, so changes made by the caller change this model.
        return content == null ? new String[0] : content;
    }

    public Image[] getImages() {
        return images;
    }

    public String getAuth() {
        return auth;
    }

    public String getWeatherIcon() {
        return weatherIcon;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public DiaryData getNext() {
        return next;
    }

    public void setNext(DiaryData next) {
        // The neighbours are plain fields; the setters only replace the reference.
        this.next = next;
    }

    public DiaryData getPrevious() {
        return previous;
    }

    public void setPrevious(DiaryData previous) {
        this.previous = previous;
    }

    /**
     * The neighbouring entry: its id and its date as "yyyyMMdd". Static, so Gson can create it.
     */
    public static class DiaryData {
        public String diaryId;
        public String showDate;
    }
}
