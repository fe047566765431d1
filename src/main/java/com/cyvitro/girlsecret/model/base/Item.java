/*
 * Wraps a reply whose "res" is a single value of type T, plus an optional "msg" JSON element.
 * Status, errors and ext come from Response.
 */
package com.cyvitro.girlsecret.model.base;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Item<T> extends Response {

    private static final long serialVersionUID = -3428341171304167071L;
    @SerializedName("res")
    public T res;
    // optional message sent along with the result
    @SerializedName("msg")
    public JsonElement msg;

    public Item() {
        super();
    }

    public T res() {
        return res;
    }

    /**
     * Re-serializes msg to JSON text, whatever its JSON shape; returns null when the field is
     * absent.
     */
    public String getMsgDataJsonString() {
        return msg == null ? null : msg.toString();
    }

}
