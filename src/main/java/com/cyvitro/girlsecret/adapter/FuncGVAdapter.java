/*
 * Supplies a fixed grid of eight function tiles. Each string resource in funcNames is paired with
 * the icon at the same index in funcIcons. Optional count strings are matched to tiles by the same
 * index. getView builds a new HomePageFuncItem on every call instead of reusing convertView, and
 * tags it with the tile's name resource id.
 */
package com.cyvitro.girlsecret.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ui.page.HomePageFuncItem;

public class FuncGVAdapter extends BaseAdapter{
    private Context mContext;

    /**
     * The order here must match funcIcons index for index; both arrays hold eight entries and
     * getCount uses this length.
     */
    private int[] funcNames = {R.string.my_msg, R.string.my_letter, R.string.my_friend, R.string.my_friends_dynamic,
        R.string.my_follow_topic, R.string.my_subject, R.string.my_favo, R.string.my_id};

    private int[] funcIcons = {R.drawable.icon_mynews_homepage, R.drawable.icon_myletter_homepage,
        R.drawable.icon_myfriend_homepage, R.drawable.icon_friendsnews_homepage, R.drawable.icon_attentiontopic_homepage,
        R.drawable.icon_mysecret_homepage, R.drawable.icon_mycollecation_homepage, R.drawable.icon_myid_homepage};

    private String[] mFuncNewsCounts;

    public FuncGVAdapter(Context context, String[] newsCounts) {
        mContext = context;
        mFuncNewsCounts = newsCounts;
    }

    @Override
    public int getCount() {
        return funcNames.length;
    }

    @Override
    public Object getItem(int position) {
        // No data object exists per tile, so callers identify a tile by position or by the view's
        // tag.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomePageFuncItem view = new HomePageFuncItem(mContext);
        view.setFuncIcon(funcIcons[position]);
        view.setFuncName(funcNames[position]);
        // A null or shorter counts array leaves the remaining tiles without a count; for example,
        // 3 counts give none to positions 3 to 7.
        if (mFuncNewsCounts != null && position < mFuncNewsCounts.length) {
            view.setMsgCount(mFuncNewsCounts[position]);
        }
        // The tag is the int resource id, not the resolved text.
        view.setTag(funcNames[position]);// 用标题做tag
        return view;
    }
}
