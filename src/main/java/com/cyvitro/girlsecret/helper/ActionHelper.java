/*
 * Routes an action name and its JSON payload to a screen. handleAction parses the content as JSON
 * and compares the action, ignoring case, against the constants. Depending on the match it starts
 * a fragment on the given activity with bundle values copied from the JSON, opens the system
 * browser, or switches MainActivity's tab. creatDiary chooses between writing a new diary and
 * viewing existing ones by comparing a per-user stored day with today.
 */
package com.cyvitro.girlsecret.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.fragment.BaseWebView;
import com.cyvitro.girlsecret.ui.fragment.CreateSubject;
import com.cyvitro.girlsecret.ui.fragment.Diary;
import com.cyvitro.girlsecret.ui.fragment.DiaryPager;
import com.cyvitro.girlsecret.ui.fragment.MeMessage;
import com.cyvitro.girlsecret.ui.fragment.SignInFragment;
import com.cyvitro.girlsecret.ui.fragment.SubjectDetail;
import com.cyvitro.girlsecret.ui.fragment.TopicTheme;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.Pref;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 动作控制
 * </p>
 */
public class ActionHelper {
	public static final String MessageAction = "Message";/* 站内信 */
	public static final String Subject = "Subject";
	public static final String Topic = "Topic";
	public static final String Browser = "Browser";
	public static final String UpdateUserInfo = "UpdateUserInfo";
	public static final String DiaryAction = "Diary";
	public static final String FriendAction = "Friend";
	public static final String CreateSubjectAction = "CreateSubject";
	public static final String SignInAction = "SignIn";

	public static void handleAction(BaseActivity baseActivity, String action, String content) {
		// A null action or content returns silently.
		if (action == null || content == null)
			return;
		try {
			// The content must parse as a JSON object even for actions that never read it, such as
			// Diary, SignIn and Message. If parsing fails, the JSONException skips every branch
			// and is only printed.
			JSONObject obj = new JSONObject(content);
			if (Subject.equalsIgnoreCase(action)) {
				// Without subjectId nothing opens and no error is shown; Browser and Topic follow
				// the same rule for their keys.
				if (obj.has("subjectId")) {
					String subjectId = obj.getString("subjectId");
					Bundle bundle = new Bundle();
					bundle.putString("subjectId", subjectId);
					baseActivity.startFragment(SubjectDetail.class, bundle);
				}
			} else if (Browser.equalsIgnoreCase(action)) {
				if (obj.has("url")) {
					String url = obj.getString("url");
					// Only openType "browser", in any case, uses the external VIEW intent. A
					// missing or different openType opens the in-app BaseWebView, and the optional
					// title and share fields are copied only when present.
					if (obj.has("openType") && "browser".equalsIgnoreCase(obj.getString("openType"))) {
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
						baseActivity.startActivity(intent);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						if (obj.has("title")) {
							bundle.putString("title", obj.getString("title"));
						}
						if (obj.has("shareUrl")) {
							bundle.putString("shareUrl", obj.getString("shareUrl"));
						}
						if (obj.has("shareTitle")) {
							bundle.putString("shareTitle", obj.getString("shareTitle"));
						}
						if (obj.has("shareContent")) {
							bundle.putString("shareContent", obj.getString("shareContent"));
						}
						if (obj.has("shareImgUrl")) {
							bundle.putString("shareImgUrl", obj.getString("shareImgUrl"));
						}
						baseActivity.startFragment(BaseWebView.class, bundle);
					}
				}
			} else if (Topic.equalsIgnoreCase(action)) {
				if (obj.has("topicId")) {
					String topicId = obj.getString("topicId");
					Bundle bundle = new Bundle();
					bundle.putString("topicId", topicId);
					baseActivity.startFragment(TopicTheme.class, bundle);
				}
			} else if (UpdateUserInfo.equalsIgnoreCase(action)) {
				// UpdateUserInfo 不做处理
			}else if(DiaryAction.equalsIgnoreCase(action)){
				baseActivity.startFragment(Diary.class);
			}else if(FriendAction.equalsIgnoreCase(action)){
				// Inside MainActivity the tab is switched in place; from any other activity
				// MainActivity is relaunched with TAB_TYPE 3.
				if (baseActivity instanceof MainActivity) {
					((MainActivity)baseActivity).setTab(3);
				}else {
					Intent intent = new Intent(baseActivity,MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("TAB_TYPE",3);
					intent.putExtras(bundle);
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and
					// finishes the activities above it instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// is_show_splash is written false just before the launch and set back to true
					// right after, so the stored value is true again once this branch returns.
					Pref.get().put("is_show_splash", false);
					baseActivity.startActivity(intent);
					Pref.get().put("is_show_splash", true);
				}
			}else if(CreateSubjectAction.equalsIgnoreCase(action)){
				// topicName defaults to an empty string and is passed on only for the secret type.
				String topicName = "";
				if (obj.has("topicName")) {
					topicName = obj.getString("topicName");
				}
				if (obj.has("type")) {
					String type = obj.getString("type");
					// Unlike the action names, type is compared case-sensitively; a missing type
					// or any value other than diary or secret does nothing.
					if (type.equals("diary")) {
						creatDiary(baseActivity);
					}else if (type.equals("secret")) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isDiary", false);
						bundle.putString("topicName", topicName);
						baseActivity.startFragment(CreateSubject.class, bundle);
					}
				}
			}else if(SignInAction.equalsIgnoreCase(action)){
				baseActivity.startFragment(SignInFragment.class);
			}else if(MessageAction.equalsIgnoreCase(action)){
				baseActivity.startFragment(MeMessage.class);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private static void creatDiary(final BaseActivity baseActivity){
		// The preference file name includes the user id, so each user's record is separate. A
		// missing value reads as an empty string, meaning no diary has been recorded.
		String time = Pref.get("diary"+UserManager.getUserId()).getString("isTodayWrite", "");
		Date date = new Date();
		// Dots are stripped from the formatted date, so the stored value matches only if it was
		// saved in the same dot-free form.
		String today = CreateSubject.formatter.format(date).replace(".", "");
		if (!TextUtils.isEmpty(time) && time.equals(today)) {
			// A diary was already written today, so the user gets a prompt, and confirming opens
			// DiaryPager instead of a new editor.
			DialogUtils.showPromptDialog(baseActivity,
					R.string.diary_had_wrote_tip, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putBoolean("isDiary", true);
							baseActivity.startFragment(DiaryPager.class, bundle);
						}

					});
		} else {
			// No record for today leads straight to CreateSubject in diary mode.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isDiary", true);
			baseActivity.startFragment(CreateSubject.class, bundle);
		}
	}
}
