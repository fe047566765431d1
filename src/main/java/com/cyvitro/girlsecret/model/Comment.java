/*
 * Represents one comment on a subject. After list parsing it fills in extra data from the
 * response's ext block: the author, the subject and comment counters, and whether the comment is
 * liked. parseListResult reads the full response as an ItemList, and parseList returns its datas.
 */
package com.cyvitro.girlsecret.model;

import com.google.gson.reflect.TypeToken;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Counter;
import com.cyvitro.girlsecret.model.base.ItemList;
import com.cyvitro.girlsecret.model.base.ResultParser;

import java.util.List;

/**
 * @Description: 评论
 * @ClassName:Comment
 * @PackageName:com.cyvitro.girlsecret.model
 */
public class Comment extends BaseData {

    private static final long serialVersionUID = -8867092636318122694L;
    public String subjectId;
    public String commentId;
    public String content;
    public String replytoId;
    public String index;
    public String ownerUserId;
    public String replytoUserId;
    public int isOfficial;
    public String subjectOwnerUserId;

    public boolean mIsCommentLike;

    private int time;

    /**
     * mIsSafflower defaults to false. mCount starts as an empty Count, so readers get a non-null
     * object even when the ext block has no counter.
     */
    public boolean mIsSafflower = false;
    public Count mCount = new Count();

    public int getTime() {
        return time;
    }

    /**
     * Only the value 1 counts as official. Zero, 2 or any other int reads as false.
     */
    public boolean isOfficial() {
        return isOfficial == 1;
    }

    public void setTime(int time) {
        this.time = time;
    }


    public User mUser = new User();

    @Override
    public <T> void afterGsonParseListCallback(ItemList<T> ilRes) {
        // The unchecked cast needs a list of comments; any other element type fails here.
        ItemList<Comment> commentListRes = (ItemList<Comment>) ilRes;

        mUser = commentListRes.getExt().getUser(ownerUserId);

        // Counters are optional in the ext block. When they are absent, mCount keeps the values it
        // already had.
        Counter counter = commentListRes.getExt().getCounter();
        if (counter != null) {
            // Appending an empty string turns each counter value into its text form, so 12 becomes
            // "12". Subject counts are keyed by subjectId, while the comment-like count uses
            // commentId.
            mCount.subjectLiked = counter.getLiked(subjectId) + "";
            mCount.subjectCommented = counter.getCommented(subjectId) + "";
            mCount.subjectFavoed = counter.getFavoed(subjectId) + "";
            mCount.visit = counter.getVisit(subjectId) + "";
            mCount.subjectCommentLiked = counter.getCommentLiked(commentId) + "";
        }

        // Like state is looked up by commentId, so two comments on the same subject can differ.
        mIsCommentLike = commentListRes.getExt().isCommentLike(commentId);
    }


    public static ItemList<Comment> parseListResult(String jsonString) {
        return ResultParser.parseList(jsonString, new TypeToken<ItemList<Comment>>() {
        }.getType());
    }

    public static List<Comment> parseList(String jsonString) {
        ItemList<Comment> res = parseListResult(jsonString);
        List<Comment> contentList = res.datas();

        return contentList;
    }

}
