/*
 * Holds one answer option of a vote as public fields with no behavior: the vote id, the option's
 * index, its text and its count.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

/**
 * @Description: 答案
 * @ClassName:Answer
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Answer extends  BaseData{
    private static final long serialVersionUID = -8991104348674344121L;
    public int voteId;
    public int vindex;
    public String answer;
    public int count;
}
