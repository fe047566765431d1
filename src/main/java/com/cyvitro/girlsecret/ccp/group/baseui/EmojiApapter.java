/*
 * Supplies the cells of one emoji grid page from a list of CCPEmoji entries. updateEmoji copies
 * the given list and sets the count, which getCount, getItem and getView then read; until it is
 * called the adapter reports zero cells. Sizes are fixed in the constructor from the panel type:
 * type 1 uses smaller cells and reserves one extra trailing cell that always shows the delete
 * icon.
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;

import java.util.ArrayList;
import java.util.List;

public class EmojiApapter extends BaseAdapter {

    private static final float EMOJI_WITH_IN_DP = 46.038460f;
    private static final float ITEM_HEIGHT_IN_DP = 76.5f;
    private List<CCPEmoji> mEmojis;
    private AbsListView.LayoutParams params;
    LayoutInflater mInflater;
    private int mEmojiWidth;
    private int mEmojiHeight;
    private int mItemCountDelta;
    private ViewGroup.LayoutParams mParams;
    private int mCount;

    public EmojiApapter(Context context, int panelType) {
        super();
        mInflater = LayoutInflater.from(context);
        // Row height applied to each newly inflated cell: 50dp for panel type 1, 76.5dp otherwise.
        params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CCPUtil.dip2px(context, panelType == 1 ? 50 : ITEM_HEIGHT_IN_DP));
        mEmojiWidth = CCPUtil.dip2px(context, (panelType == 1) ? 30 : EMOJI_WITH_IN_DP);
        mEmojiHeight = CCPUtil.dip2px(context, (panelType == 1) ? 30 : 66.5f);
        // 1 for panel type 1, adding the delete cell after the emojis; 0 for any other type.
        mItemCountDelta = (panelType == 1) ? 1 : 0;
        mCount = 0;
    }

    public int getCount() {
        // An empty page yields 0, so no delete cell appears either. Example: 20 emojis on panel
        // type 1 give 21 cells, the last at position 20.
        return mCount > 0 ? mCount + mItemCountDelta : 0;
    }

    public CCPEmoji getItem(int position) {
        // Positions at or past the emoji count, such as the trailing delete cell, return null.
        return mEmojis != null && position < mCount ? mEmojis.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ccp_emoji_item, null);
            viewHolder.emoji_icon = (CustomImageView) convertView.findViewById(R.id.emoji_id);
            viewHolder.emoji_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            convertView.setTag(viewHolder);
            convertView.setLayoutParams(params);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The last cell of a type 1 panel shows the delete icon whatever the data holds.
        if (mItemCountDelta == 1 && getCount() - 1 == position) {
            viewHolder.emoji_icon.setImageResource(R.drawable.emoji_del_selector);
        } else {
            CCPEmoji emoji = getItem(position);
            if (emoji != null) {
                if (emoji.getId() == R.drawable.emoji_del_selector) {
                    convertView.setBackgroundDrawable(null);
                    viewHolder.emoji_icon.setImageResource(emoji.getId());
                } else if (TextUtils.isEmpty(emoji.getEmojiDesc())) {
                    convertView.setBackgroundDrawable(null);
                    viewHolder.emoji_icon.setImageDrawable(null);
                } else {
                    viewHolder.emoji_icon.setTag(emoji);
                    mParams = viewHolder.emoji_icon.getLayoutParams();
                    // Type 1 emojis come from a drawable resource; others load their preview image
                    // from the emoji cache folder, sized to mEmojiWidth.
                    if (emoji.emojiType == 1) {
                        viewHolder.emoji_icon.setImageResource(emoji.getId());
                    } else {
                        viewHolder.emoji_icon.setImagePath(Constants.Path.EMOJI_CACHE + emoji.mEmojiPreviewName, mEmojiWidth, true);
                    }
                    // Icon size is set on each bind: 30x30dp for type 1, about 46x66.5dp
                    // otherwise.
                    mParams.width = mEmojiWidth;
                    mParams.height = mEmojiHeight;
                    viewHolder.emoji_icon.setLayoutParams(mParams);
                }
            }
        }
        return convertView;
    }

    public void updateEmoji(List<CCPEmoji> emojis) {
        // Copies into a fresh list, so later changes to the caller's list, such as a subList view
        // of the cache, do not alter the adapter; null gives an empty page.
        mEmojis = new ArrayList<CCPEmoji>();
        if (emojis != null) {
            mEmojis.addAll(emojis);
        }
        if (mEmojis == null) {
            mEmojis = new ArrayList<CCPEmoji>();
        }
        mCount = mEmojis.size();
        notifyDataSetChanged();
    }

    class ViewHolder {
        public CustomImageView emoji_icon;
    }
}
