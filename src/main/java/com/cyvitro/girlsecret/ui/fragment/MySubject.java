/*
 * Lists one of three kinds of the owner's subjects, chosen by the SUBJECT_TYPE argument: 100 for
 * own subjects, 101 for favourites and 102 for followed topics, with any other value loading own
 * subjects. Rows are drawn by FillLayoutHelper, and payload picks the request command. An empty
 * result shows a panel with texts and a button for that type, and onClick sends the button to
 * writing a subject, the main screen or a topic list. For type 102, the first non-empty response
 * stores its first subject id as the topic-follow max id.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.UIUtil;

import java.util.List;

public class MySubject extends BaseListFragment {

	private String title;
	private int subjectType;
	/**
	 * Cleared after the first non-empty topic response, so the stored max id is written only once
	 * per fragment instance.
	 */
	private boolean isHasMaxId = true;

	private View rlEmpty;
	private View list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Arguments must be present; a missing SUBJECT_TYPE reads as 0, which falls into the
		// default cases.
		subjectType = bundle.getInt("SUBJECT_TYPE");
		title = bundle.getString("title");
	}

	@Override
	public String getTagName() {
		// The title argument also serves as this fragment's tag name.
		return title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			BaseData data) {
		Subject subject = (Subject) data;
		return FillLayoutHelper.fillSubjectLayout(this, convertView, subject);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rlEmpty = view.findViewById(R.id.rl_empty);
		list = view.findViewById(R.id.list);
		// The title is set only when one was passed.
		if (!TextUtils.isEmpty(title)) {
			setTitleName(title);
		}
	}

	@Override
	public void showEmptyData() {
		super.showEmptyData();
		showEmpty();
	}

	private void showEmpty() {
		list.setVisibility(View.GONE);
		rlEmpty.setVisibility(View.VISIBLE);
		ImageView ivImg = (ImageView) rlEmpty.findViewById(R.id.iv_img);
		TextView tvInfoOne = (TextView) rlEmpty.findViewById(R.id.tv_info_one);
		TextView tvInfoTwo = (TextView) rlEmpty.findViewById(R.id.tv_info_two);
		TextView tvBt = (TextView) rlEmpty.findViewById(R.id.tv_bt);
		// The fragment itself handles the button; onClick decides where each type leads.
		tvBt.setOnClickListener(this);
		// Unknown types leave the panel's image and texts unchanged.
		switch (subjectType) {
		case 100:
			ivImg.setImageResource(R.drawable.empty_my_secret);
			tvInfoOne.setText("你还没有倾诉你的小心事");
			tvInfoTwo.setText("快去发布自己的小心事，让大家和\n你一起分享吧!");
			tvBt.setText("写心事");
			UIUtil.setTextViewDrawable(tvBt, R.drawable.empty_my_secret_icon, 0, 0, 0);
			break;
		case 101:
			ivImg.setImageResource(R.drawable.empty_my_favo);
			tvInfoOne.setText("你还没有收藏的小心事哦");
			tvInfoTwo.setText("快去看看闺蜜们都在聊什么,\n喜欢就收藏起来吧!");
			// Type 101 sets no drawable on the button, unlike types 100 and 102.
			tvBt.setText("闺蜜都在看什么吧");
			
			break;
		case 102:
			ivImg.setImageResource(R.drawable.empty_my_topic);
			tvInfoOne.setText("你还没有关注任何话题哦");
			tvInfoTwo.setText("快去首页看看有没有喜欢的话题吧！");
			tvBt.setText("查看话题");
			UIUtil.setTextViewDrawable(tvBt, R.drawable.empty_my_topic_icon, 0, 0, 0);
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		// The superclass handles the click first; after that, only the empty panel's button is
		// acted on.
		super.onClick(v);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
	     case R.id.tv_bt:
	    	 switch (subjectType) {
			case 100:
				// Opens CreateSubject with isDiary set to false.
				bundle.putBoolean("isDiary", false);
				startFragment(CreateSubject.class, bundle);
				break;
			case 101:
				Intent mMainActivityIntent = new Intent(getActivity(),MainActivity.class);
				mMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Returns to MainActivity with TAB_TYPE 0, clearing the activities above it.
				mMainActivityIntent.putExtra("TAB_TYPE", 0);
				startActivity(mMainActivityIntent);
				break;
			case 102:
				 // Opens one fixed topic list and passes its tag name and its short display name.
				 bundle.putString("tagName", "美丽修行");
				 bundle.putString("tagShowName", "美丽");
				 startFragment(TopicList.class, bundle);
				break;

			default:
				break;
			}
	    	 break;
	     default:
			break;
		}
	}

	@Override
	public ParamBuild payload() {
		ParamBuild build;
		// Each type maps to its own command scoped to the owner; the default repeats the type 100
		// command.
		switch (subjectType) {
		case 100:
			build = ParamBuild
					.create()
					.add("cmd", "Secret.getSubjectListWithCountByOwner")
					.add("ownerUserId", UserManager.getUserId());
			break;
		case 101:
			build = ParamBuild
					.create()
					.add("cmd", "Secret.getFavoSubjectListWithCountByOwner")
					.add("ownerUserId", UserManager.getUserId());
			break;
		case 102:
			build = ParamBuild
					.create()
					.add("cmd", "Secret.getSubjectTopicLikeListByOwner")
					.add("ownerUserId", UserManager.getUserId());
			break;

		default:
			build = ParamBuild
					.create()
					.add("cmd", "Secret.getSubjectListWithCountByOwner")
					.add("ownerUserId", UserManager.getUserId());
			break;
		}
		return build;
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		List<Subject> parseList = Subject.parseList(data.jsonString());
		// Runs only for type 102 with at least one item, and only the first time; for example, a
		// first response whose first subjectId is 57 stores 57, and later responses leave it as it
		// is.
		if (102 ==subjectType  && parseList != null && parseList.size() > 0 && isHasMaxId) {
			isHasMaxId = false;
			Pref.getUserFriend().put("MeMessagetopicFollowMaxMessageId",
					parseList.get(0).subjectId);
		}
		return parseList;
	};
	@Override
	public int getLayoutId() {
		return R.layout.my_subject;
	}
}
