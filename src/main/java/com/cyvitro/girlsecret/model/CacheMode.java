package com.cyvitro.girlsecret.model;

import org.json.JSONObject;

public class CacheMode {


    /** 数据 */
    public String cacheData;

    /** 开始时间 */
    public long cacheStartTime;

    /** 设置缓存时间 */
    public long cacheTime;

    public CacheMode() {
    }

    /** 返回jsonString */
    public String jsonString() {
        // cacheData is quoted and escaped as a JSON string; cacheTime is left out.
        String json = "{\"cacheData\":" + JSONObject.quote(cacheData) + ", \"cacheStartTime\":\"" + cacheStartTime + "\"}";
        return json;
    }
}
