/*
 * Shows another user's album images as a grid of square thumbnails and opens a full-size viewer
 * when one is tapped. payload builds the list request, parseData turns its response into Album
 * items, and getView renders each cell. parseData also appends every image sign to a shared list,
 * which the click listener hands to SignImageLook together with the tapped position. The fragment
 * must be created with an arguments bundle that holds the other user's id and display name.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.helper.ViewHolder;
import com.cyvitro.girlsecret.model.Album;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.ArrayList;
import java.util.List;

public class OtherAlbum extends BaseGridFragment {

	public static final String OTHER_USERID = "OTHER_USERID";
	public static final String OTHER_USER_NAME = "OTHER_USER_NAME";

	private String mOtherUserId;
	private int mImgWidth;
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle bd = new Bundle();
			// Passes the sign list collected by parseData, which fills it on the main thread before
			// the page's cells are returned.
			bd.putSerializable("sign", mBigImageDatas);
			bd.putInt("pos", position);
			startFragment(SignImageLook.class, bd);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are required here, and this id is sent as userId in every list request.
		mOtherUserId = getArguments().getString(OTHER_USERID);
		mImgWidth = DeviceUtil.getScreenWidth(getContext());
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String userName = getArguments().getString(OTHER_USER_NAME);
		setTitleName(userName + "的相册");
		getGridView().setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	public int getLayoutId() {
		return R.layout.other_album;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
		Album album = (Album) data;
		ViewHolder viewHolder = ViewHolder.get(getActivity(), convertView, parent, R.layout.other_album_item, position);
		ImageView ivImg = viewHolder.getView(R.id.iv_img);
		RelativeLayout.LayoutParams rlImage = (android.widget.RelativeLayout.LayoutParams) ivImg.getLayoutParams();
		// Each cell is a square one third of the screen wide, for example 360 px on a 1080 px
		// screen.
		rlImage.width = mImgWidth / 3;
		rlImage.height = mImgWidth / 3;
		ivImg.setLayoutParams(rlImage);

		// The image is requested in the "simple" style at full screen width in both dimensions,
		// which is larger than the cell.
		String url = PosterUtil.genImageUrl(album.getImageSign(), "simple", mImgWidth + "*" + mImgWidth);

		// Recycled cells keep their URL as the view tag, so a cell that already shows this image
		// is not reloaded while scrolling.
		if (!url.equals(ivImg.getTag())) {
			ImageLoader.getInstance().displayImage(url, ivImg, FillLayoutHelper.thumbnailOptions);
			ivImg.setTag(url);
		}

		return viewHolder.getConvertView();
	}

	@Override
	public ParamBuild payload() {
		// ownerUserId is the signed-in viewer and userId is the album owner taken from the
		// arguments.
		return ParamBuild.create().add("cmd", "Albums.getListWithCountByOwner").add("ownerUserId", UserManager.getUserId()).add("userId", mOtherUserId);
	}

	private ArrayList<String> mBigImageDatas;

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		final List<Album> albums = Album.parseList(data.getDatasWithJsonElement());

		// Created lazily, then each parsed page appends its signs, so the list grows in the order
		// that pages are parsed.
		if (mBigImageDatas == null) {
			mBigImageDatas = new ArrayList<String>();
		}
		for (Album album : albums) {
			mBigImageDatas.add(album.getImageSign());
		}
		return albums;
	}
}
