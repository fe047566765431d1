package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

/**
 * One visit to a user's home page, an element of Visits. The visitor's portrait, name and level
 * are copied in from the response's ext users (Visits.parse, User.parse).
 */
public class Visit extends BaseData {

    /**
     * Fixed so serialized copies stay readable when fields are added.
     */
    private static final long serialVersionUID = -7312090856474384411L;

    private String userId;
    private String portraitSign;
    private String userName;
    private String userLevel;
    private String refer;
    private String time;
    // "O" is public (shown to others), anything else hidden
    private String auth;

    public String getUserId() {
        return userId;
    }

    public String getPortraitSign() {
        return portraitSign;
    }

    /**
     * The setters let parsing copy the visitor's details in from the ext users.
     */
    public void setPortraitSign(String portraitSign) {
        this.portraitSign = portraitSign;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }

    public String getRefer() {
        return refer;
    }

    /**
     * Seconds since the epoch, as a numeric string.
     */
    public String getTime() {
        return time;
    }

    /**
     * Compared as "O".equals, so a null auth reads as hidden.
     */
    public boolean isPublic() {
        return "O".equals(auth);
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }
}
