/*
 * Holds one album record with every field kept as a string, and turns a JSON array into a list of
 * albums with Gson. Callers read fields through the getters. isOpen is the only derived value, and
 * it is taken from the auth field.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.List;

/**
 * @Description: 专辑
 */
public class Album extends BaseData {

    private String valid;
    private String groupId;
    private String time;
    private String groupName;
    private String isIcon;
    private String ownerUserId;
    private String auth;
    private String imageSign;

    public void setValid(String valid) {
        this.valid = valid;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setIsIcon(String isIcon) {
        this.isIcon = isIcon;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setImageSign(String imageSign) {
        this.imageSign = imageSign;
    }

    public String getValid() {
        return valid;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTime() {
        return time;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getIsIcon() {
        return isIcon;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public String getAuth() {
        return auth;
    }

    public String getImageSign() {
        return imageSign;
    }

    /**
     * True only when auth is exactly "O". A null auth, any other letter or a lowercase "o" all
     * give false, because equals is case-sensitive and the literal is the receiver.
     */
    public boolean isOpen() {
        return "O".equals(getAuth());
    }


    /**
     * The anonymous TypeToken subclass keeps the List<Album> element type at runtime, so Gson
     * builds Album objects instead of maps. A null json element gives null, not an empty list.
     */
    public static List<Album> parseList(JsonElement json) {
        Gson gson = new Gson();
        List<Album> list = gson.fromJson(json, new TypeToken<List<Album>>() {

        }.getType());
        return list;
    }

}
