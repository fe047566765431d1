/*
 * Supplies canned response text for a request URL. mock checks MockConfig's switch and map, then
 * reads the mapped asset file as UTF-8. It returns null when mocking is off, the URL is unmapped
 * or the read fails.
 */
package com.cyvitro.girlsecret.mock;

import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.utils.FileUtil;
import com.cyvitro.girlsecret.utils.MyLog;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * <p>
 * Mock 数据帮助类
 * 使用方式： 在 MockConfig 中加入url对应的文件名
 * </p>
 */
public class MockManager {
    private static final String TAG = MockManager.class.getSimpleName();

    /**
     * 返回mock的字符串
     *
     * @param url   接口url
     * @return
     */
    public static String mock(String url){
        // Both the switch and the URL mapping must be set; otherwise the caller gets null.
        if(MockConfig.isEnable() && MockConfig.getMockUrlMap().containsKey(url)) {
            return readStringFromAssets(MockConfig.getMockUrlMap().get(url));
        } else {
            return null;
        }

    }

    private static String readStringFromAssets(String filename) {
        String result = null;
        try {
            InputStream in = SecretApplication.getInstance().getAssets().open(filename);
            // Any failure here, such as a missing asset, is logged as a warning and leaves result
            // null, the same as an unmapped URL.
            result = FileUtil.toString(in, Charset.forName("UTF-8"));
        } catch (Exception e) {
            MyLog.logW(TAG, e);
        }
        return result;
    }
}
