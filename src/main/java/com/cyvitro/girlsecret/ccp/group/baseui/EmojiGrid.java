/*
 * Shows one page of emojis as a grid and forwards taps to a listener. The constructor builds an
 * EmojiApapter for the panel type and styles the grid; initEmojiGrid must then be called to set
 * the column layout and load a page, which it slices from the emoji cache held by EmotionUtil. A
 * tap on the trailing cell of a type 1 panel is reported as delete, other taps as the emoji at
 * that position. releaseEmojiView drops the adapter and listener references, after which taps are
 * ignored.
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cyvitro.girlsecret.ccp.group.utils.EmotionUtil;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;

import java.util.ArrayList;
import java.util.List;

public class EmojiGrid extends GridView implements AdapterView.OnItemClickListener {

    /**
     * Emojis per page; also picks the default column width in initEmojiLayout.
     */
    private int emojiMode = 20;

    private int mPanelType;
    /** 表情的宽度 */
    private int mItemWidthInPix;
    
    private OnEmojiItemClickListener mItemClickListener;
    EmojiApapter mEmojiApapter;

    public EmojiGrid(Context context, int panelType) {
        super(context);
        this.mPanelType = panelType;
        initEmojiLayout(context);
    }

    void initEmojiLayout(Context context) {
        this.mEmojiApapter = new EmojiApapter(context, this.mPanelType);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(0);

        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setStretchMode(2);
        setGravity(Gravity.CENTER);

        // Runs while emojiMode still holds its initial 20, giving 80dp; modes 8 and 21 would give
        // 80dp and 43dp, and other modes leave the width 0. initEmojiGrid later replaces this
        // width.
        switch (emojiMode) {
        case 20:
        	mItemWidthInPix = CCPUtil.fromDPToPix(getContext(), 80);
		case 8:
        	mItemWidthInPix = CCPUtil.fromDPToPix(getContext(), 80);
            break;
        case 21:
        	mItemWidthInPix = CCPUtil.fromDPToPix(getContext(), 43);
            break;
        }

        setColumnWidth(mItemWidthInPix);
        setAdapter(mEmojiApapter);
        setOnItemClickListener(this);
        int h = CCPUtil.fromDPToPix(getContext(), 6);
        int w = CCPUtil.fromDPToPix(getContext(), 6);
        int l = CCPUtil.fromDPToPix(getContext(), 6);
        // Padding of 6dp on the left, top and right, none at the bottom.
        setPadding(h, w, l, 0);
    }

    public void initEmojiGrid(int mode, int modeLines, int modeColumns, int curPage, int numColumns, int gridViewWidth) {
        emojiMode = mode;
        
        // Integer division: 320 pixels over 8 columns gives 40 pixels each.
        setColumnWidth(gridViewWidth / numColumns); // 设置列宽
        setNumColumns(numColumns); // 设置列数
        // Must follow the mode assignment, since the page slice is computed from emojiMode.
        mEmojiApapter.updateEmoji(this.getPageEmoji(curPage));
    }

    private List<CCPEmoji> getPageEmoji(int page) {
        // Pages are 1-based: page 2 with 20 per page covers indexes 20 to 39, clipped to the cache
        // size, so a 35-entry cache yields 20 to 34. startIndex must not exceed the cache size.
        int startIndex = (page - 1) * emojiMode;
        int endIndex = startIndex + emojiMode;

        ArrayList<CCPEmoji> cachMap = EmotionUtil.getInstace().getEmojiCache(mPanelType);
        if (cachMap != null && endIndex > cachMap.size()) {
            endIndex = cachMap.size();
        }
        // Returns a view backed by the cache list, or null when there is no cache for this panel
        // type.
        return cachMap != null ? cachMap.subList(startIndex, endIndex) : null;
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	if(mEmojiApapter != null
    			&& mItemClickListener != null) {
    		// Must match the adapter, which adds the extra delete cell only for panel type 1.
    		if(mPanelType == 1
                    && position == mEmojiApapter.getCount() - 1) {
                this.mItemClickListener.onEmojiDelClick();
            } else {
                CCPEmoji emoji = this.mEmojiApapter.getItem(position);
                this.mItemClickListener.onEmojiItemClick(emoji);
            }
    	}
	}

    public void releaseEmojiView() {
        this.mItemClickListener = null;
        this.mEmojiApapter = null;
    }

    @TargetApi(8)
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w , h , oldw , oldh);
    }

    public void setOnEmojiItemClickListener(OnEmojiItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public final OnEmojiItemClickListener getOnEmojiItemClickListener() {
        return this.mItemClickListener;
    }

    public static interface OnEmojiItemClickListener {
        void onEmojiItemClick(CCPEmoji emoji);
        void onEmojiDelClick();
    }
}
