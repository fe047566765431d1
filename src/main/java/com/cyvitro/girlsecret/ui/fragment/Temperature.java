/*
 * Lists the heat changes of one subject, fetched with Secret.getSubjectHot for the subjectId
 * argument. The first parseData fills a header, added in onViewCreated, with the total heat value
 * and the like and dislike counts from the response's counter; later calls only parse the rows.
 * Each row is inflated fresh, and handleLayoutBg picks its label, color, arrow icon and image from
 * the entry's target.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.Hot;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Counter;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;

import java.util.List;

public class Temperature extends BaseListFragment {

	/**
	 * Target values that handleLayoutBg compares against to style a row.
	 */
	private static final String applyRight = "applyRight";
	private static final String addSubjectDisLike = "addSubjectDisLike";
	private static final String addSubjectLike = "addSubjectLike";
	private static final String addComment = "addComment";

	private String subjectId;
	private View headView; 
	/**
	 * Set once the header is filled, so later loads only return rows and leave the header as it
	 * is.
	 */
	private boolean hasHotValue=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used both in the request and to look up this subject's like and dislike counts.
		subjectId=bundleSafeGetStr(getArguments(), "subjectId");
	}

	@Override
	public int getLayoutId() {
		return R.layout.temperature;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
		Hot hot = (Hot)data;
		// A new view for every row; convertView is not reused.
		View view = View.inflate(getContext(), R.layout.temperature_item, null);
		handleLayoutBg(view,hot);
		return view;
	}

	@SuppressWarnings("deprecation")
	private void handleLayoutBg(View view,Hot hot) {
		TextView tvHotNum = (TextView) view.findViewById(R.id.tv_hot_num);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		View linHot = view.findViewById(R.id.lin_hot);
		// mutate() gives this row its own drawable state, so setting a stroke does not change
		// other rows that share the same background resource. Both backgrounds must be
		// GradientDrawables for the casts.
		GradientDrawable tvHotBg = (GradientDrawable) tvHotNum.getBackground().mutate();
		GradientDrawable linHotBg = (GradientDrawable) linHot.getBackground().mutate();
		ImageView ivImg = (ImageView) view.findViewById(R.id.iv_img);
		//女生特权
		if(hot.target.equals(applyRight)){
			tvName.setText("女生特权");
			tvName.setTextColor(ResUtil.getColor(R.color.salmon));
			// The container gets a 1 dp stroke and the number's background a 5 dp stroke, both in
			// the branch color.
			linHotBg.setStroke(DensityUtil.dip2px(getContext(), 1), ResUtil.getColor(R.color.salmon));
			tvHotBg.setStroke(DensityUtil.dip2px(getContext(), 5), ResUtil.getColor(R.color.salmon));
			tvTime.setTextColor(ResUtil.getColor(R.color.salmon));
			tvHotNum.setTextColor(ResUtil.getColor(R.color.salmon));
			Drawable nav_up=getResources().getDrawable(R.drawable.temperature_up2);
			// setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
			// minimum size.
			nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
			tvHotNum.setCompoundDrawables(null, null, null, nav_up);
			ivImg.setImageResource(R.drawable.hot_swing);
		}else
			//踩
			if(hot.target.equals(addSubjectDisLike)){
				tvName.setText("踩");
				tvName.setTextColor(ResUtil.getColor(R.color.hot_cai));
				linHotBg.setStroke(DensityUtil.dip2px(getContext(), 1), ResUtil.getColor(R.color.hot_cai));
				tvHotBg.setStroke(DensityUtil.dip2px(getContext(), 5), ResUtil.getColor(R.color.hot_cai));
				tvTime.setTextColor(ResUtil.getColor(R.color.hot_cai));
				tvHotNum.setTextColor(ResUtil.getColor(R.color.hot_cai));
				Drawable nav_up=getResources().getDrawable(R.drawable.temperature_down);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
				tvHotNum.setCompoundDrawables(null, null, null, nav_up);
				ivImg.setImageResource(R.drawable.cold_small_dislike);
			}else
				//顶
				if(hot.target.equals(addSubjectLike)){
					tvName.setText("顶");
					tvName.setTextColor(ResUtil.getColor(R.color.hot_ding));
					linHotBg.setStroke(DensityUtil.dip2px(getContext(), 1), ResUtil.getColor(R.color.hot_ding));
					tvHotBg.setStroke(DensityUtil.dip2px(getContext(), 5), ResUtil.getColor(R.color.hot_ding));
					tvTime.setTextColor(ResUtil.getColor(R.color.hot_ding));
					tvHotNum.setTextColor(ResUtil.getColor(R.color.hot_ding));
					Drawable nav_up=getResources().getDrawable(R.drawable.temperature_up1);
					nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
					tvHotNum.setCompoundDrawables(null, null, null, nav_up);
					ivImg.setImageResource(R.drawable.hot_small_like);
				}else
					//评论
					if(hot.target.equals(addComment)){
						// Only comment rows put the count in the label.
						tvName.setText("新增"+hot.hotValue+"条评论");
						tvName.setTextColor(ResUtil.getColor(R.color.hot_comment));
						linHotBg.setStroke(DensityUtil.dip2px(getContext(), 1), ResUtil.getColor(R.color.hot_comment));
						tvHotBg.setStroke(DensityUtil.dip2px(getContext(), 5), ResUtil.getColor(R.color.hot_comment));
						tvTime.setTextColor(ResUtil.getColor(R.color.hot_comment));
						tvHotNum.setTextColor(ResUtil.getColor(R.color.hot_comment));
						Drawable nav_up=getResources().getDrawable(R.drawable.temperature_up3);
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						tvHotNum.setCompoundDrawables(null, null, null, nav_up);
						ivImg.setImageResource(R.drawable.hot_comment);
					}
		// Heat number and relative time are set for every target.
		tvHotNum.setText(hot.hotValue+"°");
		tvTime.setText(PosterUtil.verboseTime(hot.time));
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleName("热度值");
		// The header is added once, in the first onViewCreated, and filled by the first parseData
		// call; the list view, and the header in it, outlive a re-created view.
		if (headView == null) {
			headView = View.inflate(getContext(), R.layout.temperature_header,null);
			getListView().addHeaderView(headView);
		}
	}

	@Override
	public ParamBuild payload() {
		return ParamBuild.create()
				.add("cmd","Secret.getSubjectHot")
				.add("subjectId", subjectId);
	}
	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		if(hasHotValue==false){
			// A negative total is shown in hot_cai, the same color as the "踩" rows.
			int hotValue = data.res.getAsJsonObject().get("hotValue").getAsInt();
			TextView tvHotValue=(TextView) headView.findViewById(R.id.tv_hot_value);
			TextView tvLike=(TextView) headView.findViewById(R.id.tv_like);
			TextView tvDislike=(TextView) headView.findViewById(R.id.tv_dislike);

			if(hotValue<0){
				tvHotValue.setTextColor(ResUtil.getColor(R.color.hot_cai));
			}
			// The counter comes from the response's ext part; counts are looked up by subjectId.
			Counter count = GsonUtil.fromJson(data.ext.getAsJsonObject().get("counter"), Counter.class);
			tvHotValue.setText(hotValue+"°");

			tvLike.setText(count.getLiked(subjectId)+"");
			tvDislike.setText(count.getDisLiked(subjectId)+"");
			
			hasHotValue=true;
		}
		// Rows are parsed on every call, including the first.
		return Hot.parseList(data.getDatas());
	}

}
