/*
 * Data for viewing one image: the image itself, its subject ID, title and content lines, with a
 * fixed serialization ID.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

public class ImageLook extends BaseData {
    private static final long serialVersionUID = 3288568534472834215L;



    public Image image;
    public String subjectId;
    public String[] content;
    public String title;

}
