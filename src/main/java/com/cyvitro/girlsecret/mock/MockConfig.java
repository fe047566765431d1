/*
 * Holds process-wide mock settings as static state: an on/off switch and a map from request URL to
 * asset file name, which MockManager reads. Mocking stays off until setEnable(true) is called.
 */
package com.cyvitro.girlsecret.mock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Mock 类配置
 * </p>
 */
public final class MockConfig{
    private static boolean sEnable = false;
    private static ConcurrentHashMap<String, String> sMockUrlMap = new ConcurrentHashMap<String, String>();

    public static void setEnable(boolean enable){
        sEnable = enable;
    }

    public static boolean isEnable(){
        return sEnable;
    }

    /**
     *
     * @param url   接口url
     * @param assetsFilename    文件名
     */
    public static void setMockUrl(String url, String assetsFilename){
        // ConcurrentHashMap rejects null keys and values, so a null url or filename throws.
        // Registering the same url again replaces its earlier filename.
        sMockUrlMap.put(url, assetsFilename);
    }

    /**
     * Returns the live map rather than a copy, so later registrations are visible to readers.
     */
    public static Map<String, String> getMockUrlMap(){
        return sMockUrlMap;
    }


}
