/*
 * Pairs an image sign with its index.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

/**
 * @Description: 图片
 * @ClassName:Image
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Image extends BaseData {

    private static final long serialVersionUID = -9202237506433664108L;
    public String sign;
    /**
     * Starts at -1, not 0, so an index that was never set is told apart from the first position.
     */
    public int iindex = -1;


}
