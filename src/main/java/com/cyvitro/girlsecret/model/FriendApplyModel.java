/*
 * Represents one friend request with its message, time, friend flag, similarity and audio sign.
 * When read as part of a list response it attaches the profile of the user named by opUserId.
 * parseListResult reads the whole response as an ItemList, and parseList returns only its datas.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.ItemList;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.List;

/**
 * @Description: 朋友申请
 * @ClassName:FriendApplyModel
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class FriendApplyModel extends BaseData {

    private static final long serialVersionUID = -4040035073258972835L;
    public String opUserId;
    public String friendMessage;
    public int time;
    public String isFriend;
    public String ownerUserId;
    public String similarity;
    public String audioSign;

    public User mUser = new User();

    /**
     * The lookup is keyed on opUserId, not ownerUserId, and takes the user from the ext block. The
     * cast assumes a list of FriendApplyModel.
     */
    @Override
    public <T> void afterGsonParseListCallback(ItemList<T> ilRes) {
        ItemList<FriendApplyModel> friendApplyListRes = (ItemList<FriendApplyModel>) ilRes;

        mUser = friendApplyListRes.getExt().getUser(opUserId);
    }


    public static ItemList<FriendApplyModel> parseListResult(String jsonString) {
        return ResultParser.parseList(jsonString, new TypeToken<ItemList<FriendApplyModel>>() {
        }.getType());
    }

    public static List<FriendApplyModel> parseList(String jsonString) {
        ItemList<FriendApplyModel> res = parseListResult(jsonString);
        List<FriendApplyModel> contentList = res.datas();
        return contentList;
    }
}
