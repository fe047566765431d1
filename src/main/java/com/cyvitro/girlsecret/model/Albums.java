/*
 * Pairs a count string with a list of Album entries as public fields, with no logic around them.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.List;

/**
 * @Description:  用户专辑
 * @ClassName:Albums
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Albums extends BaseData {
    private static final long serialVersionUID = 1369243605474233715L;
    public String count;
    public List<Album> datas;

}
