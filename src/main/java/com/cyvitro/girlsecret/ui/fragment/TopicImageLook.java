/*
 * Pages full-screen through the image signs handed over by TopicImageList, showing the current
 * album's title and first content line, and offers sharing and saving the shown bitmap as a PNG.
 * onCreate reads the start index, the album summaries keyed by first-image index, and the sign
 * list. onCreateView builds one MyImageFragment per sign and attaches the adapter after a 100 ms
 * delay, then jumps to the start index. indexInTopicImageList is the shared cursor used by the
 * title, the content click and sharing, and the page listener moves it only onto pages that have a
 * map entry. Save outcomes are posted to mHandler as message codes, and each code shows its own
 * toast.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.TopicImageSimpleInfo;
import com.cyvitro.girlsecret.ui.widget.photoview.PhotoView;
import com.cyvitro.girlsecret.ui.widget.photoview.PhotoViewAttacher;
import com.cyvitro.girlsecret.utils.BitmapUtils;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ShareUtils;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.cyvitro.girlsecret.utils.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图片全屏查看
 * 
 */
public class TopicImageLook extends BaseFragment {

	private int indexInTopicImageList;
	private HashMap<Integer, TopicImageSimpleInfo> imageSimpleInfoMap;
	private ArrayList<String> imageSignsList;
	private TextView mTVTitle;
	private TextView mTVContent;
	private List<Fragment> mVPItemViewList;
	private ViewPager vPager;
	/**
	 * The three codes carried in Message.what for the save outcomes that mHandler turns into
	 * toasts.
	 */
	private final int msgFileCreateFialed = 0;
	private final int msgImageSaveSucced = 5;
	private final int msgImageSaveFialed = 10;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case msgFileCreateFialed: {
					ToastUtil.shortToast(getActivity(), "文件创建失败，求蜜蜜原谅");
					break;
				}
				case msgImageSaveSucced: {
					// The success message carries the saved file's absolute path in obj.
					ToastUtil.shortToast(getActivity(), "图片下载成功，为蜜蜜保存在"+(String)msg.obj+"文件夹了");
					break;
				}
				case msgImageSaveFialed: {
					ToastUtil.shortToast(getActivity(), "好讨厌，图片下载失败了呢");
					break;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		// If reading fails, the error is logged and the fields stay null and 0. initViewPager then
		// builds no pages.
		try {
			indexInTopicImageList = bd.getInt("indexInTopicImageList");
			imageSimpleInfoMap = (HashMap<Integer, TopicImageSimpleInfo>) bd.getSerializable("imageSimpleInfoMap");
			imageSignsList = bd.getStringArrayList("imageSignsList");
		} catch (Exception e) {
			LogCat.e("TopicImageLook$onCreate$parseSerialize", e.toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = View.inflate(getContext(), R.layout.topic_image_look, null);
		mTVTitle = (TextView) parent.findViewById(R.id.tv_title);
		mTVContent = (TextView) parent.findViewById(R.id.tv_content);
		mTVContent.setOnClickListener(this);

		parent.findViewById(R.id.iv_share).setOnClickListener(this);
		parent.findViewById(R.id.iv_download).setOnClickListener(this);
		vPager = (ViewPager) parent.findViewById(R.id.view_pager);
		initViewPager(parent);

		return parent;
	}

	private void initViewPager(View parent) {
		mVPItemViewList = new ArrayList<Fragment>();
		if (imageSignsList != null) {
			for (int i = 0; i < imageSignsList.size(); i++) {
				// One page per sign, so a pager position equals an index into imageSignsList and a
				// possible map key.
				mVPItemViewList.add(new MyImageFragment(imageSignsList.get(i)));
			}
			// The adapter and start page are set 100 ms after posting. Until then the pager has no
			// adapter and the title and content are empty.
			parent.postDelayed(new Runnable() {
				@Override
				public void run() {
					vPager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
						@Override
						public Fragment getItem(int position) {
							return mVPItemViewList.get(position);
						}

						@Override
						public int getCount() {
							return mVPItemViewList.size();
						}
					});
					// Jumps to the album's first image, then fills the title and content from the
					// map entry at that index.
					vPager.setCurrentItem(indexInTopicImageList);
					setTitleAndContentText();
				}
			}, 100);
		}

		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int i) {
				// Only pages that start an album have map entries. On other pages the title,
				// content and cursor keep the values of the last such page selected.
				if (imageSimpleInfoMap != null) {
					TopicImageSimpleInfo topicImageSimpleInfo = imageSimpleInfoMap.get(i);
					if (topicImageSimpleInfo != null) {
						indexInTopicImageList = i;
						mTVTitle.setText(topicImageSimpleInfo.title);
						setContentText(topicImageSimpleInfo);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Keeps two pages on each side of the current one alive.
		vPager.setOffscreenPageLimit(2);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_content: {
				if (imageSimpleInfoMap != null) {
					// Opens the subject of the album under the cursor, and does nothing when the
					// cursor has no entry.
					TopicImageSimpleInfo imageSimpleInfo = imageSimpleInfoMap.get(indexInTopicImageList);
					if (imageSimpleInfo != null) {
						Bundle bd = new Bundle();
						bd.putString("subjectId", imageSimpleInfo.subjectId);
						startFragment(SubjectDetail.class, bd);
					}
				}
				break;
			}
			case R.id.iv_share: {
				shareTopic();
				break;
			}
			case R.id.iv_download: {
				int currentItem = vPager.getCurrentItem();
				// Guards the index before casting the page to MyImageFragment to get its image
				// view.
				if (currentItem >= 0 && mVPItemViewList.size() > currentItem) {
					Fragment view = mVPItemViewList.get(currentItem);
					ImageView ivImg = ((MyImageFragment) view).getImageView();
					downLoadImage(ivImg);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean isLoadingShow() {
		return false;
	}

	private void downLoadImage(final ImageView image) {
		// The tag "downLoading" marks a save in progress. A null image or a repeat tap during a
		// save gets the wait toast instead.
		if (image != null && !"downLoading".equals(image.getTag())) {
			Drawable drawable = image.getDrawable();
			if (drawable != null) {
				// The drawable is cast to BitmapDrawable to get the pixels to write.
				final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null) {
					image.setTag("downLoading");
					ToastUtil.shortToast(getActivity(), "正在为蜜蜜保存图片哦~");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The file name is the current time in milliseconds plus ".png".
							File file = DeviceUtil.getImgDir(getActivity(), System.currentTimeMillis() + ".png");
							if (!file.exists()) {
								try {
									file.createNewFile();
								} catch (IOException e) {
									image.setTag("");
									mHandler.sendEmptyMessage(msgFileCreateFialed);
								}
							}
							try {
								BitmapUtils.saveBitmap(bitmap, file);
								// Each outcome clears the tag so a later tap can save again.
								image.setTag("");
								Message msg = Message.obtain();
								msg.what = msgImageSaveSucced;
								msg.obj = file.getAbsolutePath();
								mHandler.sendMessage(msg);
							} catch (IOException e) {
								image.setTag("");
								mHandler.sendEmptyMessage(msgImageSaveFialed);
							}
						}
					}).run();
				}
			}
		} else {
			ToastUtil.shortToast(getActivity(), "不要心急，正在为蜜蜜保存图片哦~");
		}
	}

	private void shareTopic() {
		// The cursor is the album's first image index, so the share uses that image's URL and the
		// album's subject and title.
		TopicImageSimpleInfo imageSimpleInfo = imageSimpleInfoMap.get(indexInTopicImageList);
		if (imageSimpleInfo != null) {
			String imageSign = imageSignsList.get(indexInTopicImageList);
			String imageSignUrl = PosterUtil.genImageUrl(imageSign);
			ShareUtils.doOpenShare(getActivity(), imageSimpleInfo.subjectId + "", "topic", "#" + imageSimpleInfo.title
					+ "#", imageSignUrl, "");
		}
	}

	private void setTitleAndContentText() {
		TopicImageSimpleInfo imageSimpleInfo = imageSimpleInfoMap.get(indexInTopicImageList);
		// Shows an empty title when the cursor has no map entry.
		mTVTitle.setText((imageSimpleInfo == null) ? "" : imageSimpleInfo.title);
		setContentText(imageSimpleInfo);
	}

	private void setContentText(TopicImageSimpleInfo imageSimpleInfo){
		// Shows the first element of content, or an empty string when the entry, the array or its
		// first slot is missing.
		String contentStr = "";
		if(imageSimpleInfo != null){
			String[] content = imageSimpleInfo.content;
			if (content != null && content.length > 0) {
				contentStr = imageSimpleInfo.content[0];
			}
		}
		mTVContent.setText(contentStr);
	}

	/**
	 * Static and public, with the sign in its arguments, so the framework can create it again
	 * when the page is restored.
	 */
	public static class MyImageFragment extends Fragment {
		/**
		 * Read back from the arguments in onCreateView, so a recreated instance gets it too.
		 */
		private String imageSign;
		private PhotoView photoView;

		public MyImageFragment() {
		}

		/**
		 * Stores the sign only in the arguments bundle, not in the field.
		 */
		public MyImageFragment(String imageSign) {
			Bundle bd = new Bundle();
			bd.putString("imageSign", imageSign);
			setArguments(bd);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			imageSign = getArguments().getString("imageSign");
			View root = inflater.inflate(R.layout.topic_img_pager, container, false);
			photoView = (PhotoView) root.findViewById(R.id.iv_img);
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					// A tap on the photo finishes the host activity.
					getActivity().finish();
				}
			});
			ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(imageSign), photoView, Constants.bigImageOptions);
			return root;
		}

		/**
		 * Returns null before onCreateView has run and after onDestroy.
		 */
		public ImageView getImageView(){
			return photoView;
		}

		@Override
		public void onDestroy() {
			// Drops the listener and releases the image before clearing the field.
			photoView.setOnPhotoTapListener(null);
			UIUtil.releaseImageViewResouce(photoView);
			photoView = null;
			System.gc();
			super.onDestroy();
		}
	}
}
