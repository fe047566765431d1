/*
 * Shows the albums for a tag or a topic as a grid of three per row and opens the full-screen
 * viewer when a thumbnail is tapped. parseData flattens each loaded batch into shared state. Every
 * image sign is appended to imageSignsList, and each album gets the index of its first image,
 * which also keys its summary in imageSimpleInfoMap. getRealCount turns the album count into a row
 * count, and getView maps a row position to the albums starting at position*3. onClick hands the
 * tapped album's start index, the whole map and the sign list to TopicImageLook, so that fragment
 * pages through every image parsed so far.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Image;
import com.cyvitro.girlsecret.model.TopicImage;
import com.cyvitro.girlsecret.model.TopicImageSimpleInfo;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 首页-全部话题相册
 * 
 */
public class TopicImageList extends BaseListFragment {

	private String tagName;
	/**
	 * -1 until the first row is inflated and measured; after that, the side in pixels of every
	 * thumbnail.
	 */
	private int imgWidth = -1;
	private boolean isTopic;
	private String topicId;
	/**
	 * Keyed by the position of each album's first image in imageSignsList, not by the album's
	 * position in the list.
	 */
	private HashMap<Integer, TopicImageSimpleInfo> imageSimpleInfoMap;
	/**
	 * Running count of images across all parsed batches. Before an album is processed, it equals
	 * that album's first image index.
	 */
	private int indexInTopicImageList;
	/**
	 * Every image sign of every parsed album, in load order. Its positions are the indexes used by
	 * the map keys and the viewer pages.
	 */
	private ArrayList<String> imageSignsList;
	private String tagShowName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Topic mode reads only tagName and the other mode reads only topicId, so the unused one
		// stays null and payload picks the request by isTopic.
		isTopic = getArguments().getBoolean("isTopic");
		if (isTopic) {
			tagName = getArguments().getString("tagName");
		} else {
			topicId = getArguments().getString("topicId");
		}

		// The event fires only when a topicId arrived, which can happen only outside topic mode.
		if (!TextUtils.isEmpty(topicId)) {
			StatisticsUtil.onEvent(getActivity(), "topicAlbumClick");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tagShowName = getArguments().getString("tagShowName");
		// Topic mode passes the name through ellipStr with a limit of 6, the other mode with a
		// limit of 8, and each uses its own title pattern.
		if (!TextUtils.isEmpty(tagShowName)) {
			if (isTopic) {
				setTitleName("全部" + StringUtil.ellipStr(tagShowName, 6) + "话题相册");
			} else {
				setTitleName("#" + StringUtil.ellipStr(tagShowName, 8) + "#相册");
			}
		}
		setTitleRightName("发布");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.topic_img_item, null);
			holder = new ViewHolder();
			holder.iv1 = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.iv2 = (ImageView) convertView.findViewById(R.id.iv_img2);
			holder.iv3 = (ImageView) convertView.findViewById(R.id.iv_img3);
			holder.tvTitle1 = (TextView) convertView.findViewById(R.id.tv_img_title);
			holder.tvTitle2 = (TextView) convertView.findViewById(R.id.tv_img_title2);
			holder.tvTitle3 = (TextView) convertView.findViewById(R.id.tv_img_title3);

			holder.tvImgNum1 = (TextView) convertView.findViewById(R.id.tv_img_num);
			holder.tvImgNum2 = (TextView) convertView.findViewById(R.id.tv_img_num2);
			holder.tvImgNum3 = (TextView) convertView.findViewById(R.id.tv_img_num3);
			// Measured once with the screen width as an exact spec, then the width minus
			// dip2px(30) is split three ways. If the measure gives 1080 and dip2px(30) returns 90,
			// imgWidth is 330.
			if (imgWidth == -1) {
				convertView.measure(View.MeasureSpec
								.makeMeasureSpec(DeviceUtil.getScreenWidth(SecretApplication.getInstance()), View.MeasureSpec.EXACTLY),
						0);
				imgWidth = (convertView.getMeasuredWidth() - DensityUtil.dip2px(getContext(), 30)) / 3;
			}

			setImgWidth(holder.iv1, imgWidth);
			setImgWidth(holder.iv2, imgWidth);
			setImgWidth(holder.iv3, imgWidth);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		convertView.setOnClickListener(this);

		// Row n shows albums 3n, 3n+1 and 3n+2 of the flat data list, so row 2 starts at album 6.
		int offset = position * 3;

		TopicImage topicImage1 = (TopicImage) getDatas().get(offset);
		// The album is kept as the view's tag, so a recycled row that already shows the same album
		// skips reloading the thumbnail and texts.
		if (!topicImage1.equals(holder.iv1.getTag())) {
			ImageLoader.getInstance().displayImage(
					PosterUtil.genImageUrl(topicImage1.images[0].sign, "simple", imgWidth + "*" + imgWidth), holder.iv1,
					FillLayoutHelper.thumbnailOptions);
			holder.iv1.setOnClickListener(this);
			holder.iv1.setTag(topicImage1);
			holder.tvImgNum1.setText(topicImage1.images.length + "");
			holder.tvTitle1.setText(topicImage1.title);
		}

		TopicImage topicImage2 = null;
		// The second cell is filled only when index offset+1 exists. With 7 albums, row 2 has
		// offset 6 and size-1 is 6, so its second and third cells are hidden.
		if (getDatas().size() - 1 > offset) {
			topicImage2 = (TopicImage) getDatas().get(offset + 1);
		}
		if (topicImage2 != null) {
			showView(holder.iv2);
			if (!topicImage2.equals(holder.iv2.getTag())) {
				ImageLoader.getInstance().displayImage(
						PosterUtil.genImageUrl(topicImage2.images[0].sign, "simple", imgWidth + "*" + imgWidth),
						holder.iv2, FillLayoutHelper.thumbnailOptions);
				holder.iv2.setOnClickListener(this);
				holder.iv2.setTag(topicImage2);
				holder.tvImgNum2.setText(topicImage2.images.length + "");
				holder.tvTitle2.setText(topicImage2.title);
			}
		} else {
			hideView(holder.iv2);
		}

		TopicImage topicImage3 = null;
		if (getDatas().size() - 1 > offset + 1) {
			topicImage3 = (TopicImage) getDatas().get(offset + 2);
		}
		if (topicImage3 != null) {
			showView(holder.iv3);
			if (!topicImage3.equals(holder.iv3.getTag())) {
				ImageLoader.getInstance().displayImage(
						PosterUtil.genImageUrl(topicImage3.images[0].sign, "simple", imgWidth + "*" + imgWidth),
						holder.iv3, FillLayoutHelper.thumbnailOptions);
				holder.iv3.setOnClickListener(this);
				holder.iv3.setTag(topicImage3);
				holder.tvImgNum3.setText(topicImage3.images.length + "");
				holder.tvTitle3.setText(topicImage3.title);
			}
		} else {
			hideView(holder.iv3);
		}
		return convertView;
	}

	/**
	 * Acts on the image's parent container and uses INVISIBLE, so the empty cell still takes up
	 * its space in the row.
	 */
	private void hideView(View v) {
		((View) v.getParent()).setVisibility(View.INVISIBLE);
	}

	private void showView(View v) {
		((View) v.getParent()).setVisibility(View.VISIBLE);
	}

	public void setImgWidth(View v, int w) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// The height is dip2px(5) shorter than the width, for example 330 - 15 = 315 if dip2px(5)
		// returns 15.
		lp.height = w - DensityUtil.dip2px(getContext(), 5);
		lp.width = w;
		v.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_ext: {
			PopupWindowUtils.showCreatePopupWindow(getActivity(),tagShowName, v);
			break;
		}

		case R.id.iv_img:
		case R.id.iv_img2:
		case R.id.iv_img3: {
			Bundle bd = new Bundle();
			// The tag is the TopicImage set in getView. Its index tells the viewer which page of
			// the flat sign list to open first.
			if (v.getTag() != null && v.getTag() instanceof TopicImage) {
				bd.putSerializable("indexInTopicImageList", ((TopicImage) v.getTag()).indexInTopicImageList);
				bd.putSerializable("imageSimpleInfoMap", imageSimpleInfoMap);
				bd.putStringArrayList("imageSignsList", imageSignsList);
				startFragment(TopicImageLook.class, bd);
			}

			break;
		}
		default:
			break;
		}
	}

	@Override
	public ParamBuild payload() {
		// A limit of 21 fills seven rows of three.
		return isTopic ? ParamBuild.create().add("cmd", "TopicPhoto.getListByTagName").add("tagName", tagName)
				.add("limit", 21)
				: ParamBuild.create().add("cmd", "TopicPhoto.getListGroupBySubject").add("topicId", topicId)
						.add("limit", 21);
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		List<TopicImage> list = TopicImage.parseList(data.getDatas());

		if (imageSimpleInfoMap == null) {
			imageSimpleInfoMap = new HashMap<Integer, TopicImageSimpleInfo>();
		}

		if (imageSignsList == null) {
			imageSignsList = new ArrayList<String>();
		}

		// Example: albums with 3 and 2 images get indexes 0 and 3 and map keys 0 and 3, signs 0 to
		// 4 are appended, and the counter ends at 5 for the next batch.
		for (TopicImage topicImage : list) {
			topicImage.indexInTopicImageList = indexInTopicImageList;
			TopicImageSimpleInfo imageSimpleInfo = new TopicImageSimpleInfo();
			imageSimpleInfo.ownerUserId = topicImage.ownerUserId;
			imageSimpleInfo.title = topicImage.title;
			imageSimpleInfo.subjectId = topicImage.subjectId;
			imageSimpleInfo.content = topicImage.content;
			// Keyed by the counter before this album's images are counted, which is its first
			// image's index.
			imageSimpleInfoMap.put(indexInTopicImageList, imageSimpleInfo);
			for (Image image : topicImage.images) {
				imageSignsList.add(image.sign);
				// Set on every image, so it ends at the index of the album's last image.
				imageSimpleInfo.indexInTopicImageList = indexInTopicImageList;
				indexInTopicImageList++;
			}

		}

		return list;
	}

	@Override
	public int getRealCount() {
		int s = getDatas().size();
		if (s != 0) {
			// Rounds up: 7 albums give (7-1)/3+1 = 3 rows and 6 give 2. Zero stays zero, with no
			// rows.
			s = (s - 1) / 3 + 1;
		}
		return s;
	}

	@Override
	public int getLayoutId() {
		return R.layout.topic_image_list;
	}

	/**
	 * One row's three cells, kept as the tag of the inflated row view.
	 */
	static class ViewHolder {
		ImageView iv1;
		ImageView iv2;
		ImageView iv3;
		TextView tvImgNum1;
		TextView tvImgNum2;
		TextView tvImgNum3;
		TextView tvTitle1;
		TextView tvTitle2;
		TextView tvTitle3;
	}
}
