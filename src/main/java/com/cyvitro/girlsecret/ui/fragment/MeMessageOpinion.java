/*
 * Feedback message list that reuses MeMessageComment's request and parsing. It passes "opinion" to
 * both payloadLitenser and parseDataListener, so the request and the parsed list use the same key.
 */
package com.cyvitro.girlsecret.ui.fragment;

import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.TopicTextViewpage;

import java.util.List;

/**
 * 我的意见反馈
 * 
 */
public class MeMessageOpinion extends MeMessageComment {

	public MeMessageOpinion(TopicTextViewpage topicTextViewpage) {
		super(topicTextViewpage);
	}

	@Override
	public ParamBuild payload() {
		return payloadLitenser("opinion");
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		return parseDataListener(data, "opinion");
	}
}
