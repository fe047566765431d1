/*
 * Shows a full-screen, swipeable gallery of image Uris passed in the fragment arguments and
 * returns the user's choice to the hosting activity. onCreate reads the Uris, the starting
 * position and two flags. onViewCreated builds one ImageView per Uri and wires up the pager; its
 * adapter reuses those views by position, and the page listener keeps currentIndex in step. A tap
 * on the background or an image finishes the screen. A confirmed delete or numbering prompt sets
 * RESULT_OK with extras before finishing.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ui.page.PromptDialogPage;
import com.cyvitro.girlsecret.utils.DialogUtils;

import java.util.ArrayList;

public class ImageLook extends BaseFragment {
	private ViewPager vp;
	private ArrayList<Uri> uris;
	private ArrayList<View> viewList = new ArrayList<>();
	private int currentIndex = -1;
	public static final int IMAGE_LOOK = 220;
	private boolean isHasCase;
	private boolean isHasNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Arguments must carry ImageUri as a serialized ArrayList of Uri, and pos as an index
		// inside that list. A missing pos reads as 0.
		uris = (ArrayList<Uri>) bundle.getSerializable("ImageUri");
		currentIndex = bundle.getInt("pos");
		isHasCase = bundle.getBoolean("isHasCase");
		isHasNum = bundle.getBoolean("isHasNum");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_look, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		vp = (ViewPager) view.findViewById(R.id.viewpager);
		View rootView = view.findViewById(R.id.rl_root);
		rootView.setOnClickListener(this);
		TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(this);
		// The numbering button appears only when isHasCase is set, and its label follows isHasNum.
		// Otherwise it is invisible but still takes up layout space.
		if (isHasCase) {
			if (isHasNum) {
				tvCancel.setText("取消编号");
			}else{
				tvCancel.setText("加上编号");
			}
		} else {
			tvCancel.setVisibility(View.INVISIBLE);
		}
		TextView tvDelete = (TextView) view.findViewById(R.id.tv_delete);
		tvDelete.setOnClickListener(this);
		for (int i = 0; i < uris.size(); i++) {
			// 预先准备几个空控件，这样不用每一次滑动的时候都创建view,在滑动时直接填充数据
			ImageView iv = new ImageView(getContext());
			
			viewList.add(iv);
		}
		vp.setAdapter(pagerAdapter);
		vp.setCurrentItem(currentIndex);
		vp.setOnPageChangeListener(onPageChangeListener);
	}

	@Override
	public boolean isLoadingShow() {
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_root:
			finish();
			break;
		case R.id.tv_cancel:
			String c;
			// The prompt text follows the current numbering state. Confirming returns isCancel
			// equal to isHasNum.
			if (isHasNum) {
				c = "是否取消编号";
			} else {
				c = "是否添加编号";
			}
			DialogUtils.showPromptDialog(getContext(),c, "否", "是", new PromptDialogPage.PromptDialogListener() {
				
				@Override
				public void Listener() {
					
				}
			}, new PromptDialogPage.PromptDialogListener() {
				
				@Override
				public void Listener() {
					Intent intent = new Intent();
					// Both branches finish after setting the result, so the caller receives it
					// only once this fragment closes.
					if (isHasNum) {
						intent.putExtra("isCancel", true);
					}else{
						intent.putExtra("isCancel", false);
					}
					getActivity().setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			break;
		case R.id.iv_img:
			finish();
			break;
		case R.id.tv_delete:
			DialogUtils.showPromptDialog(getContext(), "是否删除这张图片", "否", "是", new PromptDialogPage.PromptDialogListener() {
				
				@Override
				public void Listener() {
					
				}
			}, new PromptDialogPage.PromptDialogListener() {
				@Override
				public void Listener() {
					// A delete reports isCancel false together with the page index that was
					// showing when the user confirmed, as tracked by onPageSelected.
					Intent intent = new Intent();
					intent.putExtra("isCancel", false);
					intent.putExtra("index", currentIndex);
					getActivity().setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			break;
		}
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Keeps currentIndex in step with swipes, since the delete result and nothing else
			// reads it.
			currentIndex = position;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	private PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so an identity comparison matches each
			// page to its key.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return uris.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view. It stays in viewList and is reattached, with the same Uri,
			// when its position comes back.
			container.removeView(viewList.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Views come from the list built in onViewCreated, one per Uri, so position must stay
			// below uris.size(). The iv_img id sends image taps to that case in onClick.
			ImageView iv = (ImageView) viewList.get(position);
			iv.setId(R.id.iv_img);
			iv.setOnClickListener(ImageLook.this);
			iv.setImageURI(uris.get(position));
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	};

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}
}
