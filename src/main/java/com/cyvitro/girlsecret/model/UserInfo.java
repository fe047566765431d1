/*
 * Keeps the signed-in account's state: identity, sex, tags, roles, right status, ban and login
 * times, chat account, feature answers and settings. Most accessors read or write a field
 * directly. getSex and getSPSSID pass through StringUtil.makeSafe, and getFeatureX hands back a
 * new empty list when none is set. The boolean checks derive sex, admin, girl right, talent and
 * answer completion from those fields.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserInfo extends BaseData {
    /**
     * Right status codes; haveGirlRight grants the right for P and R.
     */
    public static final String RIGHT_F = "F";
    public static final String RIGHT_N = "N";
    public static final String RIGHT_P = "P";
    public static final String RIGHT_R = "R";

    public static final String THIRD_TYPE_SDID = "SDID";
    public static final String SEX_MALE = "M";
    public static final String SEX_FEMALE = "F";

    private static final long serialVersionUID = 4225619017058145167L;

    /**
     * Starts empty rather than null and is read through StringUtil.makeSafe.
     */
    private String SPSSID = "";

    /**
     * Numeric here, while User keeps userId as text.
     */
    private int userId;
    private String nickName;
    //表示男生或女生M/F
    private String sex;
    private String[] tags;
    private boolean newUser;
    private String headImageSign;
    private int level;
    public UserSetting setting;
    private String thirdType;
    private String[] roles;
    /**
     * loginTime and banPostTime are held as int here, unlike the string banPostTime in User.
     */
    private int loginTime;
    private int banPostTime;
    private boolean isLogin;
    private boolean isSDIDUsed;
    private int talent;

    private User.CCPAccount ccpAccount;

    private String rightStatus;

    public boolean showBrowsing;

    // JSON of the msg that came with the last login info
    public String customData;
    // the bound third-party accounts from ext.userSnsUsers
    private Object microBlogInfo;

    public void setMicroBlogInfo(Object microBlogInfo) {
        this.microBlogInfo = microBlogInfo;
    }

    public List<Feature> featureX;

    public boolean isBoy() {
        return StringUtil.equalsIgnoreCase(getSex(), SEX_MALE);
    }

    public boolean isGirl() {
        return StringUtil.equalsIgnoreCase(getSex(), SEX_FEMALE);
    }

    public boolean isSexUnknown() {
        // Any sex value other than M or F, ignoring case, counts as unknown.
        return !isBoy() && !isGirl();
    }

    public boolean isAdmin() {
        // Same rule as User.isAdmin: a mis or admin role in any letter case.
        if (roles != null) {
            for (String role : roles) {
                if ("mis".equalsIgnoreCase(role) || "admin".equalsIgnoreCase(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String coverImageSign;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getSex() {
        return StringUtil.makeSafe(sex);
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSPSSID() {
        return StringUtil.makeSafe(SPSSID);
    }

    public void setSPSSID(String sPSSID) {
        SPSSID = sPSSID;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public String getHeadImageSign() {
        return headImageSign;
    }

    public void setHeadImageSign(String headImageSign) {
        this.headImageSign = headImageSign;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getThirdType() {
        return thirdType;
    }

    public void setThirdType(String thirdType) {
        this.thirdType = thirdType;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public int getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(int loginTime) {
        this.loginTime = loginTime;
    }

    public int getBanPostTime() {
        return banPostTime;
    }

    public void setBanPostTime(int banPostTime) {
        this.banPostTime = banPostTime;
    }

    public User.CCPAccount getCcpAccount() {
        return ccpAccount;
    }

    public void setCcpAccount(User.CCPAccount ccpAccount) {
        this.ccpAccount = ccpAccount;
    }

    public String getRightStatus() {
        return rightStatus;
    }

    public void setRightStatus(String rightStatus) {
        this.rightStatus = rightStatus;
    }

    public boolean haveGirlRight() {
        // Girls have the right by sex; others need right status exactly "P" or "R", compared with
        // case, unlike the sex check. A null status grants nothing.
        return isGirl() || RIGHT_P.equals(rightStatus) || RIGHT_R.equals(rightStatus);
    }

    public List<Feature> getFeatureX() {
        // The empty list returned for a null field is not stored, so items added to it are lost;
        // setFeatureX must be used to keep a list.
        return featureX == null ? new ArrayList<Feature>(8) : featureX;
    }

    public void setFeatureX(List<Feature> featureX) {
        this.featureX = featureX;
    }

    /**
     * Plain holder for a sex choice flag and three tip texts.
     */
    public class UserSetting {
        public boolean chooseSex;
        public String chooseTip;
        public String promiseTip;
        public String phoneTip;
    }

    public boolean isLogin() {
        // Set only through setLogin; nothing here derives it from other fields.
        return isLogin;
    }

    public boolean isSdidUsed() {
        return isSDIDUsed;
    }

    public void setSdidUsed(boolean used) {
        this.isSDIDUsed = used;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public int getTalent() {
        return talent;
    }

    public void setTalent(int talent) {
        this.talent = talent;
    }

    public boolean isTalent() {
        // Any positive talent value counts; zero or negative does not.
        return talent > 0;
    }

    public boolean isAnswerCommplete() {
        // Answers count as complete once tags holds at least one entry, whatever the entries
        // contain.
        return tags != null && tags.length > 0;
    }

    public Visits getVisitList() {
        return visitList;
    }

    public void setVisitList(Visits visitList) {
        this.visitList = visitList;
    }

    public Albums getAlbums() {
        return albums;
    }

    public void setAlbums(Albums albums) {
        this.albums = albums;
    }

    public String getCoverImageSign() {
        return coverImageSign;
    }

    public void setCoverImageSign(String coverImageSign) {
        this.coverImageSign = coverImageSign;
    }

    /**
     * Public fields also reached through getVisitList, setVisitList, getAlbums and setAlbums
     * above.
     */
    public Visits visitList;
    public Albums albums;

}
