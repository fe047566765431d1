/*
 * Loads a subject list and shows each entry with FillLayoutHelper's subject layout inside
 * R.layout.test_list. payload builds the Secret.getSubjectListWithCount request for the current
 * user id, and parseData extracts the subjects. getView casts every item to Subject, so parseData
 * must return only Subject instances.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.view.View;
import android.view.ViewGroup;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;

import java.util.List;

public class TestList extends BaseListFragment {
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent, BaseData data) {
		return FillLayoutHelper.fillSubjectLayout(this, convertView, (Subject)data);
	}
	@Override
	public ParamBuild payload() {
		ParamBuild paramBuild = ParamBuild.create()
							.add("cmd", "Secret.getSubjectListWithCount")
							.add("tagName", "最新")
							.add("ownerUserId", UserManager.getUserId());
		return paramBuild;
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		return data.getSubjectList(data);
	}

	@Override
	public int getLayoutId() {
		return R.layout.test_list;
	}
}
