/*
 * Runs a quiz that loads questions for the user named by the "userId" argument and shows one
 * question at a time, with its options in a list. Tapping an option records an answer item and a
 * "feature:color" string, moves mCurrentQuestionIndex forward and posts a delayed NEXT message.
 * The handler then redraws the title, options and question text, or, once the index passes the
 * last question, submits the answers a single time. Skip moves forward without an answer, at most
 * three times, and back steps one question back, undoing either the skip bookkeeping or the last
 * recorded answer. A successful submit stores the results in preferences and the user info and
 * posts a FeatureChangeEvent.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.event.FeatureChangeEvent;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.model.Question;
import com.cyvitro.girlsecret.model.QuestionAnswer;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.FlowerFaeryTitle;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AnswerQuestion extends BaseFragment {

	private View mParent;
	private FlowerFaeryTitle mTilte;
	public static final String IsFromeToFriend = "IsFromeToFriend";
	private String mUserId;
	/**
	 * Milliseconds between an option tap and the NEXT message, so the checked mark stays visible
	 * before the next question replaces it.
	 */
	private int delayTime = 500; // 延迟选择的时间
	private int mCurrentQuestionIndex = 0; // 当前的题目索引
	private List<Question> mAllQuestDataList;// 所有请求数据
	private TextView tvRequestName;
	private ListView mainListView;
	private List<Question.Option> mOptionList;// 存放每个请求的列表
	private ListAdapter mListAdapter;
	private boolean mIsCurrentQuestionHaveResult = false;// 当前题目是否已经有了结果
	/**
	 * Sent as "n" when requesting questions; the title text hard-codes "/8" and tags has eight
	 * slots to match.
	 */
	private String mQuestNumber = "8";// 题目的个数
	/**
	 * Incremented by the skip button, which refuses once this reaches 3; back over a skipped
	 * question decrements it.
	 */
	private int mJumpNumber = 0;// 已经跳过的数量
	private List<String> mResultList;

	/**
	 * Holds the answer items sent as JSON on submit; the back path in the adapter removes its last
	 * item.
	 */
	private QuestionAnswer mQuestionAnswer = new QuestionAnswer();
	/**
	 * Filled on success at index j % 8, so a ninth result would overwrite slot 0.
	 */
	private String[] tags = new String[8];

	private TextView tvBeforAnswer;
	/**
	 * Row labels picked by position modulo the 20 entries, so row 20 would show "A" again.
	 */
	private String[] mAnswerIndexLImageList = new String[] {
			"A",
			"B",
			"C",
			"D",
			"E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "S",
			"Y", "Z" };
	/**
	 * Skipped indices appended as digits, e.g. skipping questions 1 and 3 gives "13"; back removes
	 * an index's digits with contains/replace.
	 */
	private String mJunmpList = "";

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// NEXT is the only message; it is sent by option taps, skip and back after the index
			// has already changed.
			switch (msg.what) {
			case NEXT:
				// Questions are not loaded yet, so only a toast is shown.
				if (mAllQuestDataList == null) {
					ToastUtil.shortToast(getContext(), "网络不给力，请稍等");
					return;
				}
				if (mCurrentQuestionIndex < mAllQuestDataList.size()) {
					if (mCurrentQuestionIndex == 0
							) {
						if (mTilte != null && mTilte.tvLeft != null)
							mTilte.tvLeft.setText("返回");
					} else {
						if (mTilte != null && mTilte.tvLeft != null)
							mTilte.tvLeft.setText("上一题");
					}
					if (mTilte != null && mTilte.tvMain != null)
						mTilte.tvMain.setText("答题找闺蜜 "
								+ "(" + (mCurrentQuestionIndex + 1) + "/8"
								+ ")");
					// msg.obj is the check view of the tapped option, cleared before the next
					// question is drawn; skip and back send no object.
					if (msg.obj != null && msg.obj instanceof TextView) {
						((TextView) msg.obj)
								.setBackgroundResource(R.drawable.question_nocheck);
					}
					initList(mCurrentQuestionIndex);
					if (tvRequestName != null && mAllQuestDataList != null)
						tvRequestName
								.setText(mAllQuestDataList
										.get(mCurrentQuestionIndex).content);
					// mListAdapter exists here because initData creates it in the same response
					// handler that sets mAllQuestDataList.
					mListAdapter.notifyDataSetChanged();
					// Re-enables option taps and the skip button for the newly shown question.
					mIsCurrentQuestionHaveResult = false;
				} else {
					// 所有题目已完成，提交答案

					if (!isSendAdpForResult) {
						sendAswerQestion();
						isSendAdpForResult = true;
					}

				}
				break;
			}
		}

		

	};
	private boolean isFromeToFriend = false;
	private boolean isOnBackPressed = false;// 是否是返回到上一题
	private boolean isSendAdpForResult = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached across calls and detached from any previous parent, since a
		// view can have only one parent.
		if (null == mParent) {
			mParent = inflater.inflate(R.layout.answerquestion_fragment,
					container, false);
		}
		ViewGroup view = (ViewGroup) mParent.getParent();
		if (view != null) {
			view.removeView(mParent);
		}
		// getArguments() must be non-null here, or the getString call throws.
		Bundle arguments = getArguments();

		mUserId = arguments.getString("userId");
		isFromeToFriend = arguments.getBoolean(IsFromeToFriend, false);
		return mParent;
	}

	/**
	 * Synchronized check-and-set so sendAdpForResult starts at most once per fragment.
	 */
	private synchronized void sendAswerQestion() {
		if(!isSendAdpForResult){
		isSendAdpForResult = true;
		sendAdpForResult();}
	}

	
	@Override
	public boolean interceptOnBackPressed() {
		// Not on the first question: step back one. If that question was skipped, its digits leave
		// mJunmpList and the skip count drops, e.g. "2" with index 3→2 becomes "" and mJumpNumber
		// 1→0. isOnBackPressed is cleared because there is no answer to undo.
		if (mCurrentQuestionIndex != 0
				) {
			isOnBackPressed = true;
			removeBeforeResultCheckedState();
			mCurrentQuestionIndex--;
			if (mJunmpList.contains(mCurrentQuestionIndex + "")) {
				mJunmpList = mJunmpList.replace(mCurrentQuestionIndex + "", "");
				mJumpNumber--;
				isOnBackPressed = false;
			}
			mHandler.sendEmptyMessage(NEXT);
			return true;
		} else {
			// On the first question, back is left to the host (false) if a previous answer run was
			// completed or the user already has features; otherwise the fragment finishes itself.
			boolean IsFistCompleteAnswer = Pref.getUserFriend().getBoolean(
					"IsCompleteAnswer", false);
			if (IsFistCompleteAnswer
					|| (UserManager.getUserInfo().getFeatureX() != null && UserManager
							.getUserInfo().getFeatureX().size() != 0)) {
				return false;
			} else {
				finish();
				return true;
			}
		}
	}

	private void sendAdpForResult() {
		// Nothing is sent with fewer than five answers; eight questions with at most three skips
		// leave at least five.
		if (mQuestionAnswer.getQuestionAnswer().size() >= 5) {
			String jsonStr = GsonUtil
					.toJson(mQuestionAnswer.getQuestionAnswer());

			ParamBuild param = ParamBuild.create()
					.add("cmd", "Friend.addAnswer")
					.add("ownerUserId", mUserId)
					.add("answers", jsonStr);

			BaseApi.requestApi(param, new BaseGirlListener() {
				@Override
				protected void onResponseSucceed(Request<ApiResponse> request,
						ApiResponse data) {

					// Each result is saved under an indexed preference key and split at ":" into
					// feature and an optional color.
					Pref.getUserFriend().put("AnswerResultListSize",
							mResultList.size());
					UserInfo ui = UserManager.getUserInfo();
					List<Feature> lf = new ArrayList<Feature>();
					int l = mResultList.size();
					for (int j = 0; j < l; j++) {
						Pref.getUserFriend().put("AnswerResultListItem" + j,
								mResultList.get(j));
						Feature mProperty = new Feature();
						String[] split = mResultList.get(j).split(":");
						mProperty.feature = split[0];
						tags[j % 8] = mProperty.feature;
						if (split.length >= 2) {
							mProperty.color = split[1];
						}
						lf.add(mProperty);
					}
					ui.setFeatureX(lf);
					ui.setTags(tags);
					UserManager.saveUserInfo(ui);
					// Only this flag, read by interceptOnBackPressed, depends on the
					// IsFromeToFriend argument.
					if (isFromeToFriend)
						Pref.getUserFriend().put("IsCompleteAnswer", true);

					EventBus.getDefault().post(new FeatureChangeEvent());

					ToastUtil.shortToast(getContext(),
							R.string.feature_answer_finish);
					finish();
				}

				@Override
				public void onError(Request<ApiResponse> request,
						DescribableException error) {

					super.onError(request, error);
					ToastUtil.shortToast(getContext(), "网络不给力～～修改失败");
					// OK calls sendAdpForResult again with the same answers; cancel closes the
					// fragment.
					DialogUtils.showPromptDialog(getMActivity(),
								"是否要重新提交？", R.string.ok, R.string.cancel,
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										sendAdpForResult();
									}
								}, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										finish();
									}
								});
					
				}
			});
		}
	}

	/**
	 * Replaces the contents of the title container with a new title bar; its left button goes to
	 * the activity's back handling, and its right button skips.
	 */
	private void setTitle(View view) {
		mTilte = new FlowerFaeryTitle(getContext());
		mTilte.tvMain.setText("答题找闺蜜" + " (1/8)");
		mTilte.tvMain.setTextColor(ResUtil.getColor(R.color.white));
		LinearLayout llMainTitle = ((LinearLayout) view
				.findViewById(R.id.answerquestion_title));
		mTilte.tvLeft.setText("返回" + "   ");
		mTilte.tvLeft.setBackgroundResource(R.color.transparent);
		mTilte.setRightText("跳过");
		mTilte.setRightBackGround(R.color.transparent);
		llMainTitle.removeAllViews();
		llMainTitle.addView(mTilte.view);
		mTilte.paramsTvLeft.width = (int) PosterUtil.px(getContext(), 126);
		mTilte.paramsTvLeft.leftMargin = (int) PosterUtil.px(getContext(), 14);
		mTilte.paramsTvLeft.gravity = Gravity.CENTER_VERTICAL;
		// Main title width is the screen width minus 240 units converted by PosterUtil.px, leaving
		// room for both side buttons.
		mTilte.paramsTvMain.width = DeviceUtil.getScreenWidth(getContext())
				- (int) PosterUtil.px(getContext(), 240);

		mTilte.tvLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		mTilte.getRightText().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored while an answered question is waiting for its delayed NEXT.
				if (!mIsCurrentQuestionHaveResult) {
					if (mJumpNumber < 3) {
						removeBeforeResultCheckedState();
						mJunmpList += mCurrentQuestionIndex;
						mCurrentQuestionIndex++;
						mHandler.sendEmptyMessage(NEXT);
						mJumpNumber++;
					} else {
						ToastUtil.shortToast(getContext(), "亲～最多只能跳过三题哦～");
					}
				}
			}
		});
	}

	/**
	 * tvBeforAnswer is set only in the adapter's back path, so this clears the mark of an answer
	 * being revisited.
	 */
	private void removeBeforeResultCheckedState() {
		if (tvBeforAnswer != null)
			tvBeforAnswer.setBackgroundResource(R.drawable.question_nocheck);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(view);
		mResultList = new ArrayList<String>();

		tvRequestName = (TextView) view.findViewById(R.id.tv_requestname);
		mainListView = (ListView) view.findViewById(R.id.result_list);
	}

	private static final int NEXT = 0;

	/**
	 * Copies the options of question i modulo the list size into a new list that the adapter
	 * reads.
	 */
	private void initList(int i) {
		// 得到当前索引在当前数据个数中索引位置
		int position = getPosition(i, mAllQuestDataList);
		mOptionList = new ArrayList<Question.Option>();// 对当前position处的List进行赋值
		for (int j = 0; j < mAllQuestDataList.get(position).options.size(); j++) {
			mOptionList.add(mAllQuestDataList.get(position).options.get(j));
		}
	}

	/**
	 * This fragment is the listener, so the question list arrives in onResponseSucceed below.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ParamBuild param = ParamBuild.create()
				.add("cmd", "Friend.getQuestionList")
				.add("ownerUserId", mUserId)
				.add("n", mQuestNumber);

		BaseApi.requestApi(param, this);
	}

	@Override
	protected void onResponseSucceed(Request<ApiResponse> request,
			ApiResponse data) {
		super.onResponseSucceed(request, data);

		hideLoading();
		// The index is reset so the quiz always starts at the first question of a fresh list.
		mAllQuestDataList = Question.parseList(data.jsonString());
		mCurrentQuestionIndex = 0;
		initData();
	}

	@Override
	protected void onResponseError(Request<ApiResponse> request,
			ApiResponse data) {
		super.onResponseError(request, data);

	}

	/**
	 * Must run after mAllQuestDataList is set; it creates the adapter that the handler later
	 * refreshes.
	 */
	private void initData() {
		initList(mCurrentQuestionIndex);// 初始化数据
		tvRequestName.setText(mAllQuestDataList.get(mCurrentQuestionIndex).content);
		mListAdapter = new ListAdapter();
		mainListView.setAdapter(mListAdapter);
	}

	@Override
	public boolean isLoadingShow() {
		return true;
	}

	/**
	 * Returns index modulo the list size, or 0 for a null or empty list, e.g. index 5 with 4
	 * options gives 1.
	 */
	private int getPosition(int index, List<?> lst) {
		int size = (null == lst ? 0 : lst.size());
		return (size == 0 ? 0 : index % size);
	}

	/**
	 * Rows come from mOptionList, which initList replaces for every question.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mOptionList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when one is given.
			View v = convertView;
			if (v == null) {
				v = View.inflate(getContext(), R.layout.request_item, null);
			}

			final TextView mResult = (TextView) v.findViewById(R.id.tv_result);
			final TextView answerImage = (TextView) v
					.findViewById(R.id.request_image);
			TextView answerIndexImage = (TextView) v
					.findViewById(R.id.tv_resultIndex);
			LinearLayout llItem = (LinearLayout) v
					.findViewById(R.id.ll_requst_item);
			// Every row gets a fixed height of 100 units converted by PosterUtil.px.
			LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,PosterUtil.px(getContext(), 100));
			llItem.setLayoutParams(paramsItem);
			mResult.setText(mOptionList.get(
					getPosition(position, mOptionList)).feature);// 显示答案内容
			answerIndexImage.setText(mAnswerIndexLImageList[position
					% (mAnswerIndexLImageList.length == 0 ? 1
							: mAnswerIndexLImageList.length)]);
			// After going back, the row whose "feature:color" is already in the results is shown
			// checked. The last result and the last answer are removed so it can be answered
			// again, and the flag is cleared so only one row matches.
			if (isOnBackPressed) {
				if (mResultList
						.contains(mOptionList.get(getPosition(position,
								mOptionList)).feature
								+ ":"
								+ mOptionList.get(getPosition(position,
										mOptionList)).color)) {
					isOnBackPressed = false;
					mResultList.remove(mResultList.size() - 1);
					mQuestionAnswer.getQuestionAnswer().remove(mQuestionAnswer.getQuestionAnswer().size() - 1);
					answerImage.setBackgroundResource(R.drawable.check_checked);
					tvBeforAnswer = answerImage;
				}
			}
			// Only the first tap per question counts. It records question id, owner and option id,
			// plus the "feature:color" string that back navigation later matches, then posts NEXT
			// with this row's check view after delayTime.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAllQuestDataList != null
							&& mAllQuestDataList.size() != 0
							&& !mIsCurrentQuestionHaveResult) {
						mIsCurrentQuestionHaveResult = true;
						removeBeforeResultCheckedState();
						answerImage.setBackgroundResource(R.drawable.check_checked);
						// Index is taken modulo the question count, so it stays in range for the
						// list lookup.
						final Question mCurrentIndexQuest = mAllQuestDataList
								.get(mCurrentQuestionIndex
										% mAllQuestDataList.size());
						mQuestionAnswer.getQuestionAnswer().add(
								mQuestionAnswer.new QuestionAnswerItem(
										mCurrentIndexQuest.id,
										mCurrentIndexQuest.ownerUserId,
										mCurrentIndexQuest.options
												.get(getPosition(position,
														mCurrentIndexQuest.options)).id));
						mResultList.add(mOptionList
								.get(getPosition(position, mOptionList)).feature
								+ ":"
								+ mOptionList
										.get(getPosition(position, mOptionList)).color);
						mCurrentQuestionIndex++;
						Message message = new android.os.Message();
						message.what = NEXT;
						message.obj = answerImage;
						mHandler.sendMessageDelayed(message, delayTime);
					}
				}
			});
			return v;
		}
	}
}
