/*
 * Renders one task row from a FlowerFaeryModel.Datas item: an icon with a done mark laid over it,
 * the task name, a capped progress count, a fixed status label and the dew reward. The constructor
 * stores the item and then runs init. init looks up the views, sizes them from the screen
 * dimensions, then fills in text and icons. The item must be assigned before init because initData
 * reads it.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.FlowerFaeryModel;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;

//花仙子任务条目页面
public class FlowerTaskItemPage extends BasePage {
	private TextView tvLeftImage; // 左侧任务图标
	private TextView tvDoneImage; // 完成标记图标
	private TextView tvTaskName; // 任务名
	private TextView tvTaskNumber; // 任务完成数
	private TextView tvTaskState; // 任务状态
	private TextView tvTaskRain; // 任务雨露
	private FrameLayout flImage; //图标布局
	/**
	 * Assigned in the constructor before init; initData reads its fields, so it must not be null.
	 */
	private FlowerFaeryModel.Datas taskItem = null;

	public FlowerTaskItemPage(Context context,FlowerFaeryModel.Datas datas) {
		super(context, null);
		this.taskItem = datas;
		init();
	}

	@Override
	protected void initPage() {
		this.view = View.inflate(this.context, R.layout.flower_task_item_page, null);
	}

	private void init() {
		fingView();
		setParams();
		initData();
	}

	private void fingView() {
		this.flImage = (FrameLayout) this.view.findViewById(R.id.ll_task_left);
		this.tvLeftImage = ((TextView) this.view.findViewById(R.id.tv_task_left));
		this.tvDoneImage = ((TextView) this.view.findViewById(R.id.tv_task_done));
		this.tvTaskName = ((TextView) this.view.findViewById(R.id.tv_task_name));
		this.tvTaskNumber = ((TextView) this.view.findViewById(R.id.tv_task_number));
		this.tvTaskState = ((TextView) this.view.findViewById(R.id.tv_task_state));
		this.tvTaskRain = ((TextView) this.view.findViewById(R.id.tv_flower_tast_rain));
	}

	private void setParams() {
		// Row height shared by name, count and state. For a height of 1920 this gives 1920/63 =
		// 30, times 4 = 120, since integer division drops the remainder first.
		int mMianHeight = DeviceUtil.getScreenHeight(this.context) / 63 * 4;
		LinearLayout.LayoutParams paremsFlImage = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paremsFlImage.topMargin = PosterUtil.px(this.context, 10);
		int leftImageWidth = PosterUtil.px(this.context, 40);
		this.flImage.setLayoutParams(paremsFlImage);
		// The icon and done mark get the same size and left margin inside the FrameLayout, so the
		// mark sits exactly over the icon.
		FrameLayout.LayoutParams paramsrTvLeftImge = new FrameLayout.LayoutParams(leftImageWidth, leftImageWidth);
		paramsrTvLeftImge.leftMargin = PosterUtil.px(this.context, 45);
		this.tvLeftImage.setLayoutParams(paramsrTvLeftImge);
		FrameLayout.LayoutParams paramsrTvDoneImge = new FrameLayout.LayoutParams(leftImageWidth, leftImageWidth);
		paramsrTvDoneImge.leftMargin = PosterUtil.px(this.context, 45);
		this.tvDoneImage.setLayoutParams(paramsrTvDoneImge);
		int topMargin = PosterUtil.px(this.context, 8);
		int TaskNumerWidth = PosterUtil.px(this.context, 70);
		LinearLayout.LayoutParams paramsrTvTaskNumber = new LinearLayout.LayoutParams(TaskNumerWidth,mMianHeight);
		paramsrTvTaskNumber.topMargin = topMargin;
		this.tvTaskNumber.setLayoutParams(paramsrTvTaskNumber);
		int TaskState = PosterUtil.px(this.context, 110);
		LinearLayout.LayoutParams paramsrTvTaskState = new LinearLayout.LayoutParams(TaskState,mMianHeight);
		paramsrTvTaskState.topMargin = topMargin;
		this.tvTaskState.setLayoutParams(paramsrTvTaskState);
		LinearLayout.LayoutParams paremsTvRain = new LinearLayout.LayoutParams(PosterUtil.px(this.context, 47),
				PosterUtil.px(this.context, 61));
		this.tvTaskRain.setGravity(1);//水平居中
		this.tvTaskRain.setPadding(0,PosterUtil.px(this.context, 15),0,0);
		this.tvTaskRain.setLayoutParams(paremsTvRain);
		// The name takes the width left after the fixed columns: screen width minus 341 units and
		// minus the 70 given to the count.
		int nameWidth = DeviceUtil.getScreenWidth(this.context) - PosterUtil.px(this.context, 341) - TaskNumerWidth;
		LinearLayout.LayoutParams paramsrTvTaskName = new LinearLayout.LayoutParams(nameWidth,mMianHeight);
		paramsrTvTaskName.leftMargin = PosterUtil.px(this.context, 5);
		paramsrTvTaskName.topMargin = topMargin;
		this.tvTaskName.setLayoutParams(paramsrTvTaskName);
	}

	private void initData() {
		setColor();
		setSize();
		// leftImageId holds a drawable resource id as decimal text. parseInt throws
		// NumberFormatException for null or non-numeric text, as it does for times and
		// requireTimes below.
		this.tvLeftImage.setBackgroundResource(Integer.parseInt(this.taskItem.leftImageId));
		this.tvTaskRain.setText(this.taskItem.gainDew);
		this.tvTaskName.setText(this.taskItem.label);
		int mTimes = Integer.parseInt(this.taskItem.times);
		int mRequireTimes = Integer.parseInt(this.taskItem.requireTimes);
		// Caps the displayed count, so 5 done out of 3 shows as 3/3.
		if(mTimes>mRequireTimes){
			mTimes = mRequireTimes;
		}
		this.tvTaskNumber.setText(mTimes + "/" + mRequireTimes);
		// The state label is the same fixed text whatever the progress.
		this.tvTaskState.setText("\u5df2\u83b7\u5f97");
		// The done mark appears once times reaches requireTimes; otherwise it is GONE and takes no
		// space.
		if (mTimes >= mRequireTimes) {
			this.tvDoneImage.setVisibility(View.VISIBLE);
		} else {
			this.tvDoneImage.setVisibility(View.GONE);
		}
	}
	
	private void setSize(){
		
	}
	
	private void setColor(){
		this.tvTaskName.setTextColor(ResUtil.getColor(R.color.white));
		this.tvTaskNumber.setTextColor(ResUtil.getColor(R.color.white));
		this.tvTaskState.setTextColor(ResUtil.getColor(R.color.white));
		this.tvTaskRain.setTextColor(ResUtil.getColor(R.color.white));
	}
}
