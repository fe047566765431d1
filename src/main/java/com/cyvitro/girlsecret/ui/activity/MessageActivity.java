package com.cyvitro.girlsecret.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.CCPHelper;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.cyvitro.girlsecret.ccp.group.baseui.CCPTextView;
import com.cyvitro.girlsecret.ccp.group.model.CCPUserData;
import com.cyvitro.girlsecret.ccp.group.model.IMChatMessageDetail;
import com.cyvitro.girlsecret.ccp.group.model.IMConversation;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.ccp.tools.CcpChatController;
import com.cyvitro.girlsecret.ccp.tools.net.ITask;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.page.FlowerFaeryTitle;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivityHelper;
import com.cyvitro.girlsecret.ui.widget.ImageViewWithWing;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.PreferenceManager;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.cyvitro.girlsecret.utils.UIUtil;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我的消息
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class MessageActivity extends CCPBaseActivity {
    // Millisecond durations used by formatDate; ONE_DAY is 86400000.
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final long ONE_MINUTE = 60 * 1000;

    private ListView mGroupListLv;
    private IMConvAdapter mIMAdapter;

    private IMConversation mLongClickConversation;
    private View rlEmpty;

    private TextView mCommentCount;
    private TextView mNoticeCount;

    private FlowerFaeryTitle mTilte;
    private Dialog loadingDialog;

    private TextView mTvTitle;
    private ImageView mTvTitleLeft;

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            // Intents without an action are ignored.
            if (data == null || TextUtils.isEmpty(data.getAction())) {
                return;
            }
            if ("cxwx.action.LOGIN".equals(data.getAction()))
            {
                initConversation();
            }
            else if ("cxwx.action.LOGOUT".equals(data.getAction()))
            {
                // Logout clears the badges and swaps in an empty adapter so no previous
                // conversations stay visible.
                mCommentCount.setText("");
                mCommentCount.setVisibility(View.INVISIBLE);
                mNoticeCount.setText("");
                mNoticeCount.setVisibility(View.INVISIBLE);
                mIMAdapter = new IMConvAdapter(getApplicationContext(), new ArrayList<IMConversation>());
                mGroupListLv.setAdapter(mIMAdapter);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = DialogUtils.getLoadingDialog(this, true, false);
        setContentView(R.layout.ccp_layout_im_group_activity);

        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("我的私信");
        mTvTitleLeft = (ImageView) findViewById(R.id.iv_back);
        mTvTitleLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mGroupListLv = (ListView) findViewById(R.id.group_list_content);
        rlEmpty = findViewById(R.id.rl_empty);

        // Registers for the receive-message action so onReceiveBroadcast reloads the list on new
        // messages.
        registerReceiver(new String[]{ "com.voice.demo.INTENT_IM_RECIVE"});

        IntentFilter filter = new IntentFilter("cxwx.action.LOGIN");
        filter.addAction("cxwx.action.LOGOUT");
        filter.addAction("cxwx.action.SHOW_NEW_TIP");
        filter.addAction("cxwx.action.CANCEL_NEW_TIP");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // When logged out an empty adapter is set so the list is not left without one; onResume
        // loads data only when logged in.
        if (!Account.getInstance(this).isLogin()) {
            mIMAdapter = new IMConvAdapter(getApplicationContext(), new ArrayList<IMConversation>());
            mGroupListLv.setAdapter(mIMAdapter);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is true only between onResume and onPause, marking the chat list as foreground.
        PreferenceManager.getInstance(this).putSharedBoolean("key_chat_activity_foreground",
                true);
        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears notification id 1 once the list is visible.
        notificationMgr.cancel(1);

        if (Account.getInstance(this).isLogin()) {
            initConversation();

            // A logged-in user without a registered device helper gets the background service
            // started.
            if (!checkeDeviceHelper()) {
                Log4Util.d("MessageActivity",
                        "onCreate. 已登录但未注册运通讯，注册运通讯服务");

                registerCCP(null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getInstance(this).putSharedBoolean("key_chat_activity_foreground",
                false);
    }

    public void registerCCP(CCPHelper.RegistCallBack callBack) {
        // The service is launched only when it is not running or the helper is offline; the
        // callback argument is not used.
        if (CcpDaemonService.getService() == null || !CCPHelper.getInstance().isOnLine()) {

            CcpDaemonService.launch(this);
        }
    }

    @Override
    protected void handleTaskBackGround(ITask task) {
        super.handleTaskBackGround(task);
        final int key = task.getKey();
        try {
            // 64: delete the selected conversation
            if (key == 64) {
                // Messages are read before the rows are deleted so their file paths are still
                // known; the files are removed only after the database delete succeeds.
                List<IMChatMessageDetail> msgs = CCPSqliteManager.getInstance()
                        .queryIMMessagesBySessionId(mLongClickConversation.getId());
                CCPSqliteManager.getInstance().deleteIMMessageBySessionId(
                        mLongClickConversation.getId());
                if (msgs != null && !msgs.isEmpty()) {
                    for (IMChatMessageDetail msg : msgs) {
                        if (msg != null && IMChatMessageDetail.isFileMsg(msg.getMessageType())) {
                            CCPUtil.delFile(msg.getFilePath());
                        }
                    }
                }
                // This broadcast reaches onReceiveBroadcast, which reloads the list without the
                // deleted conversation.
                sendBroadcast(new Intent("com.voice.demo.INTENT_IM_RECIVE"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onReceiveBroadcast(Intent intent) {
        super.onReceiveBroadcast(intent);
        if (Account.getInstance(this).isLogin()
                && intent != null && ("com.voice.demo.INTENT_IM_RECIVE".equals(intent.getAction())
                || "com.voice.demo.INTENT_DELETE_GROUP_MESSAGE".equals(intent.getAction())
                || "com.voice.demo.INTENT_REMOVE_FROM_GROUP".equals(intent.getAction()))
                || "com.voice.demo.INTENT_RECEIVE_SYSTEM_MESSAGE"
                .equals(intent.getAction())
                || "com.voice.demo.INTENT_JOIN_GROUP_SUCCESS".equals(intent
                .getAction())) {
            initConversation();
        }

    }

    private void initConversation() {
        new IMMsgAsyncTask().execute();
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to match the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }


    @SuppressLint("InflateParams")
    class IMConvAdapter extends ArrayAdapter<IMConversation> implements View.OnClickListener {

        /**
         * SimpleDateFormat is not thread-safe; these instances are only used from getView on the
         * UI thread.
         */
        private final SimpleDateFormat mDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        private LayoutInflater mInflater;

        public IMConvAdapter(Context context, List<IMConversation> iMList) {
            super(context, 0, iMList);
            mInflater = getLayoutInflater();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            IMConvHolder holder;
            // A recycled view without a tag is inflated again; the holder is never stored with
            // setTag, so every call takes this branch and inflates a new row.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.ccp_im_chat_list_item, null);
                holder = new IMConvHolder();
                holder.llMain = (LinearLayout) convertView.findViewById(R.id.ll_main);
                holder.llDescriable = (LinearLayout) convertView.findViewById(R.id.ll_descriable);
                holder.tvDeleter = (TextView) convertView.findViewById(R.id.ll_deleter);
                holder.llavatarHead = (LinearLayout) convertView.findViewById(R.id.ccp_ll_user_avatar_head);
                holder.mavatarWingImag = new ImageViewWithWing(MessageActivity.this, null);
                holder.llavatarHead.removeAllViews();
                holder.llavatarHead.addView(holder.mavatarWingImag.getView());
                holder.userName = (TextView) convertView.findViewById(R.id.ccp_user_name);
                holder.updateTime = (TextView) convertView.findViewById(R.id.ccp_last_msg_time);
                holder.iLastMessage = (CCPTextView) convertView.findViewById(R.id.ccp_last_msg);
                holder.unReadCount = (TextView) convertView.findViewById(R.id.ccp_unread_count);
            } else {
                holder = (IMConvHolder) convertView.getTag();
            }
            // The description column width is the screen width minus 149 scaled dips. Example: a
            // 1080-pixel screen where 149 dips scale to 447 pixels leaves 633 pixels.
            int width = DeviceUtil.getScreenWidth(MessageActivity.this) - ScaleCalculator.getInstance().scaleWidthDip(149);
            LinearLayout.LayoutParams mParamsDesc = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.llDescriable.setLayoutParams(mParamsDesc);

            holder.llMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The item is looked up at click time by the captured position, so it reflects
                    // whatever adapter the list holds then.
                    IMConversation vSession = (IMConversation) mGroupListLv.getAdapter().getItem(position);
                    if (vSession != null){
                        // With no fetched user, a minimal User is built from stored user data so
                        // the chat can still open; the voip account is the conversation id.
                        if (vSession.mUser == null && vSession.mUserData != null){
                            User targetUser = new User();
                            if (vSession.mUserData != null) {
                                targetUser.headImageSign = vSession.mUserData.getHead();
                                targetUser.userId = vSession.mUserData.getUid();
                            }
                            targetUser.nickName = vSession.nickName;
                            targetUser.ccpAccount = targetUser.new CCPAccount();
                            targetUser.ccpAccount.voipAccount = vSession.getId();
                            CcpChatController.toChatWith(MessageActivity.this,targetUser);
                        }else{
                            CcpChatController.toChatWith(MessageActivity.this, vSession.mUser);
                        }
                    }
                }
            });
            holder.tvDeleter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PromptDialog dialog = DialogUtils.getPromptDialog(MessageActivity.this,
                            R.string.confirm_del_msg);
                    if (dialog != null) {
                        dialog.setPositiveBtn(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mLongClickConversation = (IMConversation) mGroupListLv
                                        .getAdapter().getItem(position);
                                if (mLongClickConversation != null) {
                                    ITask iTask = new ITask(64);
                                    addTask(iTask);
                                    // The success toast is shown when the task is queued, before
                                    // the delete has actually run.
                                    ToastUtil.shortToast(getContext(), R.string.content_del_succeed);
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });
            IMConversation iSession = getItem(position);
            Log4Util.d(TAG, "getView. session = " + iSession);
            if (iSession != null) {
                if (iSession.mUserData != null && !TextUtils.isEmpty(iSession.mUserData.head)) {
                    if (iSession.mUser != null && iSession.mUser.headImageSign != null) {
                        if (iSession != null && iSession.mUser != null && iSession.mUserData != null && iSession.mUserData.head != null) {
                            showHeadView(holder.mavatarWingImag, iSession.mUser);
                            // When the fetched head image differs from the stored one, the stored
                            // user data is updated so later loads show the newer image.
                            if (!iSession.mUser.headImageSign.equals(iSession.mUserData.head)) {
                                iSession.mUserData.head = iSession.mUser.headImageSign;
                                CCPSqliteManager.getInstance().updateIMMessageUserData(iSession.getMsgId(), iSession.mUserData);
                            }
                        }
                    } else {
                        User mUser = new User();
                        mUser.headImageSign = iSession.mUserData.head;
                        showHeadView(holder.mavatarWingImag, mUser);
                    }
                }
                // The avatar click handler reads this tag; a null tag or an empty uid ignores the
                // click.
                holder.llavatarHead.setTag(iSession.mUserData);
                holder.llavatarHead.setOnClickListener(this);
                holder.userName.setText(iSession.nickName);
                holder.updateTime.setText(formatDate(iSession.getDateCreated()));
                if (!TextUtils.isEmpty(iSession.getUnReadNum())
                        && !"0".equals(iSession.getUnReadNum())) {
                    String num = iSession.getUnReadNum();
                    // Counts of three or more digits collapse to "99+", so 100 shows as "99+"
                    // while 99 stays "99".
                    if (num.length() > 2) {
                        num = "99+";
                    }
                    holder.unReadCount.setText(num);
                    holder.unReadCount.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the row layout stable.
                    holder.unReadCount.setVisibility(View.INVISIBLE);
                }
                holder.iLastMessage.setEmojiText(iSession.getRecentMessage());
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            CCPUserData userData = (CCPUserData) v.getTag();
            if (userData != null && !TextUtils.isEmpty(userData.uid)) {
                Bundle bundle = new Bundle();
                bundle.putString("userId", userData.uid);
                startFragment(OtherHome.class, bundle);
            }
        }

        /**
         * 格式化时间
         *
         * @param date
         * @return 格式化后的时间
         */
        private String formatDate(String date) {
            String strDate = "";
            if (TextUtils.isEmpty(date)) {
                return strDate;
            }

            Date lastDate = null;

            try {
                lastDate = mDateParser.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                lastDate = new Date();
            }

            final long last = lastDate.getTime();
            // Example: a message 5400000 ms old is under a day and at least an hour, so it shows
            // 5400000 / 3600000 = 1 hour; a future date gives a negative delta and also falls
            // through to just now.
            final long delta = System.currentTimeMillis() - last;

            // Anything a day or older shows as month-day and time, e.g. 03-15 14:30.
            if (delta >= ONE_DAY) {
                return mDateFormat.format(lastDate);
            }

            if (delta >= ONE_HOUR) {
                return String.format(getString(R.string.ccp_hour_tip),
                        String.valueOf(delta / ONE_HOUR));
            }

            if (delta >= ONE_MINUTE) {
                return String.format(getString(R.string.ccp_minute_tip),
                        String.valueOf(delta / ONE_MINUTE));
            }

            return getString(R.string.ccp_just_on);
        }

        class IMConvHolder {
            public LinearLayout llavatarHead;
            public ImageViewWithWing mavatarWingImag;
            TextView tvDeleter;
            TextView userName;
            TextView updateTime;
            CCPTextView iLastMessage;
            TextView unReadCount;
            LinearLayout llDescriable;
            LinearLayout llMain;

        }

    }

    public void sendApi(final ArrayList<IMConversation> result) {
        // A null or empty result skips the request and the loading dialog entirely; onPostExecute
        // then shows the empty view on its own.
        if (result == null || result.isEmpty())
            return;
        // The dialog is shown only while the activity is alive, and each callback checks
        // isFinishing again before dismissing it.
        if (!isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }


        String userIdStr = "";
        for (int i = 0; i < result.size(); i++) {
            // Every conversation must carry mUserData; a null one throws here. Example: uids 12,
            // 34, 56 give "12,34,56" with no trailing comma.
            userIdStr = userIdStr + result.get(i).mUserData.uid;
            if (i != result.size() - 1) {
                userIdStr = userIdStr + ",";
            }
        }
        ParamBuild param = ParamBuild.create().add("cmd", "Secret.getMultiUserInfo")
                .add("userIds", userIdStr);

        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, final ApiResponse data) {
                // A null response leaves the loading dialog showing and the list without users.
                if (data != null) {
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    for (int i = 0; i < result.size(); i++) {
                        // The response callback mutates the same list objects the adapter holds,
                        // so notifyDataSetChanged below is enough to redraw with the fetched
                        // users.
                        result.get(i).mUser = data.getExtUser(result.get(i).mUserData.uid);
                    }
                    if (mIMAdapter == null) {
                        if (result == null || result.isEmpty()) {
                            showEmptyData();
                        } else {
                            mIMAdapter = new IMConvAdapter(getApplicationContext(), result);
                            mGroupListLv.setAdapter(mIMAdapter);
                            mGroupListLv.setVisibility(View.VISIBLE);
                            rlEmpty.setVisibility(View.GONE);
                        }
                    } else {
                        mIMAdapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                super.onResponseError(request, data);
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                super.onError(request, error);
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });


    }

    public void showHeadView(ImageViewWithWing view, User mUser) {
        view.init(mUser);
    }


    class IMMsgAsyncTask extends AsyncTask<Void, Void, ArrayList<IMConversation>> {

        @Override
        protected ArrayList<IMConversation> doInBackground(Void... params) {
            Log4Util.d("IMMsgAsyncTask", "doInBackground. params = " + params);
            ArrayList<IMConversation> sessions = null;
            try {
                sessions = CCPSqliteManager.getInstance().queryIMConversation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sessions;
        }

        @Override
        protected void onPostExecute(ArrayList<IMConversation> result) {
            // sendApi runs before the adapter is created below, so on a fast response mIMAdapter
            // may still be null and a second adapter is built there; the adapter assigned here
            // then replaces it using the same list, whose mUser fields the response filled in.
            sendApi(result);

            super.onPostExecute(result);
            Log4Util.d("IMMsgAsyncTask", "onPostExecute. result = " + result);
            if (result != null && !result.isEmpty()) {
                mIMAdapter = new IMConvAdapter(getApplicationContext(), result);
                mGroupListLv.setAdapter(mIMAdapter);
                mGroupListLv.setVisibility(View.VISIBLE);
                rlEmpty.setVisibility(View.GONE);
            } else {
                showEmptyData();
            }

        }

    }

    @Override
    public void startFragment(Class clzz, Bundle bundle) {
        // Fragments open inside a reusing host activity with a slide-left transition.
        super.startActivity(ReusingActivityHelper.builder(MessageActivity.this).setFragment(clzz, bundle).build());
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void showEmptyData() {
        // The adapter is cleared, but mIMAdapter keeps its old value.
        mGroupListLv.setAdapter(null);
        mGroupListLv.setVisibility(View.GONE);
        rlEmpty.setVisibility(View.VISIBLE);

        ImageView ivImg = (ImageView) rlEmpty.findViewById(R.id.iv_img);
        TextView tvInfoOne = (TextView) rlEmpty.findViewById(R.id.tv_info_one);
        TextView tvInfoTwo = (TextView) rlEmpty.findViewById(R.id.tv_info_two);
        TextView tvFindFriend = (TextView) rlEmpty.findViewById(R.id.tv_bt);
        View llButton2 = rlEmpty.findViewById(R.id.ll_empty_bt2);
        llButton2.setVisibility(View.GONE);
        ivImg.setImageResource(R.drawable.empty_my_letter);
        tvInfoOne.setText("你还没有和人聊过天哦");
        tvInfoTwo.setText("太低调啦,去找闺蜜里看看,\n有很多想聊天的小伙伴哦!");
        tvFindFriend.setText("找闺蜜");
        UIUtil.setTextViewDrawable(tvFindFriend, R.drawable.empty_my_friend_icon, 0, 0, 0);
        tvFindFriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity instance rather than stacking a
                // new one; tab 3 is selected through the bundle.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putInt("TAB_TYPE", 3);
                mainActivityIntent.putExtras(bundle);
                startActivity(mainActivityIntent);
            }
        });
    }

}
