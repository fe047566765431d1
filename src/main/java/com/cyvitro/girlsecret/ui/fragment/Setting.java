/*
 * Builds the settings screen from the rows of the setting layout, requests the user's saved
 * settings from the server, and keeps the four switch rows in step with that server state and with
 * the user's changes. onViewCreated pairs each row with an entry in the parallel mTexts and
 * mImages arrays. It also uses the string resource id as the row's view id, so onClick can switch
 * on it. GetCmd and SetCmd requests both come back to onResponseSucceed, which tells them apart by
 * their "cmd" parameter. Switch changes go through ToggleButtonDelegate, which asks for login
 * first, routes the password switch to the lock-pattern screen, and sends the other switches to
 * the server after a dialog.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.NetCode;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.lock.LockPatternUtils;
import com.cyvitro.girlsecret.ui.widget.CircleImageView;
import com.cyvitro.girlsecret.ui.widget.ToggleButton;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ShareUtils;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.HashMap;

public class Setting extends BaseFragment {

	/**
	 * Switches keyed by their settings type ("msgPush" and the like). It is filled in
	 * onViewCreated and read by initSettings, the reset-password click and the login-failure path.
	 */
	public HashMap<String, ToggleButton> toggleBtnMap = new HashMap<String, ToggleButton>();
	/**
	 * Maps each switch row's string resource id to the type key used in the server's "type" field
	 * and in Pref. A row whose id is missing here has its delegate do nothing.
	 */
	public SparseArray<String> tbTypeMap = new SparseArray<String>() {
		{
			put(R.string.use_password, "usePassword");
			put(R.string.msgPush, "msgPush");
			put(R.string.msgPushSound, "msgPushSound");
			put(R.string.antiHarass, "antiHarass");
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleName(getResources().getString(R.string.setting));

		LinearLayout linSet = (LinearLayout) view.findViewById(R.id.lin_set);
		// 请求用户的所有设置
		BaseApi.requestApi(ParamBuild.create().add("cmd", GetCmd).add("ownerUserId", UserManager.getUserId()), this);

		mLogoutLayout = view.findViewById(R.id.logout_layout);
		mLogoutLine = view.findViewById(R.id.logout_line);
		mLogoutHeader = (CircleImageView) view.findViewById(R.id.logout_head);

		// i walks every child, but pos advances only for children that contain a tv. Children
		// without one, such as dividers, use no array entry: if child 1 has no tv, child 2 gets
		// mTexts[1].
		for (int i = 0, pos = 0; i < linSet.getChildCount(); i++) {
			View childAt = linSet.getChildAt(i);
			TextView tv = (TextView) childAt.findViewById(R.id.tv);
			ImageView iv = (ImageView) childAt.findViewById(R.id.iv);

			if (tv != null) {
				// The row's id becomes its string resource id, which is what the cases in onClick
				// match on.
				childAt.setId(mTexts[pos]);
				childAt.setOnClickListener(this);

				tv.setText(mTexts[pos]);
				if (iv != null) {
					iv.setImageResource(mImages[pos]);
				}
				// pos 4 is antiHarass and pos 8 is check_verison in mTexts. Both show the
				// extra-info text, but only the version row gets a value, the app's version name.
				if (pos == 4 || pos == 8) {// 免打扰 版本信息
					TextView tv_extra_info = (TextView) childAt.findViewById(R.id.tv_extra_info);
					tv_extra_info.setVisibility(View.VISIBLE);
					if (pos == 8) {
						tv_extra_info.setText(SecretApplication.getInstance().getVersionName());
					}
				}
				if (mTexts[pos] == R.string.msgPush || mTexts[pos] == R.string.msgPushSound || mTexts[pos] == R.string.antiHarass
						|| mTexts[pos] == R.string.use_password) {
					ToggleButton toggleBtn = (ToggleButton) childAt.findViewById(R.id.toggle_btn);
					if (toggleBtn != null) {
						toggleBtn.setOnToggleChanged(new ToggleButtonDelegate(toggleBtn, mTexts[pos]));
						String type = tbTypeMap.get(mTexts[pos]);
						toggleBtnMap.put(type, toggleBtn);
						// The password switch reflects whether Account holds a non-empty password.
						// Push and sound start on until the server's values arrive. antiHarass
						// keeps the widget's own initial state.
						if (mTexts[pos] == R.string.use_password) {
							String usePassword = Account.getInstance(getActivity()).getPassword();
							if (TextUtils.isEmpty(usePassword)) {
								toggleBtn.setToggleOff();
							} else {
								toggleBtn.setToggleOn();
							}
						} else if (mTexts[pos] == R.string.msgPush || mTexts[pos] == R.string.msgPushSound) {
							toggleBtn.setToggleOn();
						}
					}
				}

				pos++;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initLogoutLayout();
	}

	private View mLogoutLayout;
	private View mLogoutLine;
	private CircleImageView mLogoutHeader;

	/**
	 * Called on every resume and after a confirmed logout, so the logout row and avatar match the
	 * current login state. When logged out, the avatar image is cleared with resource 0.
	 */
	private void initLogoutLayout() {
		if (isLogin()) {
			mLogoutLayout.setVisibility(View.VISIBLE);
			mLogoutLine.setVisibility(View.VISIBLE);
			mLogoutLayout.setOnClickListener(this);
			ImageLoader.getInstance().displayImage(
					PosterUtil.genImageUrl(UserManager.getUserInfo().getHeadImageSign(), "simple", DensityUtil.dip2px(getContext(), 37) + "*"
							+ DensityUtil.dip2px(getContext(), 37)), mLogoutHeader);
		} else {
			mLogoutLayout.setVisibility(View.GONE);
			mLogoutLine.setVisibility(View.GONE);
			mLogoutHeader.setImageResource(0);
		}
	}

	/**
	 * Parallel to mImages by index and to the order of tv-bearing rows in the layout. Reordering
	 * one without the others gives rows the wrong label, icon, id and behaviour.
	 */
	private static final int[] mTexts = new int[] { R.string.use_password, R.string.reset_password, R.string.msgPush, R.string.msgPushSound,
			R.string.antiHarass, R.string.share_application, R.string.comment_application, R.string.opinion, R.string.check_verison, R.string.clear_cache, R.string.play_info,
			R.string.user_agreement };

	private static final int[] mImages = new int[] { R.drawable.setting_password, R.drawable.setting_change_password, R.drawable.setting_message_push,
			R.drawable.setting_sound, R.drawable.setting_disturb, R.drawable.setting_share, R.drawable.setting_evaluation, R.drawable.setting_opinion,
			R.drawable.setting_check_version, R.drawable.setting_clear_cache, R.drawable.setting_help, R.drawable.setting_agreement };

	/**
	 * GetCmd and SetCmd are sent as the "cmd" parameter and compared against it again in
	 * onResponseSucceed.
	 */
	public final static String GetCmd = "UserSettings.get";
	public final static String SetCmd = "UserSettings.set";
	public final static String CheckVersionCmd = "Version.checkUpdate";

	@Override
	protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
		super.onResponseError(request, data);
	}

	@Override
	protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
		super.onResponseSucceed(request, data);

		// A response without data or res is ignored, so the switches keep their current state.
		if (data == null || data.res == null)
			return;

		ApiRequest req = (ApiRequest) request;
		// This fragment is the listener for both request kinds, so the request's own "cmd"
		// parameter decides how res is parsed.
		if (GetCmd.equals(req.paramBuild.get("cmd"))) {
			// For a get, res is read as an array of objects whose "settings" field is read as a
			// string, such as "1".
			JsonArray resArr = data.res.getAsJsonArray();
			for (int i = 0; i < resArr.size(); i++) {
				JsonObject set = resArr.get(i).getAsJsonObject();
				String type = set.get("type").getAsString();
				String settings = set.get("settings").getAsString();

				initSettings(type, settings);
			}
		} else if (SetCmd.equals(req.paramBuild.get("cmd"))) {
			JsonObject set = data.res.getAsJsonObject();
			String type = set.get("type").getAsString();
			// For a set, res is a single object whose "settings" field is read as an int. A value
			// of 1 stores true, and any other value stores false; an empty type writes nothing.
			int settings = set.get("settings").getAsInt();

			if (!TextUtils.isEmpty(type)) {
				Pref.getUser().put(type, settings == 1 ? true : false);
			}
		}
	}

	/**
	 * initSettings compares the server's string values against these; other strings are ignored.
	 */
	public final static String ON = "1";
	public final static String OFF = "0";

	/**
	 * 初始化“消息推送”“推送声音”“免打扰”开关
	 */
	public void initSettings(String type, String settings) {
		// Only the three push-related types are applied; the password switch comes from Account
		// instead. If the type has no registered switch, or the value is neither "1" nor "0",
		// neither the switch nor Pref changes.
		if ("msgPush".equals(type) || "msgPushSound".equals(type) || "antiHarass".equals(type)) {
			ToggleButton toggleBtn = toggleBtnMap.get(type);
			if (toggleBtn != null) {
				if (settings.equals(ON)) {
					toggleBtn.setToggleOn();
					Pref.getUser().put(type, true);
				} else if (settings.equals(OFF)) {
					toggleBtn.setToggleOff();
					Pref.getUser().put(type, false);
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.string.reset_password: {

			// Resetting is allowed only while the password switch is on, and opens the lock screen
			// in mode 2.
			ToggleButton toggleBtn = toggleBtnMap.get("usePassword");
			if (toggleBtn.getToggleState()) {
				LockPatternUtils.startLockActivity(getActivity(), 2);
			} else {
				ToastUtil.shortToast(getContext(), "请先开启密码");
			}
			break;
		}
		case R.string.share_application: {
			ShareUtils.doOpenShare(getActivity(), NetCode.cdnHost() + "/html/mmshare.html", "url", "超热的女生应用,倾诉只属于女生的小心事,赶快点击链接看看哦",
					NetCode.cdnHost() + "/static/nsmm/images/appicon.png", null);
			StatisticsUtil.onEvent(getActivity(), "share_app_click");
			break;
		}
		case R.string.comment_application: {
			// resolveActivity checks that some app can open the store link before starting it;
			// otherwise a toast is shown instead of starting an intent nothing can handle.
			String url = "market://details?id=com.cyvitro.girlsecret";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			if (intent.resolveActivity(getContext().getPackageManager()) != null) {
				startActivity(intent);
			} else {
				ToastUtil.shortToast(getContext(), R.string.comment_no_app);
			}

			StatisticsUtil.onEvent(getActivity(), "comment_app_click");
			break;
		}
		case R.string.opinion: {
			bundle.putString("subjectId", "10");
			startFragment(SubjectDetail.class, bundle);
			break;
		}
		case R.string.check_verison: {
			PosterUtil.checkVersion(getContext(), true);
			break;
		}
		case R.string.clear_cache: {
			// Clears the app's own cache and then both the memory and disk caches of the image
			// loader.
			com.cyvitro.girlsecret.cache.CacheManager.getInstance(getContext()).cleanCache(null, null);
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			ToastUtil.shortToast(getContext(), "已清理缓存");
			StatisticsUtil.onEvent(getActivity(), "clean_cache_click");
			break;
		}
		case R.string.play_info: {
			bundle.putString("url", "http://www.appsite.example/html/usage.html");
			startFragment(BaseWebView.class, bundle);
			StatisticsUtil.onEvent(getActivity(), "app_rule_click");
			break;
		}
		case R.string.user_agreement: {
			bundle.putString("url", "http://www.appsite.example/html/mimieula.html");
			startFragment(BaseWebView.class, bundle);
			StatisticsUtil.onEvent(getActivity(), "user_protocol_click");
			break;
		}
		// Logout needs confirmation in the prompt dialog. Its positive button logs out and then
		// calls initLogoutLayout to hide the row. The statistics event is recorded on the click
		// whether or not the user confirms.
		case R.id.logout_layout: {
			PromptDialog dialog = DialogUtils.getPromptDialog(getActivity(), getString(R.string.confirm_logout));
			if (dialog != null) {
				dialog.setPositiveBtn(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logout();
						initLogoutLayout();
					}
				});
				dialog.show();
			}
			StatisticsUtil.onEvent(getActivity(), "logout_click");
		}
			break;
		default:
			break;
		}
	}

	/**
	 * One instance per switch row, holding the row's string resource id and its switch. onToggle
	 * receives the new state after the user flips it.
	 */
	class ToggleButtonDelegate implements ToggleButton.OnToggleChanged {

		private int tbType;
		private ToggleButton toggleBtn;

		public ToggleButtonDelegate(ToggleButton toggleBtn, int tbType) {
			this.tbType = tbType;
			this.toggleBtn = toggleBtn;
		}

		@Override
		public void onToggle(final boolean on) {
			final String type = tbTypeMap.get(tbType);
			if (type != null) {
				// When not logged in, login is requested first. On success onToggle runs again
				// with the same state; on failure the switch is flipped back to its previous
				// state.
				if (!isLogin()) {
					toLogin(new UserManager.LoginCallback() {
						@Override
						public void onLoginSuccess(UserInfo userInfo) {
							onToggle(on);
						}

						@Override
						public void onLoginFailed(int errCode, String errMsg) {
							ToggleButton toggleBtn = toggleBtnMap.get(type);
							if (toggleBtn != null) {
								if (on) {
									toggleBtn.setToggleOff();
								} else {
									toggleBtn.setToggleOn();
								}
							}
						}
					});
				} else if (R.string.use_password == tbType) {
					StatisticsUtil.onEvent(getActivity(), "user_pass_click", String.valueOf(on));
					// Mode 1 is used when turning on and 0 when turning off. A successful turn-off
					// clears the stored password; cancelling either way flips the switch back.
					LockPatternUtils.startLockActivity(getActivity(), on ? 1 : 0, new LockPatternUtils.LockPatternListener() {

						@Override
						public void onSuccess() {
							if (!on) {
								Account.getInstance(getActivity()).setPassword("");
							}
						}

						@Override
						public void onCancel() {

							if (toggleBtn != null) {
								if (on) {
									toggleBtn.setToggleOff();
								} else {
									toggleBtn.setToggleOn();
								}
							}

						}
					});

				} else {
					// msgId stays 0 for any other id, so no dialog and no request follow. The push
					// and sound events log !on, while anti-harass logs on.
					int msgId = 0;
					switch (tbType) {
					case R.string.msgPush: {
						if (on) {
							msgId = R.string.msgPushOnTips;
						} else {
							msgId = R.string.msgPushOffTips;
						}
						StatisticsUtil.onEvent(getActivity(), "refuse_push_click", String.valueOf(!on));
					}
						break;
					case R.string.msgPushSound: {
						if (on) {
							msgId = R.string.msgPushSoundOnTips;
						} else {
							msgId = R.string.msgPushSoundOffTips;
						}
						StatisticsUtil.onEvent(getActivity(), "close_push_sound_click", String.valueOf(!on));
					}
						break;
					case R.string.antiHarass: {
						if (on) {
							msgId = R.string.antiHarassOnTips;
						} else {
							msgId = R.string.antiHarassOffTips;
						}
						StatisticsUtil.onEvent(getActivity(), "open_anti_harass", String.valueOf(on));
					}
						break;
					}
					if (msgId > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						// The dialog cannot be cancelled, so its button is the only way out, and
						// that button sends SetCmd with "1" or "0". Pref is updated only when that
						// response reaches onResponseSucceed.
						builder.setMessage(getContext().getString(msgId)).setCancelable(false)
								.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										BaseApi.requestApi(
												ParamBuild.create().add("cmd", SetCmd)
														.add("ownerUserId", UserManager.getUserId())
														.add("type", type).add("settings", on ? "1" : "0"), Setting.this);
										dialog.dismiss();
									}
								});
						builder.show();
					}

				}
			}
		}
	}

	@Override
	public boolean isLoadingShow() {
		return false;
	}
}
