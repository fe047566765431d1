/*
 * Shows one daily sub-task as a row with its name, a progress count and a done or to-do label, and
 * turns a tap on the row into navigation to the screen where the task can be done. The constructor
 * stores the sub-task and reads the current user and a subject id, then binds the views and the
 * data. The click listener matches the task's target string against the constants below to choose
 * a fragment and the bundle arguments it receives. Targets that need a subject or topic id show a
 * toast instead when that id is empty.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.Global;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.TaskModer;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.NetCode;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.fragment.AnswerQuestion;
import com.cyvitro.girlsecret.ui.fragment.CreateSubject;
import com.cyvitro.girlsecret.ui.fragment.DiaryPager;
import com.cyvitro.girlsecret.ui.fragment.EditUser;
import com.cyvitro.girlsecret.ui.fragment.MySubject;
import com.cyvitro.girlsecret.ui.fragment.RightWebView;
import com.cyvitro.girlsecret.ui.fragment.SendShortMessage;
import com.cyvitro.girlsecret.ui.fragment.SignInFragment;
import com.cyvitro.girlsecret.ui.fragment.SubjectDetail;
import com.cyvitro.girlsecret.ui.fragment.TopicTheme;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ShareUtils;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.Date;

public class TaskListTaskSubItemPage extends BasePage {

	public LinearLayout llMain;
	public TextView tvLeftImage;
	private TextView tvDoneImage, tvTaskName, tvTaskNumber, tvTaskState;
	/**
	 * The sub-task whose name, times, requireTimes, status and target fields drive both what the
	 * row shows and where a tap leads.
	 */
	private TaskModer.SubTask taskItem;

	private UserInfo currentUser;

	/**
	 * Read once from Global.AppIntMap key 1 during construction, so a later change to that map
	 * does not reach rows already built; the like, sofa and share-subject targets use it.
	 */
	private String subjectId;

	/**
	 * Status value that marks a finished sub-task; any other status, null included, renders the
	 * row as not done.
	 */
	private static final String endTask = "Y";
	/**
	 * Target keys compared against taskItem.target in the click listener; a target that matches
	 * none of them makes a tap do nothing, since there is no fallback branch.
	 */
	protected static final String userSignA = "userSignA";
	protected static final String userSignC = "userSignC";
	protected static final String shareApp = "shareApp";
	protected static final String changeHeadImage = "changeHeadImage";
	protected static final String FillFeature = "fillFeature";
	protected static final String applyRight = "applyRight";
	protected static final String addSubject = "addSubject";
	protected static final String addDiary = "addDiary";
	protected static final String addTopic = "addTopic";
	protected static final String addSubjectLikeDisLike = "addSubjectLikeDisLike";
	protected static final String addBubble = "addBubble";
	protected static final String addCommentReward = "addCommentReward";
	protected static final String getCommentReward = "getCommentReward";
	protected static final String shafa = "shafa";
	protected static final String shareSubject = "shareSubject";
	protected static final String shareTopic = "shareTopic";
	protected static final String followTopic = "followTopic";

	/**
	 * The fields are assigned before init() because initData reads taskItem, and the listener uses
	 * subjectId and currentUser.
	 */
	public TaskListTaskSubItemPage(Context context, TaskModer.SubTask taskItem) {
		super(context, null);
		this.taskItem = taskItem;
		currentUser = UserManager.getUserInfo();
		subjectId = Global.AppIntMap.get(1);
		init();
	}

	@Override
	protected void initPage() {

		view = View.inflate(context, R.layout.task_item_item_page, null);

	}

	private void init() {
		// The views must be looked up before initData writes text and visibility into them.
		fingView();
		initData();
	}

	private void fingView() {
		llMain = (LinearLayout) view.findViewById(R.id.ll_main);
		tvLeftImage = (TextView) view.findViewById(R.id.tv_task_left);
		tvDoneImage = (TextView) view.findViewById(R.id.tv_task_done);
		tvTaskName = (TextView) view.findViewById(R.id.tv_task_name);
		tvTaskNumber = (TextView) view.findViewById(R.id.tv_task_number);
		tvTaskState = (TextView) view.findViewById(R.id.tv_task_state);
	}

	private void initData() {

		tvTaskName.setText(taskItem.subTaskName);
		// parseInt throws NumberFormatException if either count is null or not a plain integer, so
		// both server strings must be numeric.
		int mTimes = Integer.parseInt(taskItem.times);
		int mRequireTimes = Integer.parseInt(taskItem.requireTimes);
		// Caps the displayed progress at the requirement, so times 5 with requireTimes 3 shows
		// "3/3" rather than "5/3".
		if (mTimes > mRequireTimes) {
			mTimes = mRequireTimes;
		}
		tvTaskNumber.setText(mTimes + "/" + mRequireTimes);
		if (endTask.equals(taskItem.status)) {
			tvTaskState.setText("已完成");
			// Clears any drawable on the state label in the done state; the to-do branch leaves
			// whatever drawable the layout set.
			tvTaskState.setCompoundDrawables(null, null, null, null);
			tvTaskState.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			tvDoneImage.setVisibility(View.VISIBLE);
		} else {
			tvTaskState.setText("去完成");
			tvTaskState.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			tvDoneImage.setVisibility(View.GONE);
		}

		llMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Each branch below tests equality against a distinct constant, so at most one
				// branch runs per tap; the early returns only end a branch whose id is missing.
				if (null == taskItem || taskItem.target == null) {
					return;
				}
				if (taskItem.target.equals(addBubble)) {// 添加气泡
					bundle.putString(SendShortMessage.State,
							SendShortMessage.Bubble);
					mBaseActivity
							.startFragment(SendShortMessage.class, bundle);
				}
				if (taskItem.target.equals(addCommentReward)) {// 给别人评论打赏
					bundle.putInt("SUBJECT_TYPE", 102);
					mBaseActivity.startFragment(MySubject.class, bundle);
				}
				if (taskItem.target.equals(addDiary)) {// 添加日记

					// 读取本地数据看今天是否已经写过日记
					String isTodayWrite = Pref.get("diary"
							+ UserManager.getUserId()).getString("isTodayWrite", "");
					Date date = new Date();
					String dateStr = CreateSubject.formatter.format(date).replace(".", "");
					if (TextUtils.isEmpty(isTodayWrite)
							|| !isTodayWrite.equals(dateStr)) {
						bundle.putBoolean("isDiary", true);
						mBaseActivity.startFragment(CreateSubject.class,
								bundle);
					} else {
						// When today's diary already exists, the prompt's positive button opens
						// the diary pager instead; if no dialog can be built, nothing is shown.
						PromptDialog dialog = DialogUtils.getPromptDialog(
								mBaseActivity, R.string.diary_had_wrote_tip);
						if (dialog != null) {
							dialog.setPositiveBtn(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putBoolean("isDiary", true);
									mBaseActivity.startFragment(
											DiaryPager.class, bundle);
								}
							});
							dialog.show();
						}
					}

				}
				if (taskItem.target.equals(addSubject)) { // 创建帖子
					bundle.putBoolean("isDiary", false);
					mBaseActivity.startFragment(CreateSubject.class, bundle);
				}
				if (taskItem.target.equals(addSubjectLikeDisLike)) {// 给帖子点赞
					// An empty subjectId shows a toast and returns before any fragment starts.
					if (TextUtils.isEmpty(subjectId)) {
						ToastUtil.shortToast(context, "无法跳转到帖子，去首页试试吧");
						return;
					}
					bundle.putString("subjectId", subjectId);
					mBaseActivity.startFragment(SubjectDetail.class, bundle);
				}
				// Opens the same CreateSubject screen with the same flag as addSubject.
				if (taskItem.target.equals(addTopic)) {// 创建图文话题
					bundle.putBoolean("isDiary", false);
					mBaseActivity.startFragment(CreateSubject.class, bundle);
				}

				if (taskItem.target.equals(applyRight)) {// 申请右边框
					bundle.putString("url", Constants.Right_URL);
					mBaseActivity.startFragment(RightWebView.class, bundle);
				}
				if (taskItem.target.equals(changeHeadImage)) {// 修改头像

					mBaseActivity.startFragment(EditUser.class);
				}

				if (taskItem.target.equals(FillFeature)) {// 回答特征问题
					bundle.putString("userId",
							String.valueOf(currentUser.getUserId()));
					bundle.putBoolean("IsFromeToFriend", false);
					mBaseActivity.startFragment(AnswerQuestion.class, bundle);
				}

				if (taskItem.target.equals(followTopic)) {// 关注话题
					// The "16" default applies only when no TaskTopicId is stored, so the empty
					// check fires only when an empty string was saved.
					String topicId = Pref.getUserFriend().getString(
							"TaskTopicId", "16");// 获取一个活跃的话题
					if (TextUtils.isEmpty(topicId)) {
						ToastUtil.shortToast(context, "无法跳转到话题，去首页试试吧");
						return;
					}
					bundle.putString("topicId", topicId);
					mBaseActivity.startFragment(TopicTheme.class, bundle);

				}
				// Same topic lookup and destination as followTopic; only the toast text differs.
				if (taskItem.target.equals(getCommentReward)) {// 每日回帖抽奖

					String topicId = Pref.getUserFriend().getString(
							"TaskTopicId", "16");// 获取一个活跃的话题
					if (TextUtils.isEmpty(topicId)) {
						ToastUtil.shortToast(context, "无法跳转到帖子，去首页试试吧");
						return;
					}
					bundle.putString("topicId", topicId);
					mBaseActivity.startFragment(TopicTheme.class, bundle);
				}

				if (taskItem.target.equals(shafa)) {// 在别人帖子沙发

					if (TextUtils.isEmpty(subjectId)) {
						ToastUtil.shortToast(context, "无法跳转到话题，去首页试试吧");
						return;
					}
					bundle.putString("subjectId", subjectId);
					mBaseActivity.startFragment(SubjectDetail.class, bundle);
				}
				if (taskItem.target.equals(shareApp)) {// 分享应用
					// Shares a link and an icon built on NetCode.cdnHost() and stays on the
					// current screen instead of starting a fragment.
					ShareUtils
							.doOpenShare(
									mBaseActivity,
									NetCode.cdnHost() + "/html/mmshare.html",
									"url",
									"超热的女生应用,倾诉只属于女生的小心事,赶快点击链接看看哦",
									NetCode.cdnHost()
											+ "/static/nsmm/images/appicon.png",
									null);
				}
				// Like the like and sofa targets, this only opens the subject detail screen.
				if (taskItem.target.equals(shareSubject)) {// 分享帖子
					if (TextUtils.isEmpty(subjectId)) {
						ToastUtil.shortToast(context, "无法跳转到帖子，去首页试试吧");
						return;
					}
					bundle.putString("subjectId", subjectId);
					mBaseActivity.startFragment(SubjectDetail.class, bundle);
				}
				if (taskItem.target.equals(shareTopic)) {// 分享话题
					// 获取缓存的话题id.当作话题id传来

					String TopicId = Pref.getUserFriend().getString(
							"TaskTopicId", "16");

					if (TextUtils.isEmpty(TopicId)) {
						ToastUtil.shortToast(context, "无法跳转到话题，去首页试试吧");
						return;
					}
					bundle.putString("topicId", TopicId);
					mBaseActivity.startFragment(TopicTheme.class, bundle);
				}
				// Both sign-in targets lead to the same screen, which takes no arguments.
				if (taskItem.target.equals(userSignA)
						|| taskItem.target.equals(userSignC)) {

					mBaseActivity.startFragment(SignInFragment.class);
				}
			}
		});

	}
}
