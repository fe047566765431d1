package com.cyvitro.girlsecret.ccp.group.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 根据文件类型匹配相对应的文件图片路径
 */

public class MimeTypes {
    private Map<String, String> mMimeTypes = new HashMap<String, String>();
    private Map<String, Integer> mIcons = new HashMap<String, Integer>();
    
    /**
     * 添加文件图标类型
     * @param mimeType
     * @param ext
     * @param icon
     */
    public void put(String mimeType, String ext, int icon) {
        put(mimeType, ext);
        // The icon key is the extension exactly as passed, not lower-cased, so getIcon only
        // matches the same case.
        mIcons.put(ext, icon);
    }
    
    /**
     * 添加文件类型
     * @param mimeType
     * @param ext
     */
    public void put(String mimeType, String ext) {
        ext = ext.toLowerCase();
        mMimeTypes.put(ext, mimeType);
    }
    
    /**
     * 根据文件名获取Mima类型
     * @param filename
     * @return
     */
    public String getMimeType(String filename) {
        String mimeType;
        // The platform lookup drops the extension's first character, while the local table is
        // queried with the full extension, lower-cased.
        String ext = FileUtils.getExtension(filename);
        if (ext.length() > 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
            if (mimeType != null) {
                return mimeType;
            }
        }
        ext = ext.toLowerCase();
        mimeType = mMimeTypes.get(ext);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        return mimeType;
    }
    
    public int getIcon(String ext) {
        // An extension with no registered icon gives 0.
        Integer id = mIcons.get(ext);
        if (id == null)
            id = 0;
        return id;
    }
}
