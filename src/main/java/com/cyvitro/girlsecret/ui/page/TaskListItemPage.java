/*
 * Builds one task card: a header with the task name, rewards, a status badge and an action button,
 * above a collapsible list with one row per sub-task. The constructor stores the model, then init
 * computes scaled sizes, binds views, fills text and rows, applies the status look and wires
 * clicks, in that order because the collapse offset comes from the height worked out while filling
 * rows. The list is hidden by setting a negative top padding on llTaskItem as large as its height,
 * and background threads move that padding 5 px every 5 ms through handler. The model's
 * isShowItemList and isFirst fields hold the expanded state, so a card rebuilt from the same model
 * restores it.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.TaskModer;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.ResUtil;

import java.util.ArrayList;

public class TaskListItemPage extends BasePage {

    private LinearLayout llTaskItem;
    /**
     * Full height of the collapsible area, used as the hiding offset; it stays 0 until
     * fillTaskItem has run.
     */
    private int mTaskItemHeight;
    /**
     * Height of one sub-task row, 40 scaled units.
     */
    private int mTaskItemItemHeight;
    private LinearLayout llPaizi;
    private TextView tvTaskLock;
    private TextView tvTaskName;
    private TextView tvTaskGold;
    private TextView tvTaskRain;
    private TextView tvTaskOpen;
    private TextView tvTaskState;
    private TextView tvTaskButton;

    private int mUserId;

    private TaskModer taskModer;
    /**
     * Width of the sub-task container, 315 scaled units.
     */
    private int mTaskItemWith;

    private OnObtainNewTastListener onObtainTaskListener;

    /**
     * Called after the server accepts this task, so the owner can react to the new in-progress
     * task.
     */
    public static interface OnObtainNewTastListener {
        void onObtainNewTaskListener();
    }

    /**
     * Fields are set before init because every init step reads taskModer or the listener.
     */
    public TaskListItemPage(Context context, TaskModer taskModer, OnObtainNewTastListener onObtainTaskListener, int userId) {
        super(context, null);
        this.taskModer = taskModer;
        this.onObtainTaskListener = onObtainTaskListener;
        mUserId = userId;
        init();
    }

    /**
     * These codes are compared with taskModer.status through equals, so status must be non-null
     * when the card is built.
     */
    private static final String New = "U";// 新任务
    private static final String Done = "Y";// 已经完成
    private static final String Ing = "N";// 进行中
    /**
     * Whether the sub-task list is meant to be expanded; set by the status logic and flipped by
     * header taps.
     */
    private boolean currentIsShowTaskItem = true;

    @Override
    protected void initPage() {
        // Falls back to the application context so inflation still has a context.
        if (context == null) {
            context = SecretApplication.getInstance().getApplicationContext();
        }
        view = View.inflate(context, R.layout.task_item_page, null);
    }

    /**
     * Sizes are computed first because fillTaskItem reads both of them.
     */
    private void init() {
        mTaskItemWith = ScaleCalculator.getInstance().scaleWidthDip(315);
        mTaskItemItemHeight = ScaleCalculator.getInstance().scaleWidthDip(40);
        findView();
        initDdata();
        addOnClick();
    }

    private void findView() {
        llPaizi = (LinearLayout) view.findViewById(R.id.ll_task_paizi);
        tvTaskName = (TextView) view.findViewById(R.id.tv_task_name);
        tvTaskLock = (TextView) view.findViewById(R.id.tv_task_lock);
        tvTaskGold = (TextView) view.findViewById(R.id.tv_task_gold);
        tvTaskRain = (TextView) view.findViewById(R.id.tv_task_rain);
        tvTaskOpen = (TextView) view.findViewById(R.id.tv_task_open);
        tvTaskState = (TextView) view.findViewById(R.id.tv_task_state);
        tvTaskButton = (TextView) view.findViewById(R.id.tv_task_button);
        llTaskItem = (LinearLayout) view.findViewById(R.id.ll_task_item);
    }

    private void initDdata() {
        setTextSizeAndColorAnderText();
        fillTaskItem();
        // Runs after fillTaskItem because the collapsed padding uses mTaskItemHeight.
        InitStateByState(taskModer.status);
    }

    private void setTextSizeAndColorAnderText() {
        tvTaskGold.setText("金币 ＋" + taskModer.rewardMoney);
        tvTaskRain.setText("雨露 ＋" + taskModer.rewardDew);
        // The open reward line is hidden when the model has no text for it.
        if (taskModer != null && !TextUtils.isEmpty(taskModer.rewardOpen)) {
            tvTaskOpen.setText(taskModer.rewardOpen);
        } else {
            tvTaskOpen.setVisibility(View.GONE);
        }
        tvTaskName.setText(taskModer.taskName);
    }

    /**
     * Puts one TaskListTaskSubItemPage view per sub-task and a 20-unit white spacer into a
     * centered vertical container. It then sums the collapse height. For example, with 3
     * sub-tasks, rows of 80 px, mScreemWidth 1080 and a 40 px spacer: 80*3 + 1080/30*7 + 40 = 240
     * + 252 + 40 = 532 px. The division is an integer one.
     */
    private void fillTaskItem() {
        LinearLayout mLlTaskItem = new LinearLayout(context);
        mLlTaskItem.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramsrLlTaskItem1 = new LinearLayout.LayoutParams(mTaskItemWith, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsrLlTaskItem1.gravity = Gravity.CENTER;
        mLlTaskItem.setLayoutParams(paramsrLlTaskItem1);
        mLlTaskItem.setBackgroundResource(R.color.task_item_item);
        // A null list is replaced, so an empty task gets only the spacer and the fixed part of the
        // height.
        if (taskModer.subTask == null) {
            taskModer.subTask = new ArrayList<>();
        }
        for (int i = 0; i < taskModer.subTask.size(); i++) {
            TaskListTaskSubItemPage mTaskItem = new TaskListTaskSubItemPage(context, taskModer.subTask.get(i));
            mLlTaskItem.addView(mTaskItem.view);
        }
        View padingView = new View(context);
        padingView.setBackgroundResource(R.color.white);
        LinearLayout.LayoutParams paramsrPading = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScaleCalculator.getInstance().scaleHeightDip(20));
        padingView.setLayoutParams(paramsrPading);
        mLlTaskItem.addView(padingView);
        llTaskItem.addView(mLlTaskItem);
        mTaskItemHeight = mTaskItemItemHeight * taskModer.subTask.size() + mScreemWidth / 30 * 7 + ScaleCalculator.getInstance().scaleHeightDip(20);
    }

    /**
     * Only new tasks get a button listener; for other statuses the button shows its state but
     * ignores taps.
     */
    private void addOnClick() {
        llPaizi.setOnClickListener(this);
        if (taskModer.status.equals(New)) {
            tvTaskButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ll_task_paizi:
                // The header does nothing for new tasks, so their list stays hidden until the task
                // is accepted.
                if (!taskModer.status.equals(New)) {
                    if (currentIsShowTaskItem) {
                        hidingTaskItem();
                    } else {
                        showTaskItem();
                    }
                    // The flag flips as soon as the animation starts, not when it finishes.
                    currentIsShowTaskItem = !currentIsShowTaskItem;
                }
                break;
            case R.id.tv_task_button:
                sendApi();
                break;
        }
    }


    private void sendApi() {
        // Asks the server to add this task for the given user.
        ParamBuild param = ParamBuild.create().add("cmd", "UserTask.addTask").add("userId", mUserId).add("taskId", taskModer.taskId);
        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                // The button listener from addOnClick stays attached, so clicks are stopped by
                // making the button unclickable.
                tvTaskButton.setClickable(false);
                tvTaskButton.setBackgroundResource(R.drawable.task_ing_bg);
                tvTaskButton.setText(ResUtil.getString(R.string.task_ing_button));
                tvTaskState.setBackgroundResource(R.drawable.task_ing);
                tvTaskLock.setBackgroundResource(R.drawable.task_show);
                // Updating the model lets a rebuilt card show the in-progress state.
                taskModer.status = Ing;
                currentIsShowTaskItem = true;
                // New tasks left the list GONE, so it must be visible again before it slides open
                // from the collapsed padding.
                llTaskItem.setVisibility(View.VISIBLE);
                showTaskItem();
                if (onObtainTaskListener != null) {
                    onObtainTaskListener.onObtainNewTaskListener();
                }
            }

            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                super.onError(request, error);
            }
        });
    }

    /**
     * Three separate checks, one per known code; any other status leaves the layout as it was
     * inflated.
     */
    private void InitStateByState(String state) {
        if (state.equals(New)) {
            tvTaskButton.setBackgroundResource(R.drawable.signin_able_bg);
            tvTaskButton.setText(ResUtil.getString(R.string.task_new_button));
            tvTaskState.setBackgroundResource(R.drawable.task_new);
            tvTaskLock.setBackgroundResource(R.drawable.task_lock);
            // New tasks always start collapsed and GONE, and isFirst is cleared so later builds
            // use the saved state.
            taskModer.isShowItemList = TaskModer.HeidItemList;
            taskModer.isFirst = TaskModer.NotFirst;
            currentIsShowTaskItem = false;
            llTaskItem.setPadding(0, -mTaskItemHeight, 0, 0);
            llTaskItem.setVisibility(View.GONE);
        }
        if (state.equals(Ing)) {
            llTaskItem.setVisibility(View.VISIBLE);
            tvTaskButton.setBackgroundResource(R.drawable.task_ing_bg);
            tvTaskButton.setText(ResUtil.getString(R.string.task_ing_button));
            tvTaskState.setBackgroundResource(R.drawable.task_ing);
            tvTaskLock.setBackgroundResource(R.drawable.task_show);
            // On the first build an in-progress task opens by default; later builds restore the
            // saved isShowItemList.
            if (taskModer.isFirst.equals(TaskModer.First)) {
                taskModer.isShowItemList = TaskModer.ShowItemList;
                taskModer.isFirst = TaskModer.NotFirst;
                currentIsShowTaskItem = true;
                llTaskItem.setPadding(0, 0, 0, 0);
            } else {
                initItemListLayoutState();
            }
        }
        if (state.equals(Done)) {
            tvTaskButton.setBackgroundResource(R.drawable.task_done_bg);
            tvTaskButton.setText(ResUtil.getString(R.string.task_done_button));
            tvTaskState.setBackgroundResource(R.drawable.task_done);
            tvTaskLock.setBackgroundResource(R.drawable.task_heid);
            // On the first build a done task starts collapsed; later builds restore the saved
            // choice.
            if (taskModer.isFirst.equals(TaskModer.First)) {
                taskModer.isShowItemList = TaskModer.HeidItemList;
                taskModer.isFirst = TaskModer.NotFirst;
                currentIsShowTaskItem = false;
                llTaskItem.setPadding(0, -mTaskItemHeight, 0, 0);
            } else {
                initItemListLayoutState();
            }
        }
    }

    /**
     * Applies the saved expanded or collapsed choice without animation, setting the flag, the lock
     * icon and the padding together.
     */
    private void initItemListLayoutState() {
        if (taskModer.isShowItemList.equals(TaskModer.ShowItemList)) {
            currentIsShowTaskItem = true;
            tvTaskLock.setBackgroundResource(R.drawable.task_show);
            llTaskItem.setPadding(0, 0, 0, 0);
        } else {
            currentIsShowTaskItem = false;
            tvTaskLock.setBackgroundResource(R.drawable.task_heid);
            llTaskItem.setPadding(0, -mTaskItemHeight, 0, 0);
        }
    }

    /**
     * Current hidden amount shared by the animation thread and the posted padding updates, which
     * read it when they run, not when they are posted.
     */
    private int heidHeight;

    private void hidingTaskItem() {
        heidHeight = 0;
        tvTaskLock.setBackgroundResource(R.drawable.task_heid);
        taskModer.isShowItemList = TaskModer.HeidItemList;
        // Slides the list up by growing a negative top padding step by step
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With mTaskItemHeight 532 the loop stops after heidHeight reaches 535, so the
                // final padding is -535, a little past full height, after about 107 steps.
                while (heidHeight <= mTaskItemHeight) {
                    heidHeight += 5;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            llTaskItem.setPadding(0, -heidHeight, 0, 0);
                        }
                    });
                    // The 5 ms pause sets the animation speed, about 1 px per ms.
                    SystemClock.sleep(5);
                }
            }
        }).start();
    }

    private void showTaskItem() {
        // Starts from the fully hidden offset, so the list slides open even if it was already
        // partly shown.
        heidHeight = mTaskItemHeight;
        tvTaskLock.setBackgroundResource(R.drawable.task_show);
        taskModer.isShowItemList = TaskModer.ShowItemList;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With 532 the values run 532, 527, … 2, -3, so the final padding is +3 px.
                while (heidHeight >= 0) {
                    heidHeight -= 5;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            llTaskItem.setPadding(0, -heidHeight, 0, 0);
                        }
                    });
                    SystemClock.sleep(5);
                }
            }
        }).start();
    }

}
