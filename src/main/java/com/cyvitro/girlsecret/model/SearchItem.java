/*
 * Represents one row in a search list, either a user or a topic. A row is filled from a UserInfo
 * or copied for the history list. mSearchItemType picks user (0) or topic (1), and isTopic tests
 * it. mItemType separately marks history (1) or recommended (2) rows.
 */
package com.cyvitro.girlsecret.model;

import com.cyvitro.girlsecret.model.base.BaseData;

@SuppressWarnings("unchecked")
public class SearchItem extends BaseData {
    private static final long serialVersionUID = 4225619017058145167L;

    public static final int ITEM_TYPE_HISTORY = 1;

    public static final int ITEM_TYPE_RECOM = 2;

    public int mItemType;

    public static final int SEARCH_ITEM_TYPE_USER = 0;
    public static final int SEARCH_ITEM_TYPE_TOPIC = SEARCH_ITEM_TYPE_USER + 1;

    public int mSearchItemType;

    // user info
    public String topicPhotoSign;//用户图片
    public String name;
    public boolean isRecomTalent;

    public SearchItem() {

    }

    public SearchItem(UserInfo userInfo) {
        this();
        copyUser(userInfo);
    }

    public SearchItem(UserInfo userInfo, int searchItemType) {
        this();
        copyUser(userInfo);
        this.mSearchItemType = searchItemType;
    }

    /**
     * Chains through the one-argument constructor, so mSearchItemType stays 0 and the item counts
     * as a user.
     */
    public SearchItem(UserInfo talent, boolean isRecomTalent) {
        this(talent);
        this.isRecomTalent = isRecomTalent;
    }

    public boolean isTopic() {
        return mSearchItemType == SEARCH_ITEM_TYPE_TOPIC;
    }

    /**
     * A null userInfo leaves every field untouched. Otherwise String.valueOf turns the user id
     * into the inherited string id.
     */
    public void copyUser(UserInfo userInfo) {
        if (userInfo != null) {
            this.id = String.valueOf(userInfo.getUserId());
            this.name = userInfo.getNickName();
            this.topicPhotoSign = userInfo.getHeadImageSign();
        }
    }

    /**
     * Copies id, name, search type and photo sign into a new item. It resets mItemType to 0 and
     * does not carry isRecomTalent over.
     */
    public SearchItem cloneForHistory() {
        SearchItem cloneItem = new SearchItem();
        cloneItem.id = id;
        cloneItem.name = name;
        cloneItem.mItemType = 0;
        cloneItem.mSearchItemType = mSearchItemType;
        cloneItem.topicPhotoSign = topicPhotoSign;
        return cloneItem;
    }
}
