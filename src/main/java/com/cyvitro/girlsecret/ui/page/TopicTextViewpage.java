/*
 * Builds a selectable topic tag that shows a topic name with an unread-count badge pinned to the
 * name's top-right corner. The constructor finds the views and sizes the badge. checkedStatues and
 * NotCheckedStatues switch the text colour and background between the selected and normal looks
 * and record the choice in checkTopic.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;

public class TopicTextViewpage extends BasePage {


public TextView tvName,tvNoSeeNumber;
	public LinearLayout llName;
	/**
	 * Holds the last style applied: true after checkedStatues and false after NotCheckedStatues,
	 * so callers can read the tag's state without inspecting colours.
	 */
	public boolean checkTopic = false;

	public TopicTextViewpage(Context context) {
		super(context, null);
		init();
	}

	@Override
	protected void initPage() {
		if (view == null) {
			view = View.inflate(context, R.layout.topictextview_page, null);
		}
	}

	private void init() {
		findView();
		setParams();
		initData();
	}


	private void findView(){
		tvName=(TextView) view.findViewById(R.id.tv_topic_name);
		llName=(LinearLayout) view.findViewById(R.id.ll_me_topic_name);
		tvNoSeeNumber=(TextView) view.findViewById(R.id.tv_topic_no_see_number);
	}

	private void setParams(){
		// The badge is a 27 by 27 square sized through PosterUtil.px and aligned to the top and
		// right edges of the name container so it overlaps its corner; these rules take effect
		// only under a RelativeLayout parent.
		RelativeLayout.LayoutParams  paramsNumber=new RelativeLayout.LayoutParams(PosterUtil.px(context, 27), PosterUtil.px(context, 27));
		paramsNumber.addRule(RelativeLayout.ALIGN_TOP,R.id.ll_me_topic_name);
		paramsNumber.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ll_me_topic_name);
		tvNoSeeNumber.setGravity(Gravity.CENTER);
		tvNoSeeNumber.setLayoutParams(paramsNumber);
	}
	
	private void initData(){

	}
	public void checkedStatues(){
		tvName.setTextColor(ResUtil.getColor(R.color.usernike_color));
     view.setBackgroundResource(R.drawable.memessage_topic_checked_bg);
     checkTopic = true;
	}
	public void NotCheckedStatues(){
		tvName.setTextColor(ResUtil.getColor(R.color.edit_hint_color));
	     view.setBackgroundResource(R.drawable.memessage_topic_normal_bg);
	     checkTopic = false;
		}

}
