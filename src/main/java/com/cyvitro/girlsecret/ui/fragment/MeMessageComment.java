package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.MeMessageModel;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.TopicTextViewpage;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the message centre: the messages of one group ("comment", "opinion" or "system")
 * of the current user. Its tab header shows the total in brackets and a badge with the messages
 * newer than the last read one (pref "MeMessage<group>MaxMessageId", also read by the new-message
 * check). In delete mode every row shows a delete button.
 */
public class MeMessageComment extends BaseListFragment {
	private TopicTextViewpage mTopicPage;
	private String mType;
	private boolean mIsShowDeleter = false;
	/** Id of the newest message loaded, stored as read by setIsReader. */
	private String mNewestId;

	public MeMessageComment(TopicTextViewpage topicTextViewpage) {
		this(topicTextViewpage, null);
	}

	public MeMessageComment(TopicTextViewpage topicTextViewpage, String type) {
		mTopicPage = topicTextViewpage;
		mType = type;
	}

	@Override
	public int getLayoutId() {
		return R.layout.memessage_comment_fragment;
	}

	@Override
	public ParamBuild payload() {
		return payloadLitenser(mType);
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		return parseDataListener(data, mType);
	}

	/**
	 * Request of the message list of the given group.
	 */
	public ParamBuild payloadLitenser(String type) {
		// This also stores the group, which names the pref key that showCounts and setIsReader
		// use.
		mType = type;
		return ParamBuild.create().add("cmd", "Secret.getSubjectMessageListWithCountByOwner")
				.add("ownerUserId", UserManager.getUserId()).add("type", type);
	}

	/**
	 * Reads res[type].datas. On a refresh (first page) it also updates the tab header counts.
	 */
	public List<? extends BaseData> parseDataListener(ApiResponse data, String type) {
		mType = type;
		List<MeMessageModel> list = new ArrayList<MeMessageModel>();
		JsonObject group = null;
		// A response without this group gives an empty list, and the count then falls back to the
		// list size.
		if (data.res != null && data.res.isJsonObject() && data.res.getAsJsonObject().has(type)) {
			group = data.res.getAsJsonObject().get(type).getAsJsonObject();
			list = MeMessageModel.parseList(data, type);
		}
		// Only a refresh (the first page) touches the header, so loading further pages leaves the
		// badge and the read mark alone.
		if (RefreshState()) {
			if (!list.isEmpty()) {
				// The first row is taken as the newest message.
				mNewestId = list.get(0).id;
			}
			int count = (group != null && group.has("count")) ? group.get("count").getAsInt() : list.size();
			showCounts(count, list);
		}
		return list;
	}

	/**
	 * Rewrites the tab name as "<name>(<count>)" and sets the unread badge. Only the messages in
	 * list are counted: each one whose numeric id is above the stored read id.
	 */
	private void showCounts(int count, List<MeMessageModel> list) {
		if (mTopicPage == null) {
			return;
		}
		String name = mTopicPage.tvName.getText().toString();
		// Drops an earlier "(n)" so a refresh replaces it rather than adding another: "Name(12)"
		// becomes "Name", then "Name(15)". A base name that itself holds '(' would be cut there
		// too.
		int bracket = name.indexOf('(');
		if (bracket >= 0) {
			name = name.substring(0, bracket);
		}
		mTopicPage.tvName.setText(name + "(" + count + ")");

		// With no stored id, the default "0" makes every message with a positive numeric id
		// unread. Example: read id 105 and loaded ids 108, 106, 105, 101 give a badge of 2.
		long readId = toLong(Pref.getUserFriend().getString("MeMessage" + mType + "MaxMessageId", "0"));
		int unread = 0;
		for (MeMessageModel message : list) {
			if (toLong(message.id) > readId) {
				unread++;
			}
		}
		// The selected tab keeps its badge hidden (MeMessage hides it on selection).
		if (unread > 0 && !mTopicPage.checkTopic) {
			mTopicPage.tvNoSeeNumber.setText(String.valueOf(unread));
			mTopicPage.tvNoSeeNumber.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the badge's space in the tab layout.
			mTopicPage.tvNoSeeNumber.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Ids that are not numbers read as 0, so they are never counted as unread.
	 */
	private static long toLong(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Marks the loaded messages as read.
	 */
	public void setIsReader() {
		// Nothing is stored until a first page with messages has loaded, so the read mark stays
		// where it was.
		if (mNewestId != null) {
			Pref.getUserFriend().put("MeMessage" + mType + "MaxMessageId", mNewestId);
		}
		if (mTopicPage != null) {
			mTopicPage.tvNoSeeNumber.setVisibility(View.INVISIBLE);
		}
	}

	public boolean getIsShowDeleter() {
		return mIsShowDeleter;
	}

	public void showDeleter() {
		mIsShowDeleter = true;
		// Before the adapter exists, the flag is only read when the rows are first built.
		if (getAdapter() != null) {
			notifyDataSetChange();
		}
	}

	public void HeidDeleter() {
		mIsShowDeleter = false;
		if (getAdapter() != null) {
			notifyDataSetChange();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
		final MeMessageModel message = (MeMessageModel) data;
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.memessage_item_page, null);
			holder = new ViewHolder();
			holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvSubject = (TextView) convertView.findViewById(R.id.tv_comment);
			holder.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (message.user != null) {
			holder.tvName.setText(message.user.nickName);
			ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(message.user.headImageSign),
					holder.ivHead, FillLayoutHelper.thumbnailOptions);
		} else {
			// Rows are recycled, so a message without a user clears the previous row's name and
			// head image.
			holder.tvName.setText("");
			holder.ivHead.setImageDrawable(null);
		}
		holder.tvTime.setText(TextUtils.isEmpty(message.time) ? "" : PosterUtil.verboseTime((int) toLong(message.time)));
		holder.tvContent.setText(message.message);
		holder.tvSubject.setText(message.subjectDeleted ? "该帖子已被删除" : message.subjectTitle);
		holder.tvDelete.setVisibility(mIsShowDeleter ? View.VISIBLE : View.GONE);

		// Listeners are set on every bind so they act on this row's message, not on the one the
		// recycled view showed before.
		holder.ivHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(message.opUserId)) {
					Bundle bundle = new Bundle();
					bundle.putString("userId", message.opUserId);
					startFragment(OtherHome.class, bundle);
				}
			}
		});
		holder.tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeMessage(message);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (message.subjectDeleted) {
					ToastUtil.shortToast(getContext(), "该帖子已被删除");
				} else if (!TextUtils.isEmpty(message.subjectId)) {
					Bundle bundle = new Bundle();
					bundle.putString("subjectId", message.subjectId);
					startFragment(SubjectDetail.class, bundle);
				}
			}
		});
		return convertView;
	}

	private void removeMessage(final MeMessageModel message) {
		ParamBuild param = ParamBuild.create().add("cmd", "SubjectMessage.remove")
				.add("ownerUserId", UserManager.getUserId()).add("id", message.id);
		BaseApi.requestApi(param, new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
				// The row leaves the list only after the server confirms. On failure it stays and
				// a toast is shown.
				getDatas().remove(message);
				notifyDataSetChange();
			}

			@Override
			public void onError(Request<ApiResponse> request, DescribableException error) {
				super.onError(request, error);
				ToastUtil.shortToast(getContext(), "删除失败");
			}
		});
	}

	private static class ViewHolder {
		ImageView ivHead;
		TextView tvName;
		TextView tvTime;
		TextView tvContent;
		TextView tvSubject;
		TextView tvDelete;
	}
}
