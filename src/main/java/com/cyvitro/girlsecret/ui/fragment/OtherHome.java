/*
 * Shows another user's profile page: a header with the user's details and post count, a list of
 * that user's subjects below it, and footer buttons to message, befriend or report the user.
 * onCreate sends a user-info request whose result fills currentUser and the header. The button
 * handlers need that result and a signed-in viewer, so they do nothing until it has arrived. The
 * list is driven by payload, parseData and getView, and parseData reads the total count from the
 * first response only. The footer is hidden when the page belongs to the viewer.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.tools.CcpChatController;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.VoiceApplyDialog;
import com.cyvitro.girlsecret.ui.page.HomePageHeaderView;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.LinkedList;
import java.util.List;

public class OtherHome extends BaseListFragment {

	private User currentUser;
	private String mUserId; // 当前的Id
	private boolean isSelf; // 是否为自己的个人主页
	private TextView mTVAddFriend; // 是否加好友
	private HomePageHeaderView mHomeHeadView; // 个人主页首先显示的View

	public static final int DiaryData = 1;
	public static final int TopicData = 2;
	public static final int TopicDataSubTopic = 3;
	public int currentStatePayLoad = DiaryData;
	private ParamBuild mParamBuild;

	private ListView listView;
	private boolean isFirst = true;
	private boolean hasSetContentNum = false; // 设置只获取一次总共有多少新鲜事

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserId = getArguments().getString("userId");
		// The viewer's id is turned into a string so it can be compared with the id from the
		// arguments, and a match means this is the viewer's own page.
		isSelf = (UserManager.getUserId() + "").equals(mUserId);

		mHomeHeadView = new HomePageHeaderView(getContext());
		mHomeHeadView.setFragment(this);

		ParamBuild mParamBuildForUser = ParamBuild.create().add("cmd", "Secret.getUserMain2").add("userId", mUserId).add("ownerUserId", UserManager.getUserId());
		// This response may come before or after onViewCreated, so the friend label is set here
		// only if the view already exists, and onViewCreated repeats the check for the other
		// order.
		BaseApi.requestApi(mParamBuildForUser, new BaseGirlListener() {
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
				currentUser = User.parse(data.jsonString());
				mHomeHeadView.setUserInfo(currentUser, false);
				if (mTVAddFriend != null && currentUser != null && "1".equals(currentUser.isFriend)) {
					mTVAddFriend.setText("已经是闺蜜");
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = getListView();

		listView.addHeaderView(mHomeHeadView);
		view.findViewById(R.id.ll_but_sendmesg_homepage).setOnClickListener(this);
		view.findViewById(R.id.ll_but_addfriend_homepage).setOnClickListener(this);
		view.findViewById(R.id.ll_btn_report_homepage).setOnClickListener(this);
		view.findViewById(R.id.ll_foot_btn_homepage).setVisibility(isSelf ? View.GONE : View.VISIBLE);
		mTVAddFriend = (TextView) view.findViewById(R.id.tv_addfriend_homepage);
		if (currentUser != null && "1".equals(currentUser.isFriend)) {
			mTVAddFriend.setText("已经是闺蜜");
		}

	}

	@Override
	public ParamBuild payload() {
		// While isFirst is true, each call rebuilds the default request for the user's subjects,
		// 20 at a time. Otherwise the builder last stored, such as one given to setParams, is
		// returned.
		if (isFirst) {
			mParamBuild = ParamBuild.create().add("cmd", "Secret.getSubjectListWithCountByUser").add("userId", mUserId).add("limit", 20);
		}
		return mParamBuild;
	}

	@Override
	public List<? extends BaseData> parseData(ApiResponse data) {
			// The count is read only once so later pages do not overwrite the header. The response
			// must hold a res object with a count field, or the JSON calls throw.
			if (!hasSetContentNum) {
				hasSetContentNum = true;
				String count = data.res.getAsJsonObject().get("count").getAsString();
				mHomeHeadView.setOtherHomeContentNum(count);
			}
			List<Subject> subjectList = Subject.parseList(data.jsonString());
			return subjectList;
	}

	@Override
	public int getLayoutId() {
		return R.layout.otherhome_fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
			Subject subject = null;
			// A null item shows a no-data toast and still passes a null subject to the fill helper
			// to build the row.
			if (data == null) {
				ToastUtil.shortToast(getContext(), "网络没有数据");
			} else {
				subject = (Subject) data;
			}
			return FillLayoutHelper.fillSubjectLayout2(this, convertView, subject);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// A click by a guest first goes through login and is replayed on success, while a failed
		// login drops the click.
		if (!UserManager.isLogin()) {
			UserManager.toLogin(getContext(), new UserManager.LoginCallback() {
				@Override
				public void onLoginSuccess(UserInfo userInfo) {
					handleNeedLoginClick(v.getId());
				}

				@Override
				public void onLoginFailed(int errCode, String errMsg) {
				}
			});
		} else {
			handleNeedLoginClick(v.getId());
		}
	}

	private void handleNeedLoginClick(int clickedViewId) {
		// Every action needs the profile from the user-info request, so clicks made before it
		// arrives are ignored.
		if (currentUser == null) {
			return;
		}
		switch (clickedViewId) {
		case R.id.ll_but_sendmesg_homepage:
				sendMsg();
				StatisticsUtil.onEvent(getContext(), "otherHomeMsgClick");
			break;
		case R.id.ll_but_addfriend_homepage:
				addFriend();
				StatisticsUtil.onEvent(getContext(), "otherHomeAddFriendClick");
			break;
		case R.id.ll_btn_report_homepage:
			report("homepage");
			StatisticsUtil.onEvent(getActivity(), "otherHomeReportClick");
			break;
		}
	}

	private void addFriend() {
		String userId = UserManager.getUserId() + "";
		if (userId.equals(mUserId)) {
			return;
		}

		Bundle bundle = new Bundle();
		if ("0".equals(currentUser.isFriend)) {
			// Because && binds tighter than ||, the request is allowed when antiHarass is empty or
			// "0", or when it is "1" and the viewer is a girl. Any other value shows the
			// anti-harassment toast.
			if (TextUtils.isEmpty(currentUser.antiHarass) || "0".equals(currentUser.antiHarass) || "1".equals(currentUser.antiHarass) && UserManager.getUserInfo().isGirl()) {
				// The last request time for this user is stored under "addFriend" plus the id, and
				// the default of 0 lets a first request through.
				long BeforTime = Pref.getUserFriend().getLong("addFriend" + mUserId, 0);
				long currentTimeMillis = System.currentTimeMillis();
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, which is one day and fits in an int before
				// it is widened to long.
				if (currentTimeMillis - BeforTime < 24 * 60 * 60 * 1000) {
					ToastUtil.shortToast(getContext(), ResUtil.getString(R.string.addfriend_end));
				} else {
					VoiceApplyDialog voiceApplyDialog = new VoiceApplyDialog();
					bundle.putString(SendShortMessage.State, SendShortMessage.AddFriend);
					bundle.putString("OTHER_USER_ID", mUserId);
					voiceApplyDialog.setArguments(bundle);
					voiceApplyDialog.show(getChildFragmentManager(), "voice");
				}
			} else {
				ToastUtil.shortToast(getContext(), "对方开了防骚扰,只加女生,快去申请你的女生特权吧");
			}
		} else {
			ToastUtil.shortToast(getContext(), "她已经是你的闺蜜啦");
		}

	}

	private void sendMsg() {
		if (!UserManager.isLogin()) {
			UserManager.toLogin(getContext());
			return;
		}
		String userId = (UserManager.getUserId() + "");
		if (userId.equals(mUserId)) {
			return;
		}
		// parseInt throws if isFriend is null or not a number, and a value of zero or below means
		// the two are not friends, so messaging is refused.
		int i = Integer.parseInt(currentUser.isFriend);
		if (i <= 0) {
			ToastUtil.shortToast(getContext(), "添加好友后就可以给她发私信哦");
			return;
		}
		if (currentUser.ccpAccount == null) {
			ToastUtil.shortToast(getContext(), "对方还是旧版，还没有新版私信账号哦");
			return;
		} else {
			CcpChatController.toChatWith(getContext(), currentUser);
		}
	}

	private void report(final String targetType) {
		BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getProsecuteReportType"), new BaseGirlListener() {
			@Override
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
				// The server returns the report type labels. For admins, four actions are pushed
				// to the front, which puts 封禁用户, 审核不通过, 发官方红花 and 标记为男生 at indexes 0 to 3, ahead
				// of the server types.
				LinkedList<String> selects = GsonUtil.fromJson(data.res, LinkedList.class);

				String tmp = "标记为男生";
				if (UserManager.getUserInfo().isAdmin()) {
					selects.addFirst(tmp);
					selects.addFirst("发官方红花");
					selects.addFirst("审核不通过");
					selects.addFirst("封禁用户");
				}
				String[] temp = new String[selects.size()];
				selects.toArray(temp);

				String title = "举报类型";
				DialogUtils.showSelectDialog(getContext(), title, temp, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prosecute(targetType, selects, which);
					}
				});
			}
		});
	}

	/**
	 * One shared listener serves all admin actions and picks its toast from the cmd of the request
	 * that succeeded.
	 */
	private BaseGirlListener adminlListener = new BaseGirlListener() {
		protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
			String tmp = "操作成功";
			if (request instanceof ApiRequest) {
				ApiRequest apiRequest = (ApiRequest) request;
				String cmd = apiRequest.getParamBuild().get("cmd");
				if ("UserQQ.setBanPostTime".equals(cmd)) {
					tmp = "封禁成功";
				} else if ("UserQQ.setSex".equals(cmd)) {
					tmp = "标记成功";
				}
			}
			ToastUtil.shortToast(getActivity(), tmp);
		};
	};

	private void prosecute(String targetType, LinkedList<String> selects, int which) {
		String mUserId = this.mUserId;
		if (StringUtil.isEmpty(mUserId)) {
			return;
		}
		ParamBuild param = ParamBuild.create();
		if (UserManager.getUserInfo().isAdmin()) {
			// Index 0 bans the user and index 3 sets the user's sex to M. Indexes 1 and 2, and
			// every index for non-admins, fall through to a normal report whose reportType is the
			// chosen label.
			switch (which) {
			case 0:
				// 封禁用户
				param.add("cmd", "UserQQ.setBanPostTime").add("userId", mUserId);
				BaseApi.requestApi(param, adminlListener);
				return;
			case 3:
				// 标记为男生
				param.add("cmd", "UserQQ.setSex").add("sex", "M").add("userId", mUserId);
				BaseApi.requestApi(param, adminlListener);
				return;
			}
		}

		param.add("cmd", "Secret.prosecute").add("ownerUserId", UserManager.getUserId()).add("targetType", targetType).add("reportType", selects.get(which)).add("targetId", mUserId);
		BaseApi.requestApi(param, new BaseGirlListener() {

			@Override
			protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
				ToastUtil.shortToast(getContext(), R.string.prosecute_succeed);
			}
		});
	}

	/**
	 * Stores a request builder, which payload returns once isFirst is false.
	 */
	public void setParams(ParamBuild paramBuid) {
		this.mParamBuild = paramBuid;
	}

}
