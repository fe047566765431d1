package com.cyvitro.girlsecret.model;

import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.ItemList;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A message left on a user's board by ownerUserId. The writer's portrait, name and level come from
 * the response's ext users after parsing.
 */
public class MessageBoard extends BaseData {

    /**
     * Fixed so serialized copies stay readable when fields are added.
     */
    private static final long serialVersionUID = 5157780315418873526L;

    private String ownerUserId;
    private String content;
    private String time;
    // "O" is public (shown to others), anything else hidden
    private String auth;

    private String headImageSign;
    private String userName;
    private String userLevel;

    /**
     * Runs after Gson has filled the fields, so ownerUserId is already set here.
     */
    @Override
    public <T> void afterGsonParseListCallback(ItemList<T> ilRes) {
        // Without ext, the portrait, name and level stay unset.
        if (ilRes.getExt() != null) {
            User user = ilRes.getExt().getUser(ownerUserId);
            headImageSign = user.headImageSign;
            userName = user.nickName;
            userLevel = user.getLevel();
        }
    }

    /**
     * Parses a list response; a response that does not parse gives an empty list.
     */
    public static List<MessageBoard> parseList(String jsonString) {
        ItemList<MessageBoard> res = ResultParser.parseList(jsonString,
                new TypeToken<ItemList<MessageBoard>>() {
                }.getType());
        // A failed parse, a missing result and a missing data list all give a new empty list, so
        // callers never get null.
        if (res == null || res.res == null || res.datas() == null) {
            return new ArrayList<MessageBoard>();
        }
        return res.datas();
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public String getContent() {
        return content;
    }

    /**
     * Seconds since the epoch, as a numeric string.
     */
    public String getTime() {
        return time;
    }

    public String getHeadImageSign() {
        return headImageSign;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserLevel() {
        return userLevel;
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
