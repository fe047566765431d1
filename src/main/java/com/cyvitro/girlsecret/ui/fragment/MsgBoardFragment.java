/*
 * Shows one user's message board as a list loaded by the base list fragment, with two modes
 * depending on whether the viewer owns the board. onCreate decides ownership from the "ownUserId"
 * argument, and onViewCreated binds the views, sets the listeners and fetches example phrases that
 * later become tappable chips in the input panel. Visitors reveal a hidden input panel from a
 * placeholder view and post a message. Owners get rows with an offset-width action area that
 * toggles a message's public status or deletes it, and each action updates the cached list in
 * place after the request succeeds. The empty-state panel and the title's right-hand label also
 * depend on ownership.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.MessageBoard;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.widget.ScrollyLinearLayout;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.InputUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.cyvitro.girlsecret.utils.UIUtil;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MsgBoardFragment extends BaseListFragment {

	private View mLLInputFake;
	private View mLLInputReal;
	private EditText mETInput;
	private TextView mTVInputCount;
	private LinearLayout mLLRecommandMsg;

	private View otherEmpty;

	/**
	 * Row offset in pixels, computed lazily on the first owner row that is inflated; 0 means it
	 * has not been computed yet.
	 */
	private int itemOffsetWidth;
	/**
	 * Width of the hidden action area in dp. It is converted to px and then passed through
	 * ScaleCalculator to get itemOffsetWidth.
	 */
	private final int hideViewWidthInXml = 144;
	/**
	 * Shared by all rows. tv_ext flips it, and getView applies it to every bound row through
	 * changStatus.
	 */
	private boolean isHideAreaShow = false;

	private String ownUserId;
	private boolean isMineVisit;
	private View rlMineEmpty;
	/**
	 * Stays null until the example request succeeds. If the input panel opens before that, no
	 * chips are built.
	 */
	private List<String> exampleList;

	/**
	 * Requires arguments that contain "ownUserId", because equals is called on it. The current
	 * user id is concatenated with "" so that the two ids are compared as strings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		ownUserId = data.getString("ownUserId");
		isMineVisit = ownUserId.equals(UserManager.getUserId() + "");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findView(view);
		initView();
		setListeners(view);
		// Runs once per view creation. The result is only stored, and it is read the next time
		// showInputRealArea runs.
		BaseApi.requestApi(ParamBuild.create().add("cmd",
				"MessageBoard.getExample"), new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data) {
				exampleList = new Gson().fromJson(
						data.getDatasWithJsonElement(),
						new TypeToken<List<String>>() {
						}.getType());
			}
		});
	}

	private void initView() {
		// INVISIBLE rather than GONE keeps the placeholder's layout space for owners.
		mLLInputFake.setVisibility(isMineVisit ? View.INVISIBLE
				: View.VISIBLE);
		setTitleName((isMineVisit) ? "我的留爪板" : "她的留爪板");
		setTitleBackImgVisible(true);
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_msg_board;
	}

	@Override
	public boolean isLoadingShow() {
		return true;
	}

	/**
	 * Request parameters the base list fragment uses to load this board's messages, filtered by
	 * the board owner's id.
	 */
	@Override
	public ParamBuild payload() {
		return ParamBuild.create()
				.add("cmd", "MessageBoard.getListWithCountByUser")
				.add("userId", ownUserId);
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
		return MessageBoard.parseList(data.jsonString());
	}

	/**
	 * Shifts raw list positions down by one to index the data. For example, raw 3 maps to item 2,
	 * while raw 0 and raw 1 both map to item 0. Opens OtherHome for the message's author.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition,
			long id) {
		if (getDatas() == null
				|| getDatas().size() == 0) {
			return;
		}
		int position = rawPosition;
		if (position != 0)
			--position;
		Bundle bundle = new Bundle();
		bundle.putString("userId", ((MessageBoard) getDatas().get(
				position)).getOwnerUserId());
		startFragment(OtherHome.class, bundle);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.tv_ext:
			// Redrawing the list makes every visible row call changStatus with the new flag.
			isHideAreaShow = !isHideAreaShow;
			if (getAdapter() != null) {
				notifyDataSetChange();
			}
			break;
		case R.id.ll_input_fake_msgboard:
			showInputRealArea();
			break;
		case R.id.iv_close_msgboard:
			InputUtils.HideKeyboard(mETInput);
			mLLInputReal.setVisibility(View.INVISIBLE);
			break;
		case R.id.iv_enter_msgboard:
			leaveMessage();
			break;
		case R.id.tv_bt:
			toCreateDiary();
			break;
		case R.id.tv_bt2:
			toCreateSecret();
			break;
		case R.id.ll_publicstatus_hide_msgboard:
			hideMessage(view);
			break;
		case R.id.ll_del_hide_msgboard:
			deleteMessage(view);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the view-holder pattern. The offset width is set only on newly inflated rows and only
	 * for the owner, and the holder is stored as the row's tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			BaseData data) {
		MessageBoard messageLeave = (MessageBoard) data;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(getContext(),
					R.layout.item_msg_board, null);
			viewHolder = new ViewHolder();
			viewHolder.mIVUserPortrait = (ImageView) convertView
					.findViewById(R.id.iv_userportrait_msgboard);
			viewHolder.mTVUserLevel = (TextView) convertView
					.findViewById(R.id.tv_userlevel_msgboard);
			viewHolder.mTVUserName = (TextView) convertView
					.findViewById(R.id.tv_username_msgboard);
			viewHolder.mTVDesc = (TextView) convertView
					.findViewById(R.id.tv_desc_msgboard);
			viewHolder.mTVTime = (TextView) convertView
					.findViewById(R.id.tv_time_msgboard);
			viewHolder.mIVPublicStatus = (ImageView) convertView
					.findViewById(R.id.iv_publicstatus_msgboard);
			viewHolder.mIVPublicStatusHide = (ImageView) convertView
					.findViewById(R.id.iv_publicstatus_hide_msgboard);
			viewHolder.mTVPublicStatusHide = (TextView) convertView
					.findViewById(R.id.tv_publicstatus_hide_msgboard);
			viewHolder.mLLPublicHide = convertView
					.findViewById(R.id.ll_publicstatus_hide_msgboard);
			viewHolder.mLLDelHide = convertView
					.findViewById(R.id.ll_del_hide_msgboard);
			if (isMineVisit) {
				// For example, 144 dp is converted to px by dip2px and then scaled by scaleWidth.
				// The result is cached for later rows.
				if (itemOffsetWidth == 0) {
					itemOffsetWidth = ScaleCalculator.getInstance()
							.scaleWidth(
									DensityUtil.dip2px(getContext(), hideViewWidthInXml));
				}
				((ScrollyLinearLayout) convertView)
						.setOffsetWidth(itemOffsetWidth);
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Rows are recycled, so the click listeners and the position tags are set again on every
		// bind. The click handlers read the tag to find which data item was acted on.
		convertView.findViewById(R.id.ll_publicstatus_hide_msgboard)
				.setOnClickListener(this);
		convertView.findViewById(R.id.ll_del_hide_msgboard)
				.setOnClickListener(this);

		viewHolder.mLLPublicHide.setOnClickListener(this);
		viewHolder.mLLPublicHide.setTag(position);
		viewHolder.mLLDelHide.setOnClickListener(this);
		viewHolder.mLLDelHide.setTag(position);

		// Each field is set only when the model value is non-empty.
		if (!TextUtils.isEmpty(messageLeave.getHeadImageSign())) {
			ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl(messageLeave.getHeadImageSign()),
					viewHolder.mIVUserPortrait, FillLayoutHelper.thumbnailOptions);
		}
		if (!TextUtils.isEmpty(messageLeave.getUserLevel())) {
			viewHolder.mTVUserLevel.setText(messageLeave
						.getUserLevel());
		}
		if (!TextUtils.isEmpty(messageLeave.getUserName())) {
			viewHolder.mTVUserName.setText(messageLeave
					.getUserName());
		}
		if (!TextUtils.isEmpty(messageLeave.getContent())) {
			viewHolder.mTVDesc.setText(messageLeave.getContent());
		}
		if (!TextUtils.isEmpty(messageLeave.getTime())) {
			// The time is parsed as an integer string, so a non-numeric value throws
			// NumberFormatException here.
			viewHolder.mTVTime.setText(PosterUtil.verboseIntaractTime(Integer.parseInt(messageLeave.getTime())));
		}
		// Status views only apply to the owner. A public message hides the small status icon and
		// offers the hide action. A private message shows the icon and offers the make-public
		// action.
		if (isMineVisit)
			if (messageLeave.isPublic()) { // 公开
				viewHolder.mIVPublicStatus.setVisibility(View.INVISIBLE);
				viewHolder.mIVPublicStatusHide
						.setImageResource(R.drawable.icon_hide_interact);
				viewHolder.mTVPublicStatusHide.setText("隐藏");
			} else {
				viewHolder.mIVPublicStatus
						.setImageResource(R.drawable.icon_hide_interact);
				viewHolder.mIVPublicStatus.setVisibility(View.VISIBLE);
				viewHolder.mIVPublicStatusHide
						.setImageResource(R.drawable.icon_open_interact);
				viewHolder.mTVPublicStatusHide.setText("公开");
			}
		((ScrollyLinearLayout) convertView).changStatus(isHideAreaShow);
		return convertView;
	}

	@Override
	public void showEmptyData() {
		super.showEmptyData();
		getListView().setVisibility(View.GONE);
		if (isMineVisit) {
			setTitleRightName("");
			rlMineEmpty.setVisibility(View.VISIBLE);
			ImageView ivImg = (ImageView) rlMineEmpty.findViewById(R.id.iv_img);
			TextView tvInfoOne = (TextView) rlMineEmpty.findViewById(R.id.tv_info_one);
			TextView tvInfoTwo = (TextView) rlMineEmpty.findViewById(R.id.tv_info_two);
			TextView tvCreatDiary = (TextView) rlMineEmpty.findViewById(R.id.tv_bt);
			TextView tvCreatSecret = (TextView) rlMineEmpty.findViewById(R.id.tv_bt2);
			rlMineEmpty.findViewById(R.id.ll_empty_bt2).setVisibility(
					View.VISIBLE);
			ivImg.setImageResource(R.drawable.empty_my_message);
			tvInfoOne.setText("你还没有留言哦");
			tvInfoTwo.setText("发布日记或心事和姐妹们互动,\n就可以收到他们的消息哦!");

			tvCreatDiary.setText("写日记");
			UIUtil.setTextViewDrawable(tvCreatDiary,
					R.drawable.empty_my_diary_icon, 0, 0, 0);
			tvCreatSecret.setText("写心事");
			UIUtil.setTextViewDrawable(tvCreatSecret,
					R.drawable.empty_my_secret_icon, 0, 0, 0);

			tvCreatDiary.setOnClickListener(this);
			tvCreatSecret.setOnClickListener(this);
		} else {
			otherEmpty.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void hideEmptyData() {
		if (isMineVisit) {
			setTitleRightName("编辑");
		}
		getListView().setVisibility(View.VISIBLE);
		rlMineEmpty.setVisibility(View.GONE);
		otherEmpty.setVisibility(View.GONE);
	}

	/**
	 * Empty input does nothing. Input longer than 24 characters shows a toast and sends nothing,
	 * so 24 characters pass and 25 are rejected. userId is the board owner and ownerUserId is the
	 * current user.
	 */
	private void leaveMessage() {
		CharSequence msgLeave = mETInput.getText();
		if (!TextUtils.isEmpty(msgLeave)) {
			if (msgLeave.length() > 24) {
				ToastUtil.shortToast(getContext(), "留言只可以24个字哦~");
				return;
			}
			showLoading();
			BaseApi.requestApi(
					ParamBuild.create().add("cmd", "MessageBoard.add")
							.add("userId", ownUserId)
							.add("ownerUserId", UserManager.getUserId())
							.add("content", msgLeave.toString()),
					new BaseGirlListener() {
						// On success this closes the keyboard and the panel, and refresh reloads
						// the list so the new message appears.
						@Override
						protected void onResponseSucceed(
								Request<ApiResponse> request, ApiResponse data) {
							hideLoading();
							ToastUtil.shortToast(getContext(), "留言成功哒~");
							InputUtils.HideKeyboard(mETInput);
							mLLInputReal.setVisibility(View.INVISIBLE);
							refresh();
						}
					});
		}
	}

	/**
	 * Compares a per-user stored date string with today's date, formatted by
	 * CreateSubject.formatter with any dots removed. If nothing is stored or the dates differ, it
	 * opens CreateSubject in diary mode. Otherwise it shows a prompt whose confirm button opens
	 * DiaryPager.
	 */
	private void toCreateDiary() {
		String time = Pref.get("diary" + UserManager.getUserId()).getString(
				"isTodayWrite", "");
		Date date = new Date();
		final Bundle diaryBundle = new Bundle();
		String today = CreateSubject.formatter.format(date)
				.replace(".", "");
		if (TextUtils.isEmpty(time)
				|| (!TextUtils.isEmpty(time) && !time.equals(today))) {
			diaryBundle.putBoolean("isDiary", true);
			startFragment(CreateSubject.class, diaryBundle);
			return;
		}

		DialogUtils.showPromptDialog(getMActivity(), R.string.diary_had_wrote_tip,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						diaryBundle.putBoolean("isDiary", true);
						startFragment(DiaryPager.class, diaryBundle);
					}
				});
	}

	/**
	 * Opens the same creation screen with isDiary false, which selects the non-diary mode.
	 */
	private void toCreateSecret() {
		final Bundle secretBundle = new Bundle();
		secretBundle.putBoolean("isDiary", false);
		startFragment(CreateSubject.class, secretBundle);
	}

	/**
	 * Makes the panel visible immediately and requests the keyboard 50 ms later on the Timer's
	 * background thread. The null check covers the case where the view has not been bound.
	 */
	private void showInputRealArea() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mETInput == null) {
					return;
				}
				InputUtils.ShowKeyboard(mETInput);
			}
		}, 50);
		mLLInputReal.setVisibility(View.VISIBLE);
		// Each call rebuilds mLLRecommandMsg with one chip per non-null example. Tapping a chip copies
		// its text into the input and moves the cursor to the end.
		if (exampleList != null && exampleList.size() > 0) {
			mLLRecommandMsg.removeAllViews();
			for (String str : exampleList) {
				if (str != null) {
					TextView tvExample = new TextView(getContext());
					tvExample.setBackgroundResource(R.drawable.bg_msg_recommand);
					tvExample.setTextSize(13);
					tvExample.setTextColor(getContext().getResources().getColor(R.color.color_777777));
					tvExample.setText(str);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					// The margin and the padding below are raw pixels, because LayoutParams and
					// setPadding take px. setTextSize(13) uses sp.
					params.setMargins(12, 0, 0, 0);// 这里就为设置控件之间距离的参数
					tvExample.setLayoutParams(params);
					tvExample.setPadding(15, 0, 15, 0);
					tvExample.setClickable(true);
					tvExample.setGravity(Gravity.CENTER);
					tvExample.setTag(str);
					tvExample.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String content = (String)v.getTag();
							if (content != null && mETInput != null) {
								mETInput.setText(content);
								mETInput.setSelection(content.length());
							}
						}
					});
					mLLRecommandMsg.addView(tvExample);
				}
			}
		}
	}

	/**
	 * The row index comes from the tag set in getView, and the guard checks only the upper bound
	 * and a null list. On success the item is removed by object rather than by index, so the right
	 * entry goes even if positions have shifted meanwhile.
	 */
	private void deleteMessage(final View view) {
		Integer delPosition = (Integer) view.getTag();
		if (getDatas() == null
				|| delPosition >= getDatas().size()) {
			return;
		}
		final MessageBoard msgBoardDel = (MessageBoard) getDatas().get(delPosition);
		BaseApi.requestApi(ParamBuild.create().add("cmd", "MessageBoard.mdelete")
				.add("ids", msgBoardDel.id)
				.add("ownerUserId", UserManager.getUserId()), new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data) {
				if (getDatas() != null) {
					getDatas().remove(msgBoardDel);
					if (getAdapter() != null) {
						notifyDataSetChange();
					}
				}
			}
		});
	}

	/**
	 * The auth value sent is derived from the message's current isPublic state. After success the
	 * same expression is written back with setAuth, and the redraw re-chooses the row's icons from
	 * isPublic.
	 */
	private void hideMessage(final View view) {
		Integer publicPosition = (Integer) view.getTag();
		if (getDatas() == null
				|| publicPosition >= getDatas().size()) {
			return;
		}
		final MessageBoard msgBoard = (MessageBoard) getDatas().get(publicPosition);
		BaseApi.requestApi(ParamBuild.create().add("cmd", "MessageBoard.modify")
				.add("id", msgBoard.id)
				.add("ownerUserId", UserManager.getUserId())
				.add("auth", msgBoard.isPublic()?"P":"O"), new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request,
					ApiResponse data) {
				if (msgBoard != null) {
					msgBoard.setAuth(msgBoard.isPublic()?"P":"O");
					if (getAdapter() != null) {
						notifyDataSetChange();
					}
				}
			}
		});
	}

	/**
	 * Must run before initView and setListeners, because both dereference these fields.
	 */
	private void findView(View view) {
		mLLInputFake = view.findViewById(R.id.ll_input_fake_msgboard);
		mLLInputReal = view.findViewById(R.id.rl_hide_input_msgboard);
		mETInput = (EditText) view
				.findViewById(R.id.et_inputarea_msgboard);
		mTVInputCount = (TextView) view
				.findViewById(R.id.tv_textcount_msgboard);
		rlMineEmpty = view.findViewById(R.id.empty_mine_msgboard);
		otherEmpty = view.findViewById(R.id.empty_other_msgboard);
		mLLRecommandMsg = (LinearLayout) view.findViewById(R.id.ll_recommend_msg_msgboard);
	}

	/**
	 * The close and send icons route through onClick. The watcher keeps the counter text current,
	 * for example "(5/24)" after five characters, matching the 24-character check in leaveMessage.
	 */
	private void setListeners(View view) {
		view.findViewById(R.id.iv_close_msgboard)
				.setOnClickListener(this);
		view.findViewById(R.id.iv_enter_msgboard)
				.setOnClickListener(this);
		mLLInputFake.setOnClickListener(this);
		mETInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					mTVInputCount.setText("(" + s.length() + "" + "/24)");
				}
			}
		});
	}

	/**
	 * Child views of one row, cached and stored as the row's tag so that recycled rows skip
	 * repeated findViewById lookups.
	 */
	private class ViewHolder {
		ImageView mIVUserPortrait;
		TextView mTVUserLevel;
		TextView mTVUserName;
		TextView mTVDesc;
		TextView mTVTime;
		ImageView mIVPublicStatus;
		ImageView mIVPublicStatusHide;
		TextView mTVPublicStatusHide;
		View mLLPublicHide;
		View mLLDelHide;
	}
}
