package com.cyvitro.girlsecret.model;

import java.io.Serializable;

/**
 * Serializable subset of TopicImage, holding the fields but not the images.
 */
public class TopicImageSimpleInfo implements Serializable {

    private static final long serialVersionUID = -1252737839073172222L;

    public String ownerUserId;

    public String title;

    public String subjectId;

    public String[] content;//内容

    public int indexInTopicImageList; // The value to help find index in it's attach list
}
