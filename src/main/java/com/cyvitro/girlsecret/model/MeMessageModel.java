/*
 * One entry of the user's message list, with sender, type, target and subject fields. After
 * parsing it also carries the sender's User, taken from the response's ext block.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:我的消息
 * @ClassName:MeMessageModel
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class MeMessageModel extends BaseData {
    private static final long serialVersionUID = 4012042606702668250L;
    public String time;
    public String message;
    public String opUserId;
    public String type;
    public String param;
    public String valid;
    public String targetId;
    public String group;
    public String ownerUserId;
    public String subjectId;
    public boolean isReader = false;
    public User user;
    public String subjectTitle;
    public String commentMessage;
    public boolean subjectDeleted = false;

    /**
     * Reads res as an object, takes the object under the group key and parses its datas array; for
     * example, group "a" reads res.a.datas. A missing group, or a res that is not an object, makes
     * this throw.
     */
    public static List<MeMessageModel> parseList(ApiResponse data, String group) {
        List<MeMessageModel> list = new ArrayList<MeMessageModel>();
        Gson gson = new Gson();
        list = gson.fromJson(data.res.getAsJsonObject().get(group).getAsJsonObject().get("datas"), new TypeToken<List<MeMessageModel>>() {

        }.getType());

        // Each parsed message gets its sender looked up by opUserId and is marked isReader true,
        // replacing the false default.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).user = data.getExtUser(list.get(i).opUserId);
            list.get(i).isReader = true;
        }
        return list;
    }
}
