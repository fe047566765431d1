/*
 * Supplies a ViewPager with one page per fragment of a list that can be swapped whole. Each page's
 * id is a base plus its position. Replacing the list with a different object moves the base past
 * the old ids, so the pager builds the new fragments instead of reattaching the old ones.
 */
package com.cyvitro.girlsecret.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of fragments, one page each, in list order.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * May be null, in which case the pager has no pages.
     */
    private ArrayList<Fragment> mFragments;
    /**
     * Added to each position to make the item id; only grows, by the old page count on each list
     * swap.
     */
    private long mBaseId = 0;

    public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        // A different list moves the base past every id used so far. With 3 pages the ids were 0
        // to 2; the new list's ids start at 3, so the FragmentManager finds no fragment under them
        // and asks getItem again. Passing the same list keeps the ids and the fragments already
        // made for them.
        if (fragments != mFragments) {
            mBaseId += getCount();
        }
        mFragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id, not the position, names the fragment the FragmentPagerAdapter looks up in the
        // FragmentManager.
        return mBaseId + position;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as gone on notifyDataSetChanged, so all of them are placed again under
        // their current ids.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }
}
