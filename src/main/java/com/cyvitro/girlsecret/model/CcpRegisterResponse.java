/*
 * Gson-mapped reply to cloud communication registration. It carries the new-user flag, user ID,
 * nickname, the SPSSID value and the linked CCP account, and is serializable as a whole.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 云通讯注册响应数据
 */
public class CcpRegisterResponse implements Serializable {

    private static final long serialVersionUID = 4885832601203057059L;

    @SerializedName("newUser")
    public boolean mNewUser;

    @SerializedName("userId")
    public String mUserId;

    @SerializedName("nickName")
    public String mNickName;

    @SerializedName("SPSSID")
    public String mSpssid;

    @SerializedName("ccpAccount")
    public User.CCPAccount ccpAccount;

}
