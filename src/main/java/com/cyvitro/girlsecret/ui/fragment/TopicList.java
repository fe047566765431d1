/*
 * Lists the topics for one tag, with each row filled by FillLayoutHelper.fillTopic, and opens
 * CreateSubject when tv_ext is clicked. The request asks for the topic list with counts for
 * tagName, and parseData turns the response into SubjectTopicModel rows.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.SubjectTopicModel;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.StatisticsUtil;

import java.util.ArrayList;
import java.util.List;

public class TopicList extends BaseListFragment {

	public String tagName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tagName = getArguments().getString("tagName");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The title is set only when a display name was passed in.
		String tagShowName = getArguments().getString("tagShowName");
		if (!TextUtils.isEmpty(tagShowName)) {
			setTitleName("全部" + tagShowName + "话题");
		}
		setTitleRightName("创建话题");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
		return FillLayoutHelper.fillTopic(convertView, (SubjectTopicModel) data, this);
	}

	@Override
	public ParamBuild payload() {
		return ParamBuild.create().add("cmd", "Secret.getTopicListWithCountByTagName").add("tagName", tagName);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// The flags open CreateSubject for a topic rather than a diary.
		Bundle bundle = new Bundle();
		bundle.putBoolean("isDiary", false);
		bundle.putBoolean("isCreateTopic", true);// 话题
		switch (v.getId()) {
		case R.id.tv_ext: {
			startFragment(CreateSubject.class, bundle);
			StatisticsUtil.onEvent(getActivity(), "tagTopicListCreateTopicClick");
			break;
		}

		default:
			break;
		}
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		List<SubjectTopicModel> list = SubjectTopicModel.parseList(data.jsonString());
		// A null parse result becomes an empty list, so the base class always gets a list.
		return list == null ? new ArrayList<SubjectTopicModel>() : list;
	}

	@Override
	public int getLayoutId() {
		return R.layout.topic_list;
	}
}
