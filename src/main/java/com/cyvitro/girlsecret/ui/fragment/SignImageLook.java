/*
 * Shows a list of image signs full screen, one per ViewPager page, with an "n/total" counter above
 * them. onCreate copies the arguments into mSigns and mPos, and onViewCreated builds the pager.
 * Its adapter makes a zoomable PhotoView for each page and loads the image from the URL that
 * PosterUtil.genImageUrl builds from the sign. A page-change listener keeps the counter in step
 * with the pager, and a tap on any photo calls finish().
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ui.widget.photoview.PhotoView;
import com.cyvitro.girlsecret.ui.widget.photoview.PhotoViewAttacher;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.ArrayList;

/**
 * Full-screen pager over image signs. Arguments: "sign" (ArrayList of image signs) and "pos"
 * (the page to open). Shows "n/total" and closes on a tap on the image.
 */
public class SignImageLook extends BaseFragment {
	/**
	 * Starts empty so that getCount returns 0 instead of failing when no "sign" argument is
	 * passed.
	 */
	private ArrayList<String> mSigns = new ArrayList<String>();
	private int mPos;
	private TextView mTvNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The cast is unchecked, so the argument must have been stored as an ArrayList of
			// strings.
			ArrayList<String> signs = (ArrayList<String>) bundle.getSerializable("sign");
			if (signs != null) {
				mSigns = signs;
			}
			// getInt gives 0 when "pos" is absent, so the pager then opens on the first page.
			mPos = bundle.getInt("pos");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sign_image_look, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTvNum = (TextView) view.findViewById(R.id.tv_num);
		ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mSigns.size();
			}

			@Override
			public boolean isViewFromObject(View v, Object object) {
				return v == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page gets a new PhotoView. The pager keeps only the pages near the current
				// one and removes the rest through destroyItem.
				PhotoView photoView = new PhotoView(container.getContext(), null);
				photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View v, float x, float y) {
						finish();
					}
				});
				// The view must be in the container before it is returned, because
				// isViewFromObject matches pages by comparing the view with the returned object.
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(mSigns.get(position)),
						photoView, Constants.bigImageOptions);
				return photoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showNum(position);
			}
		});
		// A position outside the list is ignored. For example, pos 5 with 3 signs leaves the pager
		// on page 0.
		if (mPos >= 0 && mPos < mSigns.size()) {
			pager.setCurrentItem(mPos);
		}
		// Sets the counter even when no page change was reported, as when the pager stays on page
		// 0.
		showNum(pager.getCurrentItem());
	}

	private void showNum(int position) {
		// Positions count from 0, so index 2 of 5 shows "3/5". With no signs the text is empty
		// rather than "1/0".
		mTvNum.setText(mSigns.isEmpty() ? "" : (position + 1) + "/" + mSigns.size());
	}

	@Override
	public boolean isLoadingShow() {
		return false;
	}
}
