package com.cyvitro.girlsecret.model;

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
        // Values are pasted in without escaping, so a quote in cacheData breaks the JSON;
        // cacheTime is left out.
        String json = "{\"cacheData\":\"" + cacheData + "\", \"cacheStartTime\":\"" + cacheStartTime + "\"}";
        return json;
    }
}
