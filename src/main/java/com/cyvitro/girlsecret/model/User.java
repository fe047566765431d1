/*
 * Holds one user's profile as read from a JSON response, with nested chat credentials, visits,
 * albums, features and tracks. User.parse reads an Item wrapper through ResultParser and takes its
 * res as the user. It then uses the ext user table to fill each visit's portrait sign and name,
 * and to take the chat account from the ext entry with the user's own id. Getters replace null
 * strings with fallbacks and build image URLs from signs through PosterUtil. Admin status lives in
 * the roles array, which isAdmin reads and setAdmin rewrites in place.
 */
package com.cyvitro.girlsecret.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class User extends BaseData {
    /**
     * Sex codes are matched ignoring case by isBoy and isGirl; any other value, including an empty
     * or null sex, is neither.
     */
    public static final String SEX_BOY = "M";
    public static final String SEX_GIRL = "F";
    public static final String SEX_UNKNOWN = "U";

    private static final long serialVersionUID = -2518367349297986099L;

    /**
     * Defaults to "0", so a user with no id and no nickname shows as "id0" from getNickName.
     */
    public String userId = "0";
    public String sex = "";
    public String antiHarass;
    //灵气值
    public String allMoney;
    //玉露
    public String allDew;
    //赞赏
    public FlowerFaeryModel.AllReward allReward;
    //等级
    public String level;
    //日记本数量
    public String diaryCount;
    //今日打卡
    public String userSignCount;
    public long loginTime;
    public String count;
    public String isFriend;
    //用户所在位置的距离
    public String distance;

    public String anonymousHeadImageSign;
    public String headImageSign;
    public String nickName;
    public String hobby;
    public int talent;
    public int horoscope;
    public int birthYear;
    public int birthDay;
    public int birthMonth;
    public String selfDescription;

    public Visits visitList;
    public Albums albums;
    public List<Feature> featureX = new ArrayList<Feature>();
    public List<TrackMode> track = new ArrayList<TrackMode>();
    public String thirdType;
    public String rightStatus;
    //需要我回复问题
    public String userTaskCount;

    public long time;
    public String banPostTime;

    public String[] roles;

    public int mVisitTodayCount;

    public String similarity;
    public String otherUserId;

    public String[] tags;

    /**
     * 聊天参数
     */
    public CCPAccount ccpAccount;

    /**
     * 聊天账号
     */
    public class CCPAccount extends BaseData {
        private static final long serialVersionUID = 1717171449984064289L;

        @SerializedName("modifyTime")
        public String modifyTime;
        @SerializedName("subAccountPwd")
        public String subAccountPwd;
        @SerializedName("subAccountSid")
        public String subAccountSid;
        @SerializedName("subToken")
        public String subToken;
        @SerializedName("time")
        public String time;
        @SerializedName("userId")
        public String userId;
        @SerializedName("voipAccount")
        public String voipAccount;
        @SerializedName("voipPwd")
        public String voipPwd;

        @Override
        public String toString() {
            // Prints the time field under the label createTime; id is the value inherited from
            // BaseData.
            return "SubAccount [mId=" + id + ", mUserId=" + userId
                    + ", subAccountSid=" + subAccountSid
                    + ", subAccountPwd=" + subAccountPwd + ", subToken="
                    + subToken + ", voipAccount=" + voipAccount + ", voipPwd="
                    + voipPwd + ", createTime=" + time + ", modifyTime="
                    + modifyTime + "]";
        }
    }

    public String getHeadImageSign() {
        // Empty string instead of null, so getHeadUrl never hands null to PosterUtil.genImageUrl.
        return headImageSign == null ? "" : headImageSign;
    }

    public String getAnonymousHeadImageSign() {
        return anonymousHeadImageSign == null ? "" : anonymousHeadImageSign;
    }

    public String getAnonymousHeadUrl() {
        return PosterUtil.genImageUrl(getAnonymousHeadImageSign());
    }

    public String getHeadUrl() {
        return PosterUtil.genImageUrl(getHeadImageSign());
    }

    public String getSex() {
        return sex == null ? "" : sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setTalent(int talent) {
        this.talent = talent;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLevel() {
        // A null level reads as "0", agreeing with isLevelZero.
        return level == null ? "0" : level;
    }

    public boolean isLevelZero() {
        // Compares text, not numbers: null and "0" count as level zero, while "00" does not.
        if (level != null) {
            return "0".equalsIgnoreCase(level);
        } else {
            return true;
        }
    }

    public FlowerFaeryModel.LevelState levelState;

    public void setLevel(String level) {
        this.level = level;
    }

    public String getNickName() {
        // The nickname falls back to "id" plus userId when null or empty, e.g. userId "123" shows
        // as "id123".
        return nickName == null || TextUtils.isEmpty(nickName) ? "id" + userId : nickName;
    }

    public String getSimilarity() {
        // Rounds the numeric text to the nearest whole percent: "87.6" gives "88%" and "12.4"
        // gives "12%". Double.parseDouble throws on null or non-numeric text.
        return Math.round(Double.parseDouble(similarity)) + "%";
    }

    public boolean isBoy() {
        return StringUtil.equalsIgnoreCase(getSex(), SEX_BOY);
    }

    public boolean isGirl() {
        return StringUtil.equalsIgnoreCase(getSex(), SEX_GIRL);
    }

    public boolean showWing() {
        // Both sides are seconds since the epoch; a null banPostTime reads as 0, which never lies
        // in the future.
        long current = System.currentTimeMillis() / 1000;
        long banTime = Long.parseLong(banPostTime == null ? "0" : banPostTime);
        // While the ban end is later than now the wing is hidden whatever the sex; after it, only
        // girls show it.
        if (banTime > current) {
            return false;
        }
        return isGirl();
    }

    public boolean isAdmin() {
        if (roles != null) {
            for (String role : roles) {
                // Either role name, in any letter case, makes the user an admin; a null roles
                // array means not admin.
                if ("mis".equalsIgnoreCase(role) || "admin".equalsIgnoreCase(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes into the existing roles array slot by slot rather than replacing it. A null array
     * first gets two empty slots, as does an empty one; an admin role past the second is blanked.
     */
    public void setAdmin(boolean boo) {
        // Example: roles {"user","mis","admin"} with boo true becomes {"mis","admin",""}; with boo
        // false it becomes {"","",""}, since index 2 held an admin role.
        if (roles == null || roles.length == 0) {
            roles = new String[]{"", ""};
        }
        String[] rol;
        if (boo) {
            rol = new String[]{"mis", "admin"};
        } else {
            rol = new String[]{"", ""};
        }
        // Slots past the second keep any role that is not mis or admin, so other roles survive.
        for (int i = 0; i < roles.length; i++) {
            if (i < rol.length) {
                roles[i] = rol[i];
            } else if ("mis".equalsIgnoreCase(roles[i]) || "admin".equalsIgnoreCase(roles[i])) {
                roles[i] = "";
            }
        }
    }

    public boolean isTalent() {
        return talent > 0;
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

    public static User parse(String jsonString) {
        // The TypeToken keeps the generic Item<User> type for parsing; res() is the main user and
        // getExt() the table of related users keyed by id.
        Item<User> itemUser = ResultParser.parse(jsonString, new TypeToken<Item<User>>() {
        }.getType());
        User user = itemUser.res();
        // With no user or no ext table the parsed user is returned as is, possibly null.
        if (user != null && itemUser.getExt() != null) {
            if (user.visitList != null && user.visitList.getDatas() != null) {
                for (Visit visit : user.visitList.getDatas()) {
                    User userEXT = itemUser.getExt().getUser((visit.getUserId()));
                    // Visits whose user id has no ext entry keep the portrait sign and name they
                    // were parsed with.
                    if (userEXT != null) {
                        visit.setPortraitSign(userEXT.headImageSign);
                        visit.setUserName(userEXT.nickName);
                    }
                }
            }

            // Overwrites any chat account in the main record, but only when the ext table has this
            // user's own id.
            User userExt = itemUser.getExt().getUser(user.userId);
            if (userExt != null) {
                user.ccpAccount = userExt.ccpAccount;
            }
        }


        return user;
    }

    /**
     * headCoverInfo and showBarrage are private and reached only through their accessors below.
     */
    private HeadCoverInfo headCoverInfo;

    public HeadCoverInfo getHeadCoverInfo() {
        return headCoverInfo;
    }

    public void setHeadCoverInfo(HeadCoverInfo headCoverInfo) {
        this.headCoverInfo = headCoverInfo;
    }

    private boolean showBarrage;

    public boolean isShowBarrage() {
        return showBarrage;
    }

    public void setShowBarrage(boolean showBarrage) {
        this.showBarrage = showBarrage;
    }
}
