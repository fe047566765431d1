/*
 * Base envelope for server replies as Gson reads them. err holds the status, with exactly "ok"
 * meaning success, and errMsg, errType and errUserMsg carry error details. ext is the shared Ext
 * block.
 */
package com.cyvitro.girlsecret.model.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Response implements Serializable {

    public static final String STATUS_SUCCESS = "ok";

    private static final long serialVersionUID = -854430418010090632L;

    @SerializedName("err")
    public String err;
    @SerializedName("errMsg")
    public String errMsg;
    @SerializedName("errType")
    public String errType;
    @SerializedName("errUserMsg")
    public String errUserMsg;
    @SerializedName("ext")
    public Ext ext;

    /**
     * 服务器返回err.auth.loginNeed或err.auth.needLogin时，表示需要登录
     *
     * @return 返回true时，表示需要登录
     */
    public boolean needLogin() {
        // Comparison ignores case, so "ERR.AUTH.NEEDLOGIN" also matches; a null err gives false.
        return "err.auth.loginNeed".equalsIgnoreCase(err) || "err.auth.needLogin".equalsIgnoreCase(err);
    }

    /**
     * Any err other than exactly "ok" is a failure; err must be set before calling.
     */
    public boolean fail() {
        return !err.equals("ok");
    }

    /**
     * These accessors return "" on success, so error fields are only exposed when fail() is true;
     * each one needs err non-null.
     */
    public String errType() {
        return fail() ? errType : "";
    }

    public String err() {
        return fail() ? err : "";
    }

    public String errMsg() {
        return fail() ? errMsg : "";
    }

    public String errUserMsg() {
        return fail() ? errUserMsg : "";
    }

    public Ext getExt() {
        return ext;
    }

}
