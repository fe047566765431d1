/*
 * System message list that reuses MeMessageComment's request and parsing. It passes "system" to
 * both payloadLitenser and parseDataListener, so the request and the parsed list use the same key.
 */
package com.cyvitro.girlsecret.ui.fragment;

import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.TopicTextViewpage;

import java.util.List;

/**
 * 我的系统消息
 * 
 */
public class MeMessageSystem extends MeMessageComment {

	public MeMessageSystem(TopicTextViewpage topicTextViewpage) {
		super(topicTextViewpage);
	}

	@Override
	public ParamBuild payload() {
		return payloadLitenser("system");
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		return parseDataListener(data, "system");
	}

}
