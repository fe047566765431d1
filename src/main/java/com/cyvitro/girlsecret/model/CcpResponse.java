/*
 * Common JSON envelope holding an error code and message; STATUS_SUCCESS holds "OK" for comparison
 * with errorCode.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 运通用JSON数据实体基类
 */
public class CcpResponse implements Serializable {

    private static final long serialVersionUID = -854430418010090632L;

    @SerializedName("err")
    public String errorCode;

    @SerializedName("errMsg")
    public String errorMsg;

    public static final String STATUS_SUCCESS = "OK";

}
