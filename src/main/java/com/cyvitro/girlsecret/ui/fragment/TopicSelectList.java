/*
 * A list fragment that loads the topics for one tag name and shows each topic as "# name #" text.
 * Tapping a row passes the topic name to whichever target the constructor received. An EditText
 * gets the name as its text, and a Handler gets a SelectTopic.MSG_WHAT_SETCONTENT message that
 * carries the name as its object.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.SubjectTopicModel;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;

import java.util.List;

public class TopicSelectList extends BaseListFragment {
		
	private String tagName = "";
	private Handler handler;
	private EditText etTopicContent;

	public TopicSelectList() {
		super();
	}
	
	/**
	 * Only this constructor sets the handler, so selections reach it as messages and
	 * etTopicContent stays null.
	 */
	public TopicSelectList(Handler handler, String tagName) {
		this.tagName = tagName;
		this.handler = handler;
	}
	
	public TopicSelectList(EditText editText, String tagName) {
		etTopicContent = editText;
		this.tagName = tagName;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		super.onItemClick(parent, view, position, id);
		// The clicked position is one ahead of the index in getDatas(), so row 1 maps to the first
		// loaded topic.
		SubjectTopicModel subjectTopicModel = (SubjectTopicModel) getDatas().get(position - 1);
		if (subjectTopicModel != null) {
			if (etTopicContent != null) {
				etTopicContent.setText(subjectTopicModel.topicName);
			}
			if (handler != null) {
				Message msg = handler.obtainMessage(SelectTopic.MSG_WHAT_SETCONTENT,subjectTopicModel.topicName);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			BaseData data) {
		SubjectTopicModel subjectTopicModel = (SubjectTopicModel) data;
		
		TextView tv = new TextView(getContext());
		tv.setTextAppearance(getContext(), R.style.topic_text);
		// A topic named "abc" is shown as "# abc #".
		tv.setText("# " + subjectTopicModel.topicName + " #");
		return tv;
	}
	
	@Override
	public ParamBuild payload() {
		return ParamBuild.create()
					.add("cmd", "Secret.getSimpleTopicListWithCountByTagName")
					.add("tagName", tagName)
					;
	}
	
	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		// The topic array is read from the "datas" member of the response's res object.
		return SubjectTopicModel.parseList(data.res.getAsJsonObject().get("datas"));
	}	

	@Override
	public int getLayoutId() {
		return R.layout.topic_list_select;
	}
}
