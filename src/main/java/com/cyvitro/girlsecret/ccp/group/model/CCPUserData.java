/*
 * Mutable holder for one user's display data, a role list and a bet value. The getters return an
 * empty string in place of null, except getLevel. isAdmin and setAdmin both read and write the
 * shared roles array, matching "mis" or "admin" without regard to case. setUserData copies only
 * the id, nickname and head image from a User.
 */
package com.cyvitro.girlsecret.ccp.group.model;

import com.cyvitro.girlsecret.model.User;

public class CCPUserData {

    public static final int BET_CONTENT_STONE = 0;
    public static final int BET_CONTENT_SCISSORS = 1;
    public static final int BET_CONTENT_CLOTH = 2;
    public static final int BET_CONTENT_NONE = 3;

    public String uid;
    public String name;
    public String head;
    public String lever;
    public String[] roles;
    public boolean select = false;
    public String loser;
    public boolean hide=false;
    public String sex = "";
    public int talent;
    public int type;

    /**
     * Holds one of the BET_CONTENT_ values above and starts at BET_CONTENT_NONE (3).
     */
    public int bet = BET_CONTENT_NONE;
    public String first;

    public String getHead() {
        if (head == null) {
            return "";
        }
        return head;
    }

    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    public String getUid() {
        if (uid == null) {
            return "";
        }
        return uid;
    }

    public String getSex() {
        if (sex == null) {
            return "";
        }
        return sex;
    }
    public void setSex(String m){
        sex=m;
    }
    public void setTalent(int t){
        talent=t;
    }
    public boolean isTalent(){
        // Only a positive talent counts, so zero and negative values both give false.
        return talent>0;
    }

    public boolean isAdmin() {
        boolean boo = false;
        if (roles == null) {
            return boo;
        }
        // Stops at the first matching role; a null array or a match-free array gives false.
        for (String s : roles) {
            if ("mis".equalsIgnoreCase(s) ||
                    "admin".equalsIgnoreCase(s)) {
                boo = true;
                break;
            }
        }
        return boo;
    }

    /**
     * Writes the role values into the existing array in place; a null or empty array is first
     * replaced by two blanks.
     */
    public void setAdmin(boolean boo) {
        if(roles==null || roles.length==0){
            roles = new String[] { "", "" };
        }
        String[] rol;
        if (boo) {
            rol = new String[] { "mis", "admin" };
        } else {
            rol = new String[] { "", "" };
        }
        // Slots 0 and 1 are always overwritten, which loses whatever roles they held. Later slots
        // are blanked only if they hold an admin role. For example, {"vip","x","admin"} with false
        // becomes {"","",""}, and isAdmin then returns false.
        for (int i = 0; i < roles.length; i++) {
            if (i < rol.length) {
                roles[i] = rol[i];
            } else if ("mis".equalsIgnoreCase(roles[i]) || "admin".equalsIgnoreCase(roles[i])) {
                roles[i] = "";
            }
        }
    }

    public String getLevel(){
        // Returns lever as it is, so this can be null, unlike the other getters.
        return lever;
    }

    public void setUserData(User userData){
        // A null User leaves every field unchanged.
        if(userData!=null){
            uid=userData.userId;
            name=userData.nickName;
            head=userData.headImageSign;
        }
    }
}
