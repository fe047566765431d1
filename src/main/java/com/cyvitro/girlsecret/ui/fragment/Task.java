/*
 * Shows the current user's task list, fetched with the UserTask.getUserTaskList command, with
 * never-seen new-status tasks moved to the top and a chain of dialogs for tasks finished since the
 * last fetch. parseData compares each task with values kept in Pref (task ids already seen, the
 * previous server time) and sets newTaskNumber. getView uses newTaskNumber to give the first rows
 * an obtain listener. That listener stores per-position obtained flags and slides the header
 * banner out and back in, naming the next task not yet obtained. onResume refreshes on each return
 * after the first and shows a one-time reward stored under BubbleTimeReward.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.Reward;
import com.cyvitro.girlsecret.model.TaskModer;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.TaskListItemPage;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.Pref;

import java.util.ArrayList;
import java.util.List;

public class Task extends BaseListFragment {
	/**
	 * Number of never-seen new tasks that parseData put at the top of the list; rows whose
	 * position is below it get the obtain listener.
	 */
	private int newTaskNumber;
	private TextView tvHead;
	private LinearLayout headView;

	/**
	 * Lets onResume skip its first call and refresh only on later returns to the fragment.
	 */
	private boolean IsFirst=true;

	/**
	 * Replaced on each parse that has "datas"; a null response returns the previous list
	 * unchanged.
	 */
	private List<TaskModer> taskModelList = new ArrayList<TaskModer>();

	private int mUserId;
	private Handler handler=new Handler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read once per view creation; payload and every item page use this id.
		mUserId=UserManager.getUserId();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_ext:
			Bundle bundle=new Bundle();
			bundle.putString("status", "TaskList");
			startFragment(FlowerFearyList.class,bundle);
			break;

		default:
			break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if(!IsFirst)
		{
			refresh();

			String mBubbleTimeReward = Pref.getUserFriend().getString(
					"BubbleTimeReward", "-1");
			// Reset to "-1" before parsing, so a stored reward is shown at most once, even if a
			// part fails to parse.
			Pref.getUserFriend().put("BubbleTimeReward", "-1");
			if(!"-1".equals(mBubbleTimeReward))
			{
				// Example: "5:20:text" gives dew 5, money 20 and description "text"; any other
				// number of parts shows no dialog.
				String[] split = mBubbleTimeReward.split(":");
				Reward extReward = new Reward();
				// 成功领取
				if (split != null && split.length == 3) {

					extReward.setGainDew(Integer.parseInt(split[0]));
					extReward.setGainMoney(Integer.parseInt(split[1]));
					extReward.setDescribe(split[2]);

					DialogUtils.showGainRainOrGoldDialog(getMActivity(), extReward);
				}
			}
		}else
		{
			IsFirst=false;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A transparent selector removes the pressed highlight on rows.
		getListView().setSelector(new ColorDrawable(0));
		headView=(LinearLayout) view.findViewById(R.id.ll_task_head);
		tvHead=(TextView) view.findViewById(R.id.tv_task_head);
		// Kept hidden until parseData makes it visible.
		tvHead.setVisibility(View.GONE);

		setTitleName("养花任务");
		setTitleRightName("达人榜");
	}

	@Override
	public void showEmptyData() {
		super.showEmptyData();
	}


	//任务完成提示
	private void showPerformTaskImform(final ArrayList<TaskModer> TaskList)
	{
		// End of the chain: no tasks, or all of them shown.
		if(TaskList==null||TaskList.size()==0)
		{
			return;
		}

		View mPerformView = View.inflate(getContext(),R.layout.performtask_page,null);
		TextView  tvText=(TextView) mPerformView.findViewById(R.id.describle);

		// Only the first task is shown; a click removes it and calls this method again, so the
		// tasks appear one dialog after another. Cancelling with back skips the ones left.
		tvText.setText("恭喜！"+TaskList.get(0).taskName+"已完成\n 获得"+
				TaskList.get(0).rewardMoney+"金币，"+TaskList.get(0).rewardDew+"雨露，"+TaskList.get(0).rewardOpen+"！ ");

		final Dialog mDialog= new Dialog(getContext(), R.style.dialog);
		mDialog.setContentView(mPerformView);
		mDialog.setCancelable(true);
		mDialog.show();

		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		mPerformView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removing before recursing makes the next call show the following task; the new
				// dialog opens before this one is dismissed.
				TaskList.remove(0);
				showPerformTaskImform(TaskList);
				mDialog.dismiss();
			}
		});
	}


	@Override
	public View getView(final int position, final View convertView, ViewGroup parent, BaseData data) {
		final TaskModer taskModer = (TaskModer) data;

		final TaskListItemPage itemPage = new TaskListItemPage(getContext(), taskModer, null,mUserId);
		View view  ;

		// Positions below newTaskNumber are the new tasks that parseData placed first.
		if(position<newTaskNumber)
		{
			TaskListItemPage itemPageNew = new TaskListItemPage(getContext(), taskModer, new TaskListItemPage.OnObtainNewTastListener() {
				private int nextNewTask;
				@Override
				public void onObtainNewTaskListener() {

					//当前新任务已经领取
					Pref.getUserFriend().put("newTask"+position+"IsObtain", true);

					//判断所有新任务是否领取完成
					boolean isObtain=true;
					nextNewTask=0;
					// isObtain stays true only if every earlier position is flagged, so it acts as
					// an AND over positions 0 to position-1.
					for (int j = 0; j < position; j++) {
						boolean boole = Pref.getUserFriend().getBoolean("newTask"+j+"IsObtain", false);
						if(isObtain&&boole)
						{isObtain=true;}else
						{isObtain=false;}
					}
					if(isObtain)
					{
						//循环判断领取是否完成，如果完成下一个新任务
						for (int i = newTaskNumber-1; i >position; i--) {
							boolean boole = Pref.getUserFriend().getBoolean("newTask"+i+"IsObtain", false);
							if(isObtain&&boole)
							{isObtain=true;}else
							{isObtain=false;}
							if(!boole)
							{
								nextNewTask=i;
							}
						}

						// Every new task is obtained, so the banner is hidden and not shown again.
						if(isObtain)
						{
							heidHeadView();
							return;
						}

						//隐藏提示
						heidHeadView();

						// Runs 1000 ms after the hide animation starts; the modulo with
						// getListSize keeps nextNewTask inside the list, which a later parse may
						// have replaced.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(taskModelList==null||taskModelList.size()==0)
								{return ;}
								tvHead.setText("完成"+taskModelList.get(nextNewTask%getListSize(taskModelList)).taskName+",开启更多任务");
								showHeadView();

							}
						}, 1000);
					}
				}
			}, mUserId);
			view=itemPageNew.view;
		}else
		{
			view=itemPage.view;
		}
		return view;
	}

	@Override
	public boolean isLoadingShow() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.task_fragment;
	}

	@Override
	public ParamBuild payload() {
		return ParamBuild.create()
				.add("cmd", "UserTask.getUserTaskList")
				.add("userId", mUserId);
	}

	private LinearLayout llTitle;
	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {

		// The header text becomes visible on every parse, even when the response has no data.
		tvHead.setVisibility(View.VISIBLE);

		if (data == null ||  data.res.getAsJsonObject().get("datas") == null)
			return taskModelList;
		taskModelList=null;
		taskModelList = TaskModer.parseList(data.res.getAsJsonObject().get("datas"));

		ArrayList<TaskModer> isNewTask=new ArrayList<TaskModer>();
		ArrayList<TaskModer> isOldTask=new ArrayList<TaskModer>();
		ArrayList<TaskModer> ispPerformTaskImform=new ArrayList<TaskModer>();


		//之前领取时间
		long beforInTaskTime = Pref.getUserFriend().getLong("BeforInTaskTime", 0);
		long serverTime=Long.parseLong(data.res.getAsJsonObject().get("serverTime")
				.toString());

		// The stored time is overwritten before the loop, so the next parse compares against this
		// fetch's server time.
		Pref.getUserFriend().put("BeforInTaskTime", serverTime);

		for (int i = 0; i <taskModelList.size(); i++) {

			int nPosition=i;
			// i is already below the size, so the modulo leaves it unchanged.
			nPosition=nPosition%getListSize(taskModelList);

			if(taskModelList.get(nPosition).status.equals(TaskModer.NewTask))
			{
				// A task id is stored when first seen, so a new-status task counts as new in one
				// parse only and as old in later ones.
				String oldId = Pref.getUserFriend().getString("OldNewTaskId:"+taskModelList.get(nPosition).taskId, "");
				if(TextUtils.isEmpty(oldId))
				{
					isNewTask.add(taskModelList.get(nPosition));
					Pref.getUserFriend().put("OldNewTaskId:"+taskModelList.get(nPosition).taskId, taskModelList.get(nPosition).taskId);
				}else
				{
					isOldTask.add(taskModelList.get(nPosition));
				}
			}
			if(taskModelList.get(nPosition).status.equals(TaskModer.endTask))
			{
				String mString=taskModelList.get(nPosition).modifyTime;
				Long modifyTime = Long.parseLong(mString);
				// Example: previous server time 1000; modifyTime 1000 is announced, 999 is not.
				if(modifyTime-beforInTaskTime>= 0)
				{
					ispPerformTaskImform.add(taskModelList.get(nPosition));
				}
			}
		}


		//视情况播报未看过的完成任务
		showPerformTaskImform(ispPerformTaskImform);

		//先删除 再插入
		newTaskNumber=isNewTask.size();
		// This removes the new-status tasks from their current places. It then puts old ones
		// in front and new ones in front of those. Adding at index 0 reverses each group's order.
		for (int i = 0; i < isNewTask.size()+isOldTask.size(); i++) {
			taskModelList.remove(i < isNewTask.size() ? isNewTask.get(i) : isOldTask.get(i - isNewTask.size()));
		}
		for (int i = 0; i < isOldTask.size(); i++) {
			taskModelList.add(0, isOldTask.get(i));
		}
		for (int i = 0; i < isNewTask.size(); i++) {
			taskModelList.add(0, isNewTask.get(i));
		}

		//Head
		setHeadView();

		return taskModelList;
	}

	/**
	 * Returns 1 for a null or empty list, so callers' modulo never divides by zero.
	 */
	private int getListSize(List<TaskModer> taskModelList2) {
		if(taskModelList2==null||taskModelList2.size()==0)
		{
			return 1;
		}else
		{
			return taskModelList2.size();}
	}

	/**
	 * Banner height is screen height/63*5 in integer math; a 1920 px screen gives 30*5 = 150 px. A
	 * negative top padding of that size hides the banner, and new tasks reset it to 0.
	 */
	private void setHeadView() {
		//设置头部
		android.widget.LinearLayout.LayoutParams lirParams = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtil.getScreenHeight(getContext())/63*5);
		tvHead.setPadding(DeviceUtil.getScreenWidth(getContext())/20, 0, 0, 0);
		tvHead.setGravity(Gravity.CENTER_VERTICAL);
		tvHead.setLayoutParams(lirParams);
		headView.setPadding(0, -DeviceUtil.getScreenHeight(getContext())/63*5, 0, 0);

		if(newTaskNumber>0){
			headView.setPadding(0, 0, 0, 0);
			for (int i = 0; i < newTaskNumber; i++) {
				Pref.getUserFriend().put("newTask"+i+"IsObtain", false);
			}

			Pref.getUserFriend().put("BeforeTaskNumber",taskModelList.size());

			// Index 0 holds a new task here, because new tasks were inserted at the front.
			if (taskModelList.get(0) != null && taskModelList.get(0).taskName != null) {
				tvHead.setText("完成"+taskModelList.get(0).taskName +",开启更多任务");
			}else
			{
				tvHead.setText("完成新任务开启更多任务");
			}
		}
	}

	/**
	 * Shared by both slide animations and their background threads; posted runnables read its
	 * value when they run, not when posted.
	 */
	private int heidHeight ;
	/**
	 * Raises the negative top padding by 5 px every 5 ms on a background thread until it passes
	 * the banner height; each change is posted through handler so the view is touched on the main
	 * thread.
	 */
	private void heidHeadView() {
		heidHeight =0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				while(heidHeight<=DeviceUtil.getScreenHeight(getContext())/63*5)
				{
					heidHeight +=5;
					handler.post(new Runnable() {
						@Override
						public void run() {
							headView.setPadding(0, -heidHeight, 0, 0);
						}
					});
					SystemClock.sleep(5);
				}
			}
		}).start();

	}


	/**
	 * Counts down from the banner height by 5 until below 0; a 150 px banner stops at -5, a top
	 * padding of 5.
	 */
	private void showHeadView() {
		heidHeight =DeviceUtil.getScreenHeight(getContext())/63*5;

		new Thread(new Runnable() {

			@Override
			public void run() {
				while(heidHeight>=0)
				{
					heidHeight -=5;
					handler.post(new Runnable() {
						@Override
						public void run() {
							headView.setPadding(0, -heidHeight, 0, 0);
						}
					});
					SystemClock.sleep(5);
				}
			}
		}).start();

	}
}
