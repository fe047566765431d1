/*
 * Holds an untyped list of images, which starts as an empty ArrayList in each new instance.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

import java.util.ArrayList;
import java.util.List;

public class ImageList extends BaseData {
    public List imgList;

    {
        imgList = new ArrayList();
    }
}
