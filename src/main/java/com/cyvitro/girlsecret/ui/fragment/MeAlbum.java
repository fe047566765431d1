/*
 * Shows the signed-in user's album images in a grid, lets the user delete an image or switch it
 * between public and private, and opens a full-screen viewer when a cell is tapped. payload builds
 * the list request, and parseData turns the reply into Album items while also collecting each
 * image sign into mBigImageDatas, which the item click hands to SignImageLook with the tapped
 * position. getView sizes every cell from the screen width and shows the delete and visibility
 * icons according to isEditing. onClick flips isEditing and sends icon taps to handleDelete or
 * handleAuth, which confirm in a dialog, call the server and change local state only on success.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.helper.ViewHolder;
import com.cyvitro.girlsecret.model.Album;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的相册
 * 
 * @Description 负责用户个人相册的浏览
 */
public class MeAlbum extends BaseGridFragment
{

	/**
	 * When true, every cell shows its delete and visibility icons; the tv_ext click flips it and
	 * getView reads it on each redraw.
	 */
	private boolean isEditing = false;
	/**
	 * Screen width in pixels, set once in onViewCreated; getView takes a third of it for the cell
	 * size and the full width for the requested image size.
	 */
	private int mImgWidth;
	/**
	 * Image signs in the same order as the parsed albums; it stays null until the first parseData
	 * call.
	 */
	private ArrayList<String> mBigImageDatas;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setTitleRightName("编辑");
		setTitleName("我的相册");
		getGridView().setPadding(0, 0, 0, 0);
		getGridView().setOnItemClickListener(mOnItemClickListener);
		mImgWidth = DeviceUtil.getScreenWidth(getContext());

	}

	@Override
	public int getLayoutId()
	{
		return R.layout.me_album;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, BaseData data)
	{

		Album album = (Album) data;
		ViewHolder viewHolder = ViewHolder.get(getActivity(), convertView, parent, R.layout.me_album_item, position);
		ImageView ivAuth = viewHolder.getView(R.id.iv_auth);
		ImageView ivDelete = viewHolder.getView(R.id.iv_delete);
		ImageView ivImg = viewHolder.getView(R.id.iv_img);
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) ivImg
				.getLayoutParams();
		// Integer division keeps cells square: on a 1080-pixel-wide screen each image view is 360
		// by 360, and on a 1081-pixel screen the leftover pixel is dropped.
		imageParams.width = (mImgWidth / 3);
		imageParams.height = (mImgWidth / 3);
		ivImg.setLayoutParams(imageParams);

		ivDelete.setOnClickListener(this);
		ivAuth.setOnClickListener(this);
		// Both icons carry the album as their tag, so handleDelete and handleAuth can recover it
		// from the clicked view alone.
		ivDelete.setTag(album);
		ivAuth.setTag(album);
		if (isEditing)
		{
			ivDelete.setVisibility(View.VISIBLE);
			ivAuth.setVisibility(View.VISIBLE);
			if (album.isOpen())
				ivAuth.setImageResource(R.drawable.me_album_item_public);
			else
				ivAuth.setImageResource(R.drawable.me_album_item_private);
		} else
		{
			ivDelete.setVisibility(View.INVISIBLE);
			// Outside edit mode a public album shows no icons, while a private one keeps only the
			// read-only private marker.
			if (album.isOpen())
				ivAuth.setVisibility(View.INVISIBLE);
			else
			{
				ivAuth.setVisibility(View.VISIBLE);
				ivAuth.setImageResource(R.drawable.me_album_no_edit_private);
			}
		}
		// The size part repeats the full width, so on a 1080-pixel screen it reads "1080*1080"
		// even though the cell is a third of that.
		String url = PosterUtil.genImageUrl(album.getImageSign(), "simple", new StringBuilder().append(mImgWidth)
				.append("*").append(mImgWidth).toString());
		// The last loaded URL is stored as the image view's tag, so a recycled cell that already
		// shows this image skips the reload.
		if (!url.equals(ivImg.getTag()))
		{
			ImageLoader.getInstance().displayImage(url, ivImg, FillLayoutHelper.thumbnailOptions);
			ivImg.setTag(url);
		}

		return viewHolder.getConvertView();
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.iv_delete:
			handleDelete(v);
			break;
		case R.id.tv_ext:
			isEditing = !isEditing;
			if (isEditing)
			{
				setTitleRightName("取消");
			} else
			{
				setTitleRightName("编辑");
			}
			// The refresh is skipped while getAdapter returns null; the flag still flips and the
			// next redraw uses it.
			if (getAdapter() != null)
				getAdapter().notifyDataSetChanged();
			break;
		case R.id.iv_auth:
			handleAuth(v);
			break;
		}

	}

	private void handleDelete(View v)
	{
		final Album albumTmp = (Album) v.getTag();
		DialogUtils.showPromptDialog(getActivity(), "是否删除?", "是", "否", new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The album's id goes to Albums.mdelete as "ids"; the grid is not touched until
				// the success callback runs.
				BaseApi.requestApi(ParamBuild.create().add("cmd", "Albums.mdelete").add("ids", albumTmp.id),
						new BaseGirlListener()
				{

					@Override
					protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data)
					{
						// The size check only lets the removal happen while the image list is
						// still in step with the album list.
						if (mBigImageDatas != null && mBigImageDatas.size() == getDatas().size())
						{
							mBigImageDatas.remove(albumTmp.getImageSign());
						}
						getDatas().remove(albumTmp);
						getAdapter().notifyDataSetChanged();
					}

					@Override
					protected void onResponseError(Request<ApiResponse> request, ApiResponse data)
					{
						super.onResponseError(request, data);
						ToastUtil.shortToast(getContext(), "删除失败，请重新试试");
					}

				});

			}
		}, new View.OnClickListener()
		{

			// The "否" choice runs no code.
			@Override
			public void onClick(View v)
			{
			}
		});

	}

	private void handleAuth(View v)
	{
		final Album album = (Album) v.getTag();
		String msg;
		if (album.isOpen())
		{
			msg = "是否不让别人看见?";
		} else
		{
			msg = "是否他人可见?";
		}

		DialogUtils.showPromptDialog(getActivity(), msg, "是", "否", new View.OnClickListener()
		{

				@Override
				public void onClick(View v)
				{
					// The local flag flips only when the server takes the change, so a failed
					// request leaves it. "P" is sent when the album was open; otherwise "O" is sent.
					final String auth = album.isOpen() ? "P" : "O";

					// Unlike payload, which passes getUserId unchanged, this request converts the
					// owner id with Integer.valueOf.
					BaseApi.requestApi(ParamBuild.create().add("cmd", "Albums.modify").add("id", album.id)
							.add("ownerUserId", Integer.valueOf(UserManager.getUserId())).add("auth", auth),
							new BaseGirlListener()
					{

						@Override
						protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data)
						{
							// Saving the same code that was sent keeps the local album in step
							// with the server, and the redraw swaps the icon.
							album.setAuth(auth);
							getAdapter().notifyDataSetChanged();
						}

						@Override
						protected void onResponseError(Request<ApiResponse> request, ApiResponse data)
						{
							super.onResponseError(request, data);
							ToastUtil.shortToast(getContext(), "删除失败，请重新试试");
						}

					});

				}
		}, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			}
		});

	}

	@Override
	public ParamBuild payload()
	{
		// The same user id is sent as both owner and viewer, so the request lists the user's own
		// albums.
		return ParamBuild.create().add("cmd", "Albums.getListWithCountByOwner").add("ownerUserId", UserManager.getUserId())
				.add("userId", UserManager.getUserId());
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{

			Bundle bd = new Bundle();
			// The viewer receives the whole image-sign list plus the tapped position.
			bd.putSerializable("sign", mBigImageDatas);
			// The grid position doubles as the index into the sign list passed above.
			bd.putInt("pos", position);
			startFragment(SignImageLook.class, bd);
		}
	};

	@Override
	public List<? extends BaseData> parseData(ApiResponse data)
	{

		// The parsed list is returned unchanged at the end, so the grid order and the order of
		// appended signs match.
		final List<Album> albums = Album.parseList(data.getDatasWithJsonElement());
		// mBigImageDatas is filled here on the main thread, before the cells can be tapped.
		// Entries are appended on every parse and the list is never cleared, so a second parse
		// adds duplicates.
		if (mBigImageDatas == null)
		{
			mBigImageDatas = new ArrayList<String>();
		}
		for (Album album : albums)
		{
			mBigImageDatas.add(album.getImageSign());
		}
		return albums;
	}

}
