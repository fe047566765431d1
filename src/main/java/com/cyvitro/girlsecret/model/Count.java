/*
 * Holds the counters for a subject and its comments, all as strings.
 */
package com.cyvitro.girlsecret.model;

import java.io.Serializable;

/**
 * @Description: 数值
 * @ClassName:Count
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Count implements Serializable {

    private static final long serialVersionUID = -8830728536650036304L;

    public String subjectId;
    public String subjectLiked;
    public String subjectFavoed;
    public String subjectDisLiked;
    public String subjectCommented;
    public String subjectCommentLiked;
    public String ownerUserId;
    public String visit;

    public String getSubjectCommentLiked() {
        // Shows "···" instead of a zero comment-like count. Any other value, including null or
        // "00", is returned unchanged.
        return "0".equals(subjectCommentLiked) ? "···" : subjectCommentLiked;
    }
}
