/*
 * Runs a chat screen with one partner user over the CCP instant-messaging SDK. It takes the
 * partner from saved state or the launching intent, loads stored rows from CCPSqliteManager into
 * IMGroupChatItemAdapter, and sends text, image, emoji, recorded voice and game messages through
 * the device helper, writing each sent message to the database and appending it to the list. SDK
 * callbacks arrive on mIMChatHandler, which onCreate hands to CCPHelper and onDestroy detaches;
 * broadcasts about received or deleted messages start IMListyncTask reloads. A title menu sends
 * blacklist, clear-history and report requests to the backend. Game progress is kept in
 * PreferenceManager keys suffixed with the partner's VoIP account, read and written by the send
 * path, handleBet and handleBetResult.
 */
package com.cyvitro.girlsecret.ccp.group;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;
import com.hisun.phone.core.voice.util.VoiceUtil;
import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.CCPHelper;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.cyvitro.girlsecret.ccp.group.baseui.CCPChatFooter;
import com.cyvitro.girlsecret.ccp.group.baseui.CCPChatFooter.OnChattingLinstener;
import com.cyvitro.girlsecret.ccp.group.baseui.CCPChatFooter.onActivityActionListener;
import com.cyvitro.girlsecret.ccp.group.baseui.CCPTextView;
import com.cyvitro.girlsecret.ccp.group.baseui.CustomGifView;
import com.cyvitro.girlsecret.ccp.group.model.CCPUserData;
import com.cyvitro.girlsecret.ccp.group.model.IMChatMessageDetail;
import com.cyvitro.girlsecret.ccp.group.utils.EmotionUtil;
import com.cyvitro.girlsecret.ccp.group.utils.FileUtils;
import com.cyvitro.girlsecret.ccp.group.utils.MimeTypesTools;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.ccp.tools.CCPAudioManager;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.ccp.tools.CcpChatController;
import com.cyvitro.girlsecret.ccp.tools.net.ITask;
import com.cyvitro.girlsecret.ccp.tools.preference.CCPPreferenceSettings;
import com.cyvitro.girlsecret.ccp.tools.preference.CcpPreferences;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.ChatMenuDialog;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.page.FlowerFaeryTitle;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivityHelper;
import com.cyvitro.girlsecret.ui.widget.ImageViewWithWing;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.Base64Utils;
import com.cyvitro.girlsecret.utils.DateUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.EncodeUtil;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.ImageUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PreferenceManager;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint({"ClickableViewAccessibility", "InflateParams", "HandlerLeak", "RtlHardcoded"})
public class GroupChatActivity extends GroupBaseActivity implements
        OnClickListener, OnChattingLinstener, onActivityActionListener,
        OnItemLongClickListener {
    // Key under which onDestroy stores the current punishment text, without a partner suffix.
    private static final String KEY_BET_PUNISH = "key_bet_punish";
    // Per-partner flag, used as KEY_START_BET + mVoipId; true only on the device whose startBet
    // ran, so only that side computes and sends the result.
    private static final String KEY_START_BET = "key_start_bet";
    // Per-partner timestamp of the last game start, used as KEY_LAST_BET_TIME + mVoipId; it is
    // cleared when a round finishes and checked against BET_LIMIT_TIME.
    private static final String KEY_LAST_BET_TIME = "key_last_bet_time";
    // 60 * 10 * 1000 = 600000 ms, ten minutes; a new "start" request within this time of the
    // stored start timestamp is refused with a game-running toast.
    private static final long BET_LIMIT_TIME = 60 * 10 * 1000;
    // Request code given to showAlertTipsDialog for the resend prompt and matched again in
    // handleDialogOkEvent and handleDialogCancelEvent.
    private static final int REQUEST_KEY_RESEND_IMMESSAGE = 1;
    // Request code for the picture chooser opened in onSelectPhoto; onActivityResult only handles
    // this code.
    private static final int REQUEST_CODE_SELECT_PICTURE = 10;
    // Handler what for loading an older page; the scroll listener posts it when the list comes to
    // rest at its top row.
    private static final int MESSAGE_PREVIOUS_PAGE = 65535;
    /**
     * 录音的状态
     */
    private static final int RECORD_NO = 0;
    // While mRecordState equals this value, onRecordInit ignores repeated calls and
    // handleMotionEventActionUp and doProcesOperationRecordOver do their work;
    // doProcesOperationRecordOver resets it to RECORD_NO.
    private static final int RECORD_ING = 1;
    // Tick of the recording timer; the handler re-posts it every MIX_TIME / 5 = 200 ms while
    // promptRecordTime returns true and recording is still active.
    private static final int WHAT_ON_COMPUTATION_TIME = 10000;
    // Shortest accepted recording in ms; a file shorter than 1000 ms is treated as too short
    // unless isRecordAndSend is set. The timer tick period is also derived from it.
    private static final int MIX_TIME = 1000;
    private int mRecordState = RECORD_NO;
    private Toast mRecordTipsToast;
    private ListView mIMGroupListView;
    private IMGroupChatItemAdapter mIMGroupApapter;
    private CCPChatFooter mChatFooter = null;
    // Passed to startVoiceRecording; when true, doProcesOperationRecordOver does not send the file
    // itself and uses the id returned when recording began.
    private boolean isRecordAndSend = false;
    private long recodeTime = 0L;
    // Static, so shared by every instance; holds the ids returned by startVoiceRecording so that a
    // failed-send report for one of them is dropped in the 8330 case instead of marking a row
    // failed.
    private static HashMap<String, Boolean> voiceMessage = new HashMap<String, Boolean>();
    // The partner's VoIP account; serves as the session id for every database query, the target of
    // every SDK send and the suffix of the game preference keys. It stays null when initialize
    // finishes the activity.
    private String mVoipId;
    // Set on the recording worker thread in onRecordInit as the current time in milliseconds plus
    // ".amr"; getCurrentVoicePath joins it to the voice store directory.
    private String currentRecName;
    private String mNickName;
    private User mTargetUser;
    private FlowerFaeryTitle mTilte;
    private GroupChatActivity currentActivity;
    private UserInfo currentUserInfo;
    private Dialog mLoadingDialog;
    // Before the chooser opens it holds the camera output file; onActivityResult replaces it with
    // the gallery file path or with the compressed copy before sending.
    private String mPhotoPath;
    // Set by onItemLongClick and read later by the copy action and by background task 65, so it
    // must still refer to the pressed row when that task runs.
    private IMChatMessageDetail mLongClickMsg;
    // Punishment text fetched with Letter.getPunish type "4"; startBet refuses to run while it is
    // empty, and handleBetResult sends it as the content of the result message.
    private String mBetPunish;
    private View mTitleMenuLayout;
    private TextView tvblackList;
    // Adapter position awaiting the resend confirmation; -1 means none, and the cancel handler
    // restores -1.
    private int mPosition = -1;
    /**
     * 用时间戳记录和上报聊天时长
     */
    private long mChatTime = 0;
    // Id of the voice message in flight: returned by startVoiceRecording, or by sendCcpMessage
    // when the finished file is sent afterwards.
    private String uniqueId = null;
    // elapsedRealtime of the first timer tick of the current recording; readyOperation resets it
    // to -1 so promptRecordTime starts counting anew.
    private long computationTime = -1;
    // Loaded in onResume from the handset setting; picks the audio stream for the volume keys and
    // routes voice playback to earpiece or speaker.
    private boolean isEarpiece = true;
    // Created during field initialization on the main thread, so every case below runs on the UI
    // thread. It receives SDK callbacks once CCPHelper holds it, plus the timer and paging
    // messages posted by this class.
    private Handler mIMChatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object objBundle = null;
            // Only a Bundle payload is kept, so objBundle stays null for any other obj type.
            if (msg.obj instanceof Bundle) {
                objBundle = (Bundle) msg.obj;
            }

            switch (msg.what) {
                case 8221:
                    // 录音音量
                    double level = ((Bundle) objBundle).getDouble("com.ccp.phone.amplitude");
                    if (mChatFooter != null) {
                        mChatFooter.displayAmplitude(level);
                    }
                    break;
                case 8234:
                    // 录音结束
                    doProcesOperationRecordOver(false);
                    break;
                case 8236:
                    // 语音播放结束
                    mVoicePlayState = TYPE_VOICE_STOP;
                    releaseVoiceAnim(-1);
                    CCPAudioManager.getInstance().resetSpeakerState(GroupChatActivity.this);
                    break;
                case 8330:
                    // 消息发送结果
                    Bundle bd = (Bundle) objBundle;
                    if (bd != null) {
                        try {
                            int reason = bd.getInt("com.ccp.phone.reason");
                            InstanceMsg mediaInfo = (InstanceMsg) bd
                                    .getSerializable("com.ccp.phone.mediamsg");
                            if (mediaInfo == null) {
                                return;
                            }
                            // Status written back defaults to 2 and becomes 1 only when reason is
                            // 0; for a text message any nonzero reason leaves it at 2.
                            String dateCrated = null;
                            int status = 2;
                            String messageId = null;
                            if (mediaInfo instanceof IMAttachedMsg) {
                                IMAttachedMsg rMediaInfo = (IMAttachedMsg) mediaInfo;
                                dateCrated = rMediaInfo.getDateCreated();
                                messageId = rMediaInfo.getMsgId();
                                if (reason == 0) {
                                    status = 1;
                                } else {
                                    // A failure with reason 230007 while the footer reports a
                                    // cancelled recording only clears the cancel flag; the row and
                                    // the list are left untouched.
                                    if (reason == 230007 && mChatFooter != null && mChatFooter.isVoiceRecordCancle()) {
                                        mChatFooter.setCancle(false);
                                        return;
                                    }
                                    // Failures for ids recorded at recording start are dropped:
                                    // isRecordAndSend is cleared and no status is written.
                                    if (voiceMessage.containsKey(rMediaInfo.getMsgId())) {
                                        Log4Util.e(TAG, "isRecordAndSend");
                                        isRecordAndSend = false;
                                        return;
                                    }
                                    status = 2;
                                }
                            } else if (mediaInfo instanceof IMTextMsg) {
                                IMTextMsg rTextMessage = (IMTextMsg) mediaInfo;
                                dateCrated = rTextMessage.getDateCreated();
                                messageId = rTextMessage.getMsgId();
                                if (reason == 0) {
                                    status = 1;
                                }
                            }
                            // Stores the final status and server creation date. The broadcast that
                            // follows sits outside the try block, so it is sent even if the update
                            // throws, and onReceiveBroadcast then reloads the whole page.
                            CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(
                                    messageId, status, dateCrated);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        sendbroadcast();
                    }
                    break;
                case 8332:
                    // Runs this activity's pause handling (stop recording and playback, clear the
                    // foreground flags) without a real lifecycle change.
                    onPause();
                    break;
                case WHAT_ON_COMPUTATION_TIME:
                    // The loop continues while promptRecordTime reports time left and recording is
                    // active; after 60 s or once recording ends, no new tick is posted.
                    if (promptRecordTime()
                            && getRecordState() == RECORD_ING) {
                        sendEmptyMessageDelayed(WHAT_ON_COMPUTATION_TIME,
                                MIX_TIME / 5);
                    }
                    break;
                case MESSAGE_PREVIOUS_PAGE:
                    if (mIMGroupApapter != null) {
                        // Older rows are loaded only while the adapter holds fewer rows than the
                        // session has in the database; the page is queried by the row id of the
                        // current first item.
                        int messageCount = CCPSqliteManager.getInstance()
                                .queryMessageCountBySessionId(mVoipId);
                        if (mIMGroupApapter.getCount() < messageCount) {
                            // The first visible index moves by the number of rows prepended so the
                            // same message stays on screen; e.g. index 0 with 20 rows loaded
                            // becomes index 20.
                            int position = mIMGroupListView.getFirstVisiblePosition();
                            IMChatMessageDetail imd = mIMGroupApapter.getItem(0);
                            List<IMChatMessageDetail> model = CCPSqliteManager.getInstance()
                                    .queryPageMessages(mVoipId, imd.mRowId);
                            if (model != null)
                                position += model.size();
                            mIMGroupApapter.insert(model);
                            // If the old top row shows a time header, it is placed 25 dp below the
                            // top so the header stays visible.
                            if (imd.isTimeVisible) {
                                mIMGroupListView.setSelectionFromTop(position,
                                        CCPUtil.dip2px(GroupChatActivity.this, 25));
                            } else {
                                mIMGroupListView.setSelection(position);
                            }
                        }
                    } else {
                        // Without an adapter there is nothing to prepend to, so the first page is
                        // loaded instead.
                        new IMListyncTask().execute(mVoipId);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // Voice playback state; viewPlayAnim starts playback only from TYPE_VOICE_STOP and
    // releaseVoiceAnim stops the SDK only from TYPE_VOICE_PLAYING.
    private static final int TYPE_VOICE_PLAYING = 3; // 正在播放
    private static final int TYPE_VOICE_STOP = 4; // 停止

    private AnimationDrawable mVoiceAnimation = null;
    private ImageView mVoiceAnimImage;
    private int mVoicePlayState = TYPE_VOICE_STOP;
    // Adapter position of the row being played; releaseVoiceAnim returns it so a second tap on the
    // same row only stops playback.
    private int mPlayPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        currentUserInfo = UserManager.getUserInfo();
        // Emoji data is built on a worker thread while the layout is inflated on the main thread.
        new Thread() {
            public void run() {
                super.run();
                EmotionUtil.initEmoji();
            }
        }.start();

        setContentView(R.layout.ccp_layout_group_chat_activity);
        // setSetting only installs listeners that use mTitleMenuLayout; the field is assigned by
        // initResourceRefs before any click can arrive.
        setSetting();
        this.initResourceRefs();
        // The three actions are handled in onReceiveBroadcast: reload or bet handling for the
        // received and deleted actions, finish for the removal action.
        this.registerReceiver(new String[]{"com.voice.demo.INTENT_IM_RECIVE",
                "com.voice.demo.INTENT_REMOVE_FROM_GROUP",
                "com.voice.demo.INTENT_DELETE_GROUP_MESSAGE"});
        // 设置当前handler 到 SDK 引用以便接收回调数据
        CCPHelper.getInstance().setHandler(mIMChatHandler);

        // When the device helper is not ready, the reconnect service is started; sends attempted
        // before it is ready go through registerCcp instead.
        if (!checkeDeviceHelper()) {
            // 启动重连服务
            CcpDaemonService.launch(this);
        }

        // Must come before setTitle because the title text uses mNickName; when no partner can be
        // resolved it calls finish, but onCreate still runs to the end.
        initialize(savedInstanceState);
        setTitle();

        CcpChatController.initBlackStatus();
    }

    private void setTitle() {
        mTilte = new FlowerFaeryTitle(this);

        LinearLayout llMainTitle = (LinearLayout) findViewById(R.id.otherhome_list_title);
        llMainTitle.removeAllViews();
        llMainTitle.addView(mTilte.view);
        mTilte.tvLeft.setBackgroundResource(R.drawable.back_white);
        mTilte.tvLeft.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        mTilte.tvMain.setTextColor(ResUtil.getColor(R.color.white));
        // The friend string is used only when mNickName is empty, which after initialize happens
        // only when no partner was resolved.
        mTilte.tvMain.setText(getString(R.string.chat_title, !TextUtils.isEmpty(mNickName) ? mNickName : getString(R.string.friend)));
        mTilte.getRightText().setVisibility(View.VISIBLE);
        // The right title text toggles the hidden settings menu through handleTitleAction.
        mTilte.getRightText().setText("编辑");
        mTilte.getRightText().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTitleAction();
            }
        });
    }

    private void setSetting() {
        View mblackList = findViewById(R.id.ccp_ll_sixin_popupw_blacklist);
        View mHistory = findViewById(R.id.ccp_ll_sixin_popupw_clear_history);
        View mReport = findViewById(R.id.ccp_ll_sixin_popupw_report);
        tvblackList = (TextView) findViewById(R.id.ccp_addto_black_list);
        // The label reflects the blacklist state held by CcpChatController; each success branch
        // below refreshes it after changing that state.
        tvblackList.setText(CcpChatController.isInBlack() ? R.string.ccp_remove_black : R.string.ccp_addto_black_list);
        mblackList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu is hidden first; creating and showing the loading dialog is wrapped in
                // try so a failure there does not stop the request.
                mTitleMenuLayout.setVisibility(View.GONE);
                try {
                    mLoadingDialog = DialogUtils.getLoadingDialog(currentActivity, false,
                            false);
                    mLoadingDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The current blacklist state selects the request: Secret.clearBlack when the
                // partner is listed, Secret.addBlack otherwise, both with the same parameters.
                if (CcpChatController.isInBlack()) {
                    //黑名单取消
                    ParamBuild param = ParamBuild.create();
                    param.add("cmd", "Secret.clearBlack")
                            .add("type", "all")
                            .add("otherUserId", mTargetUser.userId)
                            .add("ownerUserId", UserManager.getUserId());
                    BaseApi.requestApi(param, new BaseGirlListener() {
                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException e) {
                            super.onError(request, e);
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                        }

                        @Override
                        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                            super.onResponseError(request, data);
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                        }

                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            // Sends a type 7 notice; realSendTextMsg marks type 7 as hidden, sends
                            // it even when a chat status block is set, and does not store or show
                            // it.
                            realSendTextMsg("msg_notice_remove_black",
                                    7, null);
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                            // Local state is changed only after the server confirms; error
                            // callbacks only dismiss the dialog.
                            CcpChatController.removeBlack(true);
                            tvblackList.setText(CcpChatController.isInBlack() ? R.string.ccp_remove_black : R.string.ccp_addto_black_list);
                            ToastUtil.shortToast(GroupChatActivity.this, R.string.remove_blacklist_success);
                        }
                    });
                    StatisticsUtil.onEvent(GroupChatActivity.this, "chat_addto_black_click", "remove");
                } else {
                    //加入黑名单
                    ParamBuild param = ParamBuild.create();
                    param.add("cmd", "Secret.addBlack")
                            .add("type", "all")
                            .add("otherUserId", mTargetUser.userId)
                            .add("ownerUserId", UserManager.getUserId());
                    BaseApi.requestApi(param, new BaseGirlListener() {
                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException e) {
                            super.onError(request, e);
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                        }

                        @Override
                        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                            super.onResponseError(request, data);
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                        }

                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            realSendTextMsg("msg_notice_add_black",
                                    7, null);
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                            // Marks the partner as blacklisted locally, then sends a local
                            // broadcast with extra_data "black_to" so that screens listening for
                            // the relation-change action can refresh.
                            CcpChatController.setInBlack(true);
                            tvblackList.setText(CcpChatController.isInBlack() ? R.string.ccp_remove_black : R.string.ccp_addto_black_list);
                            ToastUtil.shortToast(GroupChatActivity.this, R.string.addto_blacklist_success);
                            //发送通知给黑名单界面
                            Intent intent = new Intent("cxwx.action.USER_RELATION_CHANGE");
                            intent.putExtra("extra_data", "black_to");
                            LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(intent);
                        }
                    });
                    StatisticsUtil.onEvent(GroupChatActivity.this, "chat_addto_black_click", "add");
                }
            }
        });
        mHistory.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mTitleMenuLayout.setVisibility(View.GONE);
                // Deletion starts only from the confirm button of the prompt; it queues task key
                // 64, which handleTaskBackGround runs.
                DialogUtils.showPromptDialog(currentActivity,
                        R.string.remind_ccp_clear_history,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ITask task = new ITask(64);
                                addTask(task);
                            }
                        });
                StatisticsUtil.onEvent(GroupChatActivity.this, "del_chat_history_click");
            }
        });
        mReport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mTitleMenuLayout.setVisibility(View.GONE);
                // Reports the conversation with target type "letter"; showDialog first fetches the
                // report categories.
                showDialog(view, "letter");
                StatisticsUtil.onEvent(GroupChatActivity.this, "chat_report_click");
            }
        });
    }

    private void initResourceRefs() {
        mIMGroupListView = (ListView) findViewById(R.id.im_chat_list);
        // Touching the list hides the keyboard and sets the footer to mode 1; returning false lets
        // the list still scroll and handle clicks.
        mIMGroupListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HideSoftKeyboard();
                if (mChatFooter != null)
                    mChatFooter.setMode(1, false);
                return false;
            }
        });
        mIMGroupListView.setOnItemLongClickListener(this);
        mChatFooter = (CCPChatFooter) findViewById(R.id.nav_footer);
        mChatFooter.setOnChattingLinstener(this);
        mChatFooter.setOnActionLinstener(this);
        mTitleMenuLayout = findViewById(R.id.ccp_title_menu);
        mIMGroupListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // True while the first visible row is index 0; it is set in onScroll and consumed when
            // scrolling stops.
            private boolean isNeedRefresh = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A scroll state of 0 is SCROLL_STATE_IDLE; one paging message is posted when
                // scrolling stops at the top, and hasMessages prevents a second one from queuing.
                if (scrollState == 0
                        && isNeedRefresh) {
                    if (!mIMChatHandler.hasMessages(MESSAGE_PREVIOUS_PAGE)) {
                        isNeedRefresh = false;
                        mIMChatHandler.sendEmptyMessage(MESSAGE_PREVIOUS_PAGE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                isNeedRefresh = firstVisibleItem < 1;
            }
        });
    }

    private void initialize(Bundle savedInstanceState) {
        // Saved state written by onSaveInstanceState wins over the "target_user" extra, so a
        // recreated activity keeps the same partner.
        if (savedInstanceState != null && savedInstanceState.containsKey("mTargetUser")) {
            mTargetUser = (User) savedInstanceState.getSerializable("mTargetUser");
        } else {
            Intent mIntent = getIntent();
            if (mIntent.hasExtra("target_user")) {
                mTargetUser = (User) mIntent.getSerializableExtra("target_user");
            }
        }

        // A usable partner needs a user, a ccpAccount and a nonempty voipAccount; otherwise a
        // failure toast is shown and the activity finishes.
        if (mTargetUser == null || mTargetUser.ccpAccount == null
                || TextUtils.isEmpty(mTargetUser.ccpAccount.voipAccount)) {
            ToastUtil.shortToast(getApplicationContext(),
                    R.string.start_chat_failed);
            finish();
        } else {
            LogCat.d("mTargetUser=" + mTargetUser.ccpAccount.voipAccount);
            mVoipId = mTargetUser.ccpAccount.voipAccount;
            mNickName = mTargetUser.nickName;
            // An empty nickname falls back to the VoIP account, so title and game texts always
            // have a name.
            if (TextUtils.isEmpty(mNickName)) {
                mNickName = mVoipId;
            }
        }
    }

    @Override
    @TargetApi(11)
    public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
        Log4Util.d("onItemLongClick. top = " + v.getTop() + ", padding = " + v.getPaddingTop() + ", v = " + v);
        // Only rows with a message id get the menu; the dialog is placed at the row's top and
        // height, and its third argument is true for state-3 rows, which getView draws on the
        // left.
        mLongClickMsg = (IMChatMessageDetail) parent.getAdapter().getItem(position);
        if (mLongClickMsg != null && !TextUtils.isEmpty(mLongClickMsg.getMessageId())) {
            final ChatMenuDialog dialog = new ChatMenuDialog(this);
            dialog.setCoordinate(v.getTop(), v.getHeight(), mLongClickMsg.getImState() == 3)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.chat_menu_delete) {
                                // Deletion is queued as task 65 and uses mLongClickMsg, which
                                // holds the pressed row.
                                ITask task = new ITask(65);
                                addTask(task);
                            } else if (view.getId() == R.id.chat_menu_copy) {
                                // API 11 and later use the content ClipboardManager, earlier
                                // versions the text one; both copy the message content and toast
                                // the outcome.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    android.content.ClipboardManager clip = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (clip != null) {
                                        clip.setText(mLongClickMsg.getMessageContent());
                                        ToastUtil.shortToast(GroupChatActivity.this, R.string.chat_copy_success);
                                    } else {
                                        ToastUtil.shortToast(GroupChatActivity.this, R.string.chat_copy_failed);
                                    }
                                } else {
                                    android.text.ClipboardManager clip = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (clip != null) {
                                        clip.setText(mLongClickMsg.getMessageContent());
                                        ToastUtil.shortToast(GroupChatActivity.this, R.string.chat_copy_success);
                                    } else {
                                        ToastUtil.shortToast(GroupChatActivity.this, R.string.chat_copy_failed);
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
        return false;  //不消耗长按事件，长按结束后会出发click事件
    }

    @Override
    protected void handleTaskBackGround(ITask task) {
        // Key 64 clears the whole session and key 65 removes mLongClickMsg; the adapter change for
        // 65 is posted through runOnUiThread because views may only be touched on the UI thread.
        super.handleTaskBackGround(task);
        int key = task.getKey();
        // The session rows are deleted first, then the files of file-type messages still listed in
        // the adapter; the broadcast then asks listeners to reload.
        if (key == 64) {
            try {
                CCPSqliteManager.getInstance().deleteIMMessageBySessionId(mVoipId);
                if (mIMGroupApapter != null) {
                    for (int i = 0; i < mIMGroupApapter.getCount(); i++) {
                        IMChatMessageDetail chat = mIMGroupApapter.getItem(i);
                        if (chat != null && IMChatMessageDetail.isFileMsg(chat.getMessageType())
                                && !TextUtils.isEmpty(chat.getFilePath())) {
                            CCPUtil.delFile(chat.getFilePath());
                        }
                    }
                }
                sendbroadcast();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (key == 65) {
            try {
                CCPSqliteManager.getInstance().deleteIMMessageByMessageId(mLongClickMsg.getMessageId());
                // Type 1 is plain text with no file; every other type also deletes its stored
                // file.
                if (mLongClickMsg.getMessageType() != 1) {
                    CCPUtil.delFile(mLongClickMsg.getFilePath());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIMGroupApapter.remove(mLongClickMsg);
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleTitleAction() {
        // View.GONE is 8 and View.VISIBLE is 0, so 8 minus the current value toggles between them:
        // GONE gives 0, VISIBLE gives 8.
        int visible = 8 - mTitleMenuLayout.getVisibility();
        mTitleMenuLayout.setVisibility(visible);
        StatisticsUtil.onEvent(this, "chat_menu_click", visible == View.VISIBLE ? "show" : "hide");
    }

    private void showDialog(final View v, final String targetType) {
        // Fetches the report categories as a JSON string array, shows them in a picker, and passes
        // the chosen index to prosecute.
        ParamBuild param = ParamBuild.create();
        param.add("cmd", "Secret.getProsecuteReportType");
        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            public void onError(Request<ApiResponse> request, DescribableException e) {
                super.onError(request, e);
            }

            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                final String[] selects = GsonUtil.fromJson(data.res, String[].class);
                DialogUtils.showSelectDialog(currentActivity, "举报类型", selects, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prosecute(v, targetType, selects, which);
                    }
                });
            }
        });

    }

    private void prosecute(View v, String targetType, String[] selects, int which) {
        // The chosen category string itself is sent as reportType; targetId and targetOwnerUserId
        // both carry the partner's user id.
        ParamBuild param = ParamBuild.create()
                .add("cmd", "Secret.prosecute")
                .add("ownerUserId", UserManager.getUserId())
                .add("targetId", mTargetUser.userId)
                .add("targetType", targetType)
                .add("reportType", selects[which])
                .add("targetOwnerUserId", mTargetUser.userId);
        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                ToastUtil.shortToast(currentActivity, R.string.prosecute_succeed);
            }

            @Override
            public void onError(Request<ApiResponse> request, DescribableException e) {
                super.onError(request, e);
                ToastUtil.shortToast(currentActivity, "举报失败，多谢亲");
            }
        });
    }

    @Override
    public void onHideTitleMenu() {
        // Footer action callback; it hides the title menu only when it is showing.
        if (mTitleMenuLayout.getVisibility() == View.VISIBLE) {
            mTitleMenuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRecordInit() {
        // Runs once per recording: sets the state, stops any playback, plays the cue, and sizes
        // the footer dialog to the root height minus the footer height before the worker thread
        // starts the SDK recording.
        if (getRecordState() != RECORD_ING) {
            setRecordState(RECORD_ING);
            releaseVoiceAnim(-1);
            readyOperation();
            mChatFooter.showVoiceDialog(findViewById(R.id.im_root).getHeight() - mChatFooter.getHeight());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 拼接当前录音文件名
                    currentRecName = new StringBuilder(String.valueOf(
                            System.currentTimeMillis())).append(".amr").toString();
                    File savePath = getCurrentVoicePath();
                    // The sender profile with type 4 is JSON-serialized and encoded by EncodeUtil
                    // as the message's user data.
                    if (checkeDeviceHelper()) {
                        CCPUserData userData = new CCPUserData();
                        Account account = Account.getInstance(GroupChatActivity.this);
                        userData.uid = account.getUid();
                        userData.head = account.getHeadImageResourceName();
                        userData.name = account.getNickName();
                        userData.type = 4;
                        userData.lever = account.getLever();
                        try {
                            uniqueId = getDeviceHelper().startVoiceRecording(mVoipId,
                                    savePath.getAbsolutePath(), isRecordAndSend,
                                    EncodeUtil.encode(GsonUtil.toJson(userData)));
                            // The returned id goes into voiceMessage so failure reports for it can
                            // be recognized in the 8330 case.
                            voiceMessage.put(uniqueId, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log4Util.d(TAG, "onSendTextMesage. 开始录音，未注册运通讯");
                        // registerCcp shows toasts and launches a service, so it is posted to the
                        // UI thread from this worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                registerCcp();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onRecordStart() {
        // Any pending tick is removed first so a restarted recording has one timer loop, with the
        // first tick after 200 ms.
        mIMChatHandler.removeMessages(WHAT_ON_COMPUTATION_TIME);
        mIMChatHandler.sendEmptyMessageDelayed(WHAT_ON_COMPUTATION_TIME, 200);
    }

    @Override
    public void onRecordCancle() {
        // Both callbacks go through handleMotionEventActionUp; true discards the recording, false
        // keeps it and sends it.
        handleMotionEventActionUp(true);
    }

    @Override
    public void onRecordOver() {
        handleMotionEventActionUp(false);
    }

    @Override
    public void onSendTextMesage(String content, int type) {
        // Every send needs a ready device helper; otherwise registration starts and the message is
        // dropped.
        if (!checkeDeviceHelper()) {
            Log4Util.d(TAG, "onSendTextMesage. 发消息，未注册运通讯");
            registerCcp();
        } else {
            // Types 5 and 6 need no chat status block and CcpGameHelper.canStartTruth for this
            // partner; the punishment type sent is type minus 3, so 5 asks for "2" and 6 for "3".
            if (type == 5 || type == 6) {
                if (!TextUtils.isEmpty(CcpChatController.mChatStatus)) {
                    ToastUtil.shortToast(SecretApplication.getInstance(), CcpChatController.mErrorTip);
                } else if (CcpGameHelper.canStartTruth(mVoipId)) {
                    //请求惩罚词
                    mLoadingDialog = DialogUtils.getLoadingDialog(this, false, false);
                    mLoadingDialog.show();
                    ParamBuild param = ParamBuild.create();
                    param.add("cmd", "Letter.getPunish")
                            .add("type", String.valueOf(type - 3))
                            .add("receiverId", mTargetUser.userId)
                            .add("ownerUserId", UserManager.getUserId());
                    BaseApi.requestApi(param, new BaseGirlListener() {
                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                            // When the own nickname is set, the name shown with the punishment is
                            // chosen at random between partner and self; otherwise the partner's
                            // name is used. formatTruthString renders it.
                            CCPUserData userData = new CCPUserData();
                            userData.first = Account.getInstance(currentActivity).getNickName();
                            if (!TextUtils.isEmpty(userData.first)) {
                                Random random = new Random();
                                userData.first = random.nextBoolean() ? mNickName : Account
                                        .getInstance(currentActivity).getNickName();
                            } else {
                                userData.first = mNickName;
                            }
                            realSendTextMsg(data.res.getAsString(), type, userData);
                        }

                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException e) {
                            super.onError(request, e);
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                        }

                        @Override
                        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                            super.onResponseError(request, data);
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                            }
                        }
                    });
                } else {
                    ToastUtil.shortToast(this, R.string.too_many_truth);
                }
            } else if (type == 1000 && "start".equals(content)) {
                //发起游戏
                if (!TextUtils.isEmpty(CcpChatController.mChatStatus)) {
                    ToastUtil.shortToast(SecretApplication.getInstance(), CcpChatController.mErrorTip);
                } else {
                    long lastTime = PreferenceManager.getInstance(this).getSharedLong(KEY_LAST_BET_TIME + mVoipId, 0L);
                    if (System.currentTimeMillis() - lastTime > BET_LIMIT_TIME) {
                        mLoadingDialog = DialogUtils.getLoadingDialog(this, false, false);
                        mLoadingDialog.show();
                        ParamBuild param = ParamBuild.create();
                        param.add("cmd", "Letter.getPunish").add("type", "4");
                        BaseApi.requestApi(param, new BaseGirlListener() {
                            @Override
                            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismiss();
                                }
                                mBetPunish = data.res.getAsString();
                                startBet();
                            }

                            @Override
                            public void onError(Request<ApiResponse> request, DescribableException e) {
                                super.onError(request, e);
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismiss();
                                }
                            }

                            @Override
                            protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                                super.onResponseError(request, data);
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.dismiss();
                                }
                            }
                        });
                        // When a previous start was recorded, the last bet in the database is
                        // disabled at once, without waiting for the punishment response.
                        if (lastTime > 0) {
                            CCPSqliteManager.getInstance().disableTheLastBet(mVoipId);
                        }
                    } else {
                        ToastUtil.shortToast(this, R.string.game_is_running);
                    }
                }
            } else {
                // Other types are sent with their content unchanged and no extra user data.
                realSendTextMsg(content, type, null);
            }
        }
    }

    private void registerCcp() {
        // The "is_kick_off" flag picks the toast text and is removed once shown; the handler is
        // then re-attached and the reconnect service launched.
        if (PreferenceManager.getInstance(this).getSharedBoolean("is_kick_off", false)) {
            ToastUtil.longToast(SecretApplication.getInstance(), R.string.registering_ccp_service);
            PreferenceManager.getInstance(this).removeShare("is_kick_off");
        } else {
            ToastUtil.longToast(SecretApplication.getInstance(), R.string.registering_ccp_service2);
        }
        // 设置当前handler 到 SDK 引用以便接收回调数据
        CCPHelper.getInstance().setHandler(mIMChatHandler);
        // 启动重连服务
        CcpDaemonService.launch(this);
    }

    // Returns true after a successful send; the sender fields uid, head, name, type and lever are
    // always overwritten from Account, while fields set by the caller such as bet, first, loser or
    // select are kept.
    private boolean realSendTextMsg(String msgStr, int type, CCPUserData data) {
        boolean isNotice = false;
        try {
            if (type == 7) {
                isNotice = true;
            }
            IMChatMessageDetail imd = IMChatMessageDetail.getGroupItemMessage(type, 0, mVoipId);
            imd.setMessageContent(msgStr);
            imd.setMessageType(type);
            if (data == null) {
                data = new CCPUserData();
            }
            final Account account = Account.getInstance(this);
            data.uid = account.getUid();
            data.head = account.getHeadImageResourceName();
            data.name = account.getNickName();
            data.type = type;
            data.lever = account.getLever();
            // hide is ORed with the notice flag, so a caller's hide stays set and every type 7
            // message is hidden.
            data.hide = data.hide || isNotice;
            // The SDK returns the new message id. An empty id means failure: state 2 is set on the
            // unsaved detail and false returned. Notices return right after a successful send,
            // unsaved.
            String userData = sendCcpMessage(msgStr, null, EncodeUtil.encode(GsonUtil.toJson(data)), isNotice);
            if (TextUtils.isEmpty(userData)) {
                ToastUtil.shortToast(this, R.string.toast_send_group_message_failed);
                imd.setImState(2);
                return false;
            } else if (isNotice) {
                return true;
            }
            imd.setMessageId(userData);
            imd.mUserData = data;
            // The partner's data is added after encoding, so the stored JSON includes it while the
            // sent payload does not.
            data.setUserData(mTargetUser);
            imd.setUserData(GsonUtil.toJson(data));
            // System types are stored with sender "system" and state 3, so getView draws them on
            // the left side.
            if (IMChatMessageDetail.isSystemMsg(type)) {
                imd.setGroupSender("system");
                imd.setImState(3);
            }
            // A type 1002 that carries a real pick (bet is not 3) is not inserted: it updates this
            // side's bet row. Only a pick of 3 or any other type reaches the plain insert.
            if (type == 1002 && data.bet != 3) {
                CCPSqliteManager.getInstance().updateMyselfBetContent(mVoipId, imd);
                // When the partner's pick is already in, the side that started computes the
                // result, the game keys are removed and the session's can-read status is set to 1;
                // otherwise the partner's latest row is updated for the selecting display.
                if (CcpGameHelper.haveReceivedBetContent(mVoipId)) {
                    if (PreferenceManager.getInstance(this).getSharedBoolean(KEY_START_BET + mVoipId, false)) {
                        handleBetResult(account);
                    }
                    PreferenceManager.getInstance(this).removeShare(KEY_LAST_BET_TIME + mVoipId);
                    PreferenceManager.getInstance(this).removeShare(KEY_START_BET + mVoipId);
                    try {
                        CCPSqliteManager.getInstance().updateIMMessageCannotReadStatusBySessionId(mVoipId, 1);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    CCPSqliteManager.getInstance().updateLastedOthersSelecting(mVoipId);
                }
            } else {
                CCPSqliteManager.getInstance().insertIMMessage(imd, true);
            }
            // Hidden messages are stored but not appended to the list, so they appear only if a
            // later load shows them.
            if (!imd.mUserData.hide) {
                notifyGroupDateChange(imd);
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void handleBetResult(final Account account) {
        // One second later the bets are compared: 1 makes the user the winner and the partner the
        // loser, -1 the reverse. Any other value leaves both names empty, which renders as a draw,
        // and a new round starts one second after that.
        mIMChatHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int result = CcpGameHelper.compareBet();
                CCPUserData data = new CCPUserData();
                data.type = 10000;
                if (result == 1) {
                    data.first = account.getNickName();
                    data.loser = mNickName;
                } else if (result == -1) {
                    data.first = mNickName;
                    data.loser = account.getNickName();
                }
                realSendTextMsg(mBetPunish, 10000, data);
                if (result != 1 && result != -1) {
                    mIMChatHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startBet();
                        }
                    }, 1000L);
                }
            }
        }, 1000L);
    }

    @Override
    public void onSendImageMessage(String imageName, String imagePath) {
        // Starts as type 2 and becomes type 4 when the extension is "amr"; only the file path is
        // sent, with no text.
        IMChatMessageDetail imd = IMChatMessageDetail.getGroupItemMessage(2, 0, mVoipId);
        imd.setMessageContent(imageName);
        imd.setFilePath(imagePath);
        String fileExt = VoiceUtil.getExtensionName(imageName);
        if ("amr".equals(fileExt)) {
            imd.setMessageType(4);
        }
        imd.setFileExt(fileExt);
        // The detail is built before the registration check, but it is used only once the helper
        // is ready.
        if (!checkeDeviceHelper()) {
            Log4Util.d(TAG, "onSendImageMessage. 发图片，未注册运通讯");
            registerCcp();
        } else {
            CCPUserData data = new CCPUserData();
            Account account = Account.getInstance(this);
            data.head = account.getHeadImageResourceName();
            data.name = account.getNickName();
            data.uid = account.getUid();
            data.lever = account.getLever();
            data.type = 2;
            try {
                String userData = sendCcpMessage(null, imagePath, EncodeUtil.encode(GsonUtil.toJson(data)));
                if (TextUtils.isEmpty(userData)) {
                    ToastUtil.shortToast(this, R.string.toast_send_group_message_failed);
                    return;
                }
                imd.setMessageId(userData);
                data.setUserData(mTargetUser);
                imd.setUserData(GsonUtil.toJson(data));
                CCPSqliteManager.getInstance().insertIMMessage(imd, true);
                notifyGroupDateChange(imd);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Sends as a normal message, so a chat status block applies.
    private String sendCcpMessage(String txt, String filePath, String userData) throws Exception {
        return sendCcpMessage(txt, filePath, userData, false);
    }

    private String sendCcpMessage(String txt, String filePath, String userData, boolean isNotice) throws Exception {
        // Notices skip the chat status check; text is Base64-encoded from its bytes in the
        // platform default charset. When blocked, the error tip is shown and a plain Exception is
        // thrown, which each caller catches.
        if (isNotice || TextUtils.isEmpty(CcpChatController.mChatStatus)) {
            if (!TextUtils.isEmpty(txt)) {
                txt = Base64Utils.encodeToString(txt.getBytes());
            }
            return getDeviceHelper().sendInstanceMessage(mVoipId, txt, filePath, userData);
        } else {
            ToastUtil.shortToast(SecretApplication.getInstance(), CcpChatController.mErrorTip);
            throw new Exception();
        }
    }

    @Override
    public void onSendEmoji(String emojName, String emojPath) {
        if (!checkeDeviceHelper()) {
            Log4Util.d(TAG, "onSendEmoji. 发表情，未注册运通讯");
            registerCcp();
        } else {
            // The emoji file must exist and be a regular file; otherwise a toast is shown and
            // nothing is sent.
            File emojiFile = new File(emojPath);
            if (emojiFile.exists() && emojiFile.isFile()) {
                IMChatMessageDetail imd = IMChatMessageDetail.getGroupItemMessage(3, 0, mVoipId);
                imd.setMessageContent(emojName);
                imd.setFilePath(emojPath);
                String fileExt = VoiceUtil.getExtensionName(emojName);
                imd.setFileExt(fileExt);
                CCPUserData data = new CCPUserData();
                Account account = Account.getInstance(this);
                data.head = account.getHeadImageResourceName();
                data.name = account.getNickName();
                data.uid = account.getUid();
                data.lever = account.getLever();
                data.type = 3;
                try {
                    String userData = sendCcpMessage(null, emojPath, EncodeUtil.encode(GsonUtil.toJson(data)));
                    if (TextUtils.isEmpty(userData)) {
                        ToastUtil.shortToast(this, R.string.toast_send_group_message_failed);
                        return;
                    }
                    imd.setMessageId(userData);
                    data.setUserData(mTargetUser);
                    imd.setUserData(GsonUtil.toJson(data));
                    CCPSqliteManager.getInstance().insertIMMessage(imd, true);
                    notifyGroupDateChange(imd);
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.shortToast(this, R.string.toast_file_exist);
            }
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onSelectPhoto() {
        // Picture sending needs the female right from UserManager; without it the apply dialog
        // opens.
        if (!UserManager.haveFemaleRight()) {
            DialogUtils.showApplyGirlRight(this);
            return;
        }
        // The chooser offers gallery pick first and camera capture as an extra intent that writes
        // to mPhotoPath; onActivityResult tells the two apart by whether the returned data string
        // contains that path.
        Intent takPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        File takepicfile = CCPUtil.TackPicFilePath();
        if (takepicfile != null) {
            mPhotoPath = takepicfile.getAbsolutePath();
            uri = Uri.fromFile(takepicfile);
            if (uri != null) {
                takPhotoIntent.putExtra(
                        android.provider.MediaStore.EXTRA_OUTPUT, uri);
            }
        }
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(pickIntent,
                getString(R.string.ccp_pciture));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Intent[]{takPhotoIntent});
        startActivityForResult(chooserIntent, REQUEST_CODE_SELECT_PICTURE);
    }

    private void startBet() {
        if (!TextUtils.isEmpty(mBetPunish)) {
            // First a hidden type 1002 row with bet 3 is stored, since realSendTextMsg inserts
            // pick 3.
            CCPUserData data = new CCPUserData();
            data.type = 1002;
            data.hide = true;
            data.bet = 3;
            realSendTextMsg("", 1002, data);
            data = new CCPUserData();
            // The type 1000 start message follows, shown to both sides.
            data.type = 1000;
            realSendTextMsg("", 1000, data);
            data = new CCPUserData();
            // One second later the type 1001 selection message with select true and bet 3 is sent;
            // getView shows it as three clickable choices.
            data.type = 1001;
            data.select = true;
            data.bet = 3;
            sendMessageDelay1s(1001, "", data);
            // The start time and started flag are written last; the flag lets only this side
            // compute the result later.
            PreferenceManager.getInstance(this).putSharedLong(KEY_LAST_BET_TIME + mVoipId, System.currentTimeMillis());
            PreferenceManager.getInstance(this).putSharedBoolean(KEY_START_BET + mVoipId, true);
        } else {
            ToastUtil.shortToast(this, R.string.ccp_chat_game_failed);
        }
    }

    private void sendMessageDelay1s(final int type, final String msg, final CCPUserData data) {
        // The send is posted one second later on the UI handler; after onDestroy the handler is
        // null and nothing is scheduled.
        if (mIMChatHandler != null) {
            mIMChatHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    realSendTextMsg(msg, type, data);
                }
            }, 1000L);
        }
    }

    /**
     * 点击录音结束的相关处理
     */
    private void handleMotionEventActionUp(boolean isCanle) {
        // Only an active recording is ended: the SDK recording is cancelled or stopped, then
        // doProcesOperationRecordOver stores or discards it. Without a ready helper, registration
        // starts and local processing still runs.
        if (getRecordState() == RECORD_ING) {
            if (checkeDeviceHelper()) {
                if (isCanle) {
                    getDeviceHelper().cancelVoiceRecording();
                } else {
                    getDeviceHelper().stopVoiceRecording();
                }
            } else {
                Log4Util.d(TAG, "handleMotionEventActionUp. 录音结束，未注册运通讯");
                registerCcp();
            }
            doProcesOperationRecordOver(isCanle);

            Log4Util.d(TAG, "handleMotionEventActionUp");
        }
    }

    /**
     * 开始录音之前的一些动作:(播放音调提示、震动)
     */
    private void readyOperation() {
        // Resetting the timer base and the toast lets the 50-second warning run again; the beep
        // lasts 200 ms, stopped by a delayed runnable, and a 50 ms vibration follows.
        computationTime = -1;
        mRecordTipsToast = null;
        playTone(ToneGenerator.TONE_PROP_BEEP, 200);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTone();
            }
        }, 200L);
        vibrate(50);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.error_Icon:
                try {
                    // The error icon's tag is the row position set in getView for failed rows; a
                    // valid position is kept in mPosition and the resend dialog is shown.
                    Integer pos = (Integer) view.getTag();
                    if (mIMGroupApapter != null && mIMGroupApapter.getItem(pos) != null) {
                        mPosition = pos;
                        showAlertTipsDialog(
                                REQUEST_KEY_RESEND_IMMESSAGE,
                                getString(R.string.str_chatting_resend_title),
                                getString(R.string.str_chatting_resend_content),
                                getString(R.string.dialog_btn),
                                getString(R.string.dialog_cancle_btn));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void handleDialogOkEvent(int mRequestCode) {
        // OK resends the remembered position; cancel sets it back to -1; other request codes go to
        // the base class.
        if (REQUEST_KEY_RESEND_IMMESSAGE == mRequestCode) {
            if (mPosition != -1) {
                reSendImMessage(mPosition);
            }
        } else {
            super.handleDialogOkEvent(mRequestCode);
        }
    }

    @Override
    protected void handleDialogCancelEvent(int mRequestCode) {
        if (REQUEST_KEY_RESEND_IMMESSAGE == mRequestCode) {
            mPosition = -1;
        } else {
            super.handleDialogCancelEvent(mRequestCode);
        }
    }

    /**
     * 重新发送即时消息
     */
    private void reSendImMessage(int pos) {
        // Rebuilds the sender data from the stored JSON, or from scratch with the row's type, and
        // puts the own user in it. Type 1 resends as text, as a notice when its data type is 7;
        // other types resend content plus file.
        if (mIMGroupApapter != null && mIMGroupApapter.getItem(pos) != null) {
            IMChatMessageDetail imd = mIMGroupApapter.getItem(pos);
            try {
                String userData = null;
                if (checkeDeviceHelper()) {
                    CCPUserData data = null;
                    if (!TextUtils.isEmpty(imd.getUserData())) {
                        data = GsonUtil.fromJson(imd.getUserData(), CCPUserData.class);
                    }
                    if (data == null) {
                        data = new CCPUserData();
                        data.type = imd.getMessageType();
                    }
                    data.setUserData(Account.getInstance(this).getUser());
                    if (imd.getMessageType() == 1) {
                        userData = sendCcpMessage(imd.getMessageContent(), null, EncodeUtil.encode(GsonUtil.toJson(data)), data.type == 7);
                    } else {
                        userData = sendCcpMessage(imd.getMessageContent(), imd.getFilePath(), EncodeUtil.encode(GsonUtil.toJson(data)));
                    }
                } else {
                    Log4Util.d(TAG, "reSendImMessage. 重新发消息，未注册运通讯");
                    registerCcp();
                }
                // userData is still null when the helper was not ready, so that case also ends
                // with the failure toast and in-memory state 2.
                if (TextUtils.isEmpty(userData)) {
                    ToastUtil.shortToast(this, R.string.toast_send_group_message_failed);
                    imd.setImState(2);
                } else {
                    // After a successful resend the old row is deleted and the detail reinserted
                    // under the new id with state 0, so the 8330 callback can find it by that id.
                    CCPSqliteManager.getInstance().deleteIMMessageByMessageId(imd.getMessageId());
                    imd.setMessageId(userData);
                    imd.setImState(0);
                    CCPSqliteManager.getInstance().insertIMMessage(imd, true);
                    mIMGroupApapter.notifyDataSetChanged();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The foreground flag and current partner id are saved for readers outside this class;
        // onPause clears both.
        PreferenceManager.getInstance(this).putSharedBoolean("key_chat_activity_foreground", true);
        PreferenceManager.getInstance(this).putSharedString("key_chat_current_voipid", mVoipId);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 1 and marks the session's unread rows read.
        manager.cancel(1);
        updateReadStatus();
        isEarpiece = CcpPreferences.getSharedPreferences().getBoolean(CCPPreferenceSettings.SETTING_HANDSET.getId(), (Boolean) CCPPreferenceSettings.SETTING_HANDSET.getDefaultValue());
        // Game state for this partner is refreshed on every resume.
        CcpGameHelper.initStatus(mVoipId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The start time for the chat duration metric is taken here; onStart also reloads the
        // first page each time the screen becomes visible.
        mChatTime = System.currentTimeMillis();
        new IMListyncTask().execute(mVoipId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Elapsed milliseconds since onStart are cast to int for the duration event.
        StatisticsUtil.onEventDuration(this, "chat_time", null, (int) (System.currentTimeMillis() - mChatTime));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Volume keys adjust the stream used for playback: voice-call when on earpiece, music
        // otherwise. The step is one seventh of the maximum, at least 1: max 15 gives 2, max 5
        // gives 0 and so 1.
        int stream = isEarpiece ? AudioManager.STREAM_VOICE_CALL
                : AudioManager.STREAM_MUSIC;
        int maxVolume = mAudioManager.getStreamMaxVolume(stream);
        int adjustVolume = maxVolume / 7;
        if (adjustVolume == 0)
            adjustVolume = 1;
        int volume = mAudioManager.getStreamVolume(stream);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mAudioManager.setStreamVolume(stream,
                    volume - adjustVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            // Returning true keeps the system from applying its own volume change as well.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mAudioManager.setStreamVolume(stream,
                    volume + adjustVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes the title menu; otherwise the activity closes when the footer is in
        // mode 1 or does not consume the key.
        if (mTitleMenuLayout.getVisibility() == View.VISIBLE) {
            mTitleMenuLayout.setVisibility(View.GONE);
        } else if (mChatFooter.getMode() == 1 || !mChatFooter.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void updateReadStatus() {
        try {
            // Marks all unread rows of the session read with status 1; called from onResume and
            // from IMListyncTask's first-page load.
            CCPSqliteManager.getInstance()
                    .updateIMMessageUnreadStatusToReadBySessionId(mVoipId, 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        findViewById(R.id.im_root).setBackgroundResource(0);
        try {
            if (mChatFooter != null) {
                // Any active recording is finished using the footer's cancel flag before the
                // footer is destroyed and set to null.
                handleMotionEventActionUp(mChatFooter.isVoiceRecordCancle());
                mChatFooter.onDistory();
                mChatFooter = null;
            }
            releaseVoiceAnim(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mIMGroupApapter = null;
        // Removing pending callbacks stops delayed game sends and timer ticks from running after
        // destruction.
        if (mIMChatHandler != null) {
            mIMChatHandler.removeCallbacksAndMessages(null);
            mIMChatHandler = null;
        }

        // A nonempty punishment text is saved under a key without partner suffix.
        if (!TextUtils.isEmpty(mBetPunish)) {
            PreferenceManager.getInstance(this).putSharedString(KEY_BET_PUNISH, mBetPunish);
        }

        EmotionUtil.getInstace().release();
        // 释放SDK 设置的Handler
        CCPHelper.getInstance().setHandler(null);

        FileUtils.releaseImageCache();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        HideSoftKeyboard();
        if (mChatFooter != null) {
            // A recording in progress is ended when the screen pauses, cancelled or kept according
            // to the footer's flag.
            handleMotionEventActionUp(mChatFooter.isVoiceRecordCancle());
        }
        releaseVoiceAnim(-1);
        PreferenceManager.getInstance(this).putSharedBoolean("key_chat_activity_foreground", false);
        PreferenceManager.getInstance(this).removeShare("key_chat_current_voipid");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log4Util.d(TAG, "[IMChatActivity] onActivityResult: requestCode="
                + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        switch (requestCode) {
            case REQUEST_CODE_SELECT_PICTURE:
                // -1 is Activity.RESULT_OK; other results are ignored.
                if (resultCode == -1) {
                    // mPhotoPath is set only when onSelectPhoto got a camera file, so a missing
                    // value ends handling with a toast even for gallery picks.
                    if (TextUtils.isEmpty(mPhotoPath)) {
                        LogCat.d("GroupChatActivity   mPhotoPath为空");
                        ToastUtil.shortToast(this, R.string.toast_file_exist);
                        break;
                    }
                    // A returned data string not containing the camera path means a gallery pick,
                    // so the file path is read from the DATA column of the content resolver;
                    // otherwise the camera file is used.
                    if (data != null && !TextUtils.isEmpty(data.getDataString()) && !TextUtils.isEmpty(mPhotoPath) && !data.getDataString().contains(mPhotoPath)) {
                        Log4Util.d(TAG, "intent action = " + data.getAction() + ", data = " + data.getDataString() + ", mPhotoPath = " + mPhotoPath);
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME,
                                MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(
                                selectedImage, filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor
                                        .getColumnIndex(filePathColumn[1]);
                                if (columnIndex >= 0)
                                    mPhotoPath = cursor.getString(columnIndex);
                            }
                            cursor.close();
                        }
                    }
                    // The resolved file must exist and be a regular file before it is compressed
                    // and sent.
                    File photoFile = new File(mPhotoPath);
                    if (!photoFile.exists()
                            || !photoFile.isFile()) {
                        ToastUtil.shortToast(this, R.string.toast_file_exist);
                        break;
                    }

                    // Compression with 100 is attempted; the original path is kept when no path is
                    // returned.
                    String path = ImageUtil.compressImage(mPhotoPath, 100);
                    if (!TextUtils.isEmpty(path)) {
                        mPhotoPath = path;
                    }

                    String fileName = new File(mPhotoPath).getName();
                    onSendImageMessage(fileName, mPhotoPath);

                }
                break;
        }
    }

    /**
     * 刷新适配器
     *
     * @param imChatMessageDetail
     */
    private void notifyGroupDateChange(
            IMChatMessageDetail imChatMessageDetail) {
        // The first sent message creates the adapter; later ones are appended at the end, and the
        // list scrolls to the last row.
        if (mIMGroupApapter == null) {
            ArrayList<IMChatMessageDetail> iChatMsg = new ArrayList<IMChatMessageDetail>();
            iChatMsg.add(imChatMessageDetail);
            mIMGroupApapter = new IMGroupChatItemAdapter(iChatMsg);
            mIMGroupListView.setAdapter(mIMGroupApapter);

        } else {
            mIMGroupApapter.insert(imChatMessageDetail, mIMGroupApapter.getCount());
        }
        mIMGroupListView.setSelection(mIMGroupApapter.getCount() - 1);
    }

    private void sendbroadcast() {
        // The groupId extra makes onReceiveBroadcast in this and other registered screens reload
        // the session's first page.
        Intent intent = new Intent("com.voice.demo.INTENT_IM_RECIVE");
        intent.putExtra("groupId", mVoipId);
        sendBroadcast(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(mBetPunish)) {
            outState.putString("mBetPunish", mBetPunish);
        }
        // Saves the partner so initialize can restore it on recreation.
        outState.putSerializable("mTargetUser", mTargetUser);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the punishment text is restored here; the partner is restored in initialize from
        // the bundle given to onCreate.
        if (savedInstanceState.containsKey("mBetPunish")) {
            mBetPunish = savedInstanceState.getString("mBetPunish");
        }
    }

    private void showHeadView(ImageViewWithWing view, User user) {
        view.init(user);
    }

    @Override
    protected void onReceiveBroadcast(Intent intent) {
        super.onReceiveBroadcast(intent);
        if (intent == null) {
            return;
        }
        if ("com.voice.demo.INTENT_IM_RECIVE".equals(intent.getAction())
                || "com.voice.demo.INTENT_DELETE_GROUP_MESSAGE".equals(intent.getAction())) {
            if (intent.hasExtra("groupId")) {
                // The "message" extra names a stored row that is looked up and passed to
                // handleBet.
                if (intent.hasExtra("message")) {
                    String msgId = intent.getStringExtra("message");
                    if (!TextUtils.isEmpty(msgId)) {
                        IMChatMessageDetail imd = CCPSqliteManager.getInstance().queryMessageById(mVoipId, msgId);
                        if (imd != null) {
                            handleBet(imd);
                        }
                    }
                }
                // "justBet" suppresses the reload. Otherwise only broadcasts for this partner or
                // for "system" reload: with a messageId the new rows are appended, without one the
                // first page is reloaded.
                if (!intent.hasExtra("justBet")) {
                    String sender = intent.getStringExtra("groupId");
                    String newMessageId = null;
                    if (intent.hasExtra("messageId")) {
                        newMessageId = intent.getStringExtra("messageId");
                    }
                    if ((!TextUtils.isEmpty(sender) && sender.equals(mVoipId)) || "system".equals(sender)) {
                        if (TextUtils.isEmpty(newMessageId)) {
                            new IMListyncTask().execute(mVoipId);
                        } else {
                            new IMListyncTask().execute(mVoipId, newMessageId);
                        }
                    }
                }
            }
        } else if ("com.voice.demo.INTENT_REMOVE_FROM_GROUP".equals(intent.getAction())) {
            finish();
        }
    }

    /**
     * 处理收到的猜拳消息
     */
    private void handleBet(IMChatMessageDetail imd) {
        // Only bet types are handled. A received type 1000 means the partner started: the started
        // flag is set false and the start time stored, so the ten-minute limit also applies on
        // this side.
        if (imd == null || !IMChatMessageDetail.isBet(imd.getMessageType())) {
            return;
        }
        if (imd.getMessageType() == 1000) {
            PreferenceManager.getInstance(this).putSharedBoolean(KEY_START_BET + mVoipId, false);
            PreferenceManager.getInstance(this).putSharedLong(KEY_LAST_BET_TIME + mVoipId, System.currentTimeMillis());
        } else if (imd.isReceiveBet()) {
            try {
                // A received pick is removed from the database and its value kept in
                // CcpGameHelper.mOtherBet.
                CCPSqliteManager.getInstance().deleteIMMessageByMessageId(imd.getMessageId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (imd.mUserData != null) {
                CcpGameHelper.mOtherBet = imd.mUserData.bet;
            }
            // When this side has already picked, the partner's latest row is replaced with read
            // status 1, the side that started computes the result and the keys are removed.
            // Otherwise it is stored with status 3, which getView shows as "betting" without an
            // icon.
            if (CcpGameHelper.haveSentBetContent(mVoipId)) {
                CCPSqliteManager.getInstance().replaceLastedOthersMsg(mVoipId, imd, 1);
                if (PreferenceManager.getInstance(this).getSharedBoolean(KEY_START_BET + mVoipId, false)) {
                    Account account = Account.getInstance(this);
                    handleBetResult(account);
                }
                PreferenceManager.getInstance(this).removeShare(KEY_LAST_BET_TIME + mVoipId);
                PreferenceManager.getInstance(this).removeShare(KEY_START_BET + mVoipId);
            } else {
                CCPSqliteManager.getInstance().replaceLastedOthersMsg(mVoipId, imd, 3);
            }
        } else if (imd.getMessageType() == 10000) {
            PreferenceManager.getInstance(this).removeShare(KEY_LAST_BET_TIME + mVoipId);
            PreferenceManager.getInstance(this).removeShare(KEY_START_BET + mVoipId);
        }
    }

    // Adapter over its own copy of the message list; getView draws state-3 rows on the left and
    // every other row on the right, and the adapter's onClick handles image, avatar and bet taps.
    private class IMGroupChatItemAdapter extends BaseAdapter implements OnClickListener {
        private List<IMChatMessageDetail> mMessages = new ArrayList<IMChatMessageDetail>();
        private LayoutInflater mInflater;
        /**
         * Base width in dp for voice bubbles longer than three seconds, used by
         * getVoiceItemLength.
         */
        private static final int BASE_LENGTH = 100;
        private int mImgMinSize;
        private int mClickedPostion;
        /**
         * Maps picks 0, 1 and 2 to the stone, scissors and cloth drawables; pick 3 has no entry,
         * so lookups for it return null.
         */
        private Map<Integer, Integer> mBets;

        @SuppressLint("UseSparseArrays")
        private IMGroupChatItemAdapter(List<IMChatMessageDetail> iChatMsg) {
            mMessages.addAll(iChatMsg);
            mInflater = getLayoutInflater();
            // Image thumbnails are sized from a quarter of the screen width.
            mImgMinSize = getResources().getDisplayMetrics().widthPixels / 4;
            mBets = new HashMap<Integer, Integer>();
            mBets.put(0, R.drawable.ccp_bet_stone_normal);
            mBets.put(1, R.drawable.ccp_bet_scissors_normal);
            mBets.put(2, R.drawable.ccp_bet_cloth_normal);
        }

        @Override
        public int getCount() {
            return mMessages != null ? mMessages.size() : 0;
        }

        @Override
        public IMChatMessageDetail getItem(int position) {
            if (mMessages != null && position >= 0 && position < mMessages.size())
                return mMessages.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * An index inside the list inserts there; any index at or past the end appends, which is
         * how new messages go to the bottom.
         */
        private synchronized void insert(IMChatMessageDetail object, int index) {
            if (mMessages != null && index < mMessages.size()) {
                mMessages.add(index, object);
            } else if (mMessages != null) {
                mMessages.add(object);
            } else {
                mMessages = new ArrayList<IMChatMessageDetail>();
                mMessages.add(object);
            }
            notifyDataSetChanged();
        }

        /**
         * Prepends an older page: the page list gets the current rows appended and then replaces
         * the contents, so [a, b] before [c, d] gives [a, b, c, d]. The list passed in is changed
         * too.
         */
        private synchronized void insert(List<IMChatMessageDetail> object) {
            if (object != null && !object.isEmpty()) {
                if (mMessages != null) {
                    object.addAll(mMessages);
                    mMessages.clear();
                    mMessages.addAll(object);
                } else {
                    mMessages = new ArrayList<IMChatMessageDetail>();
                    mMessages.addAll(object);
                }
                notifyDataSetChanged();
            }
        }

        private synchronized void remove(IMChatMessageDetail object) {
            if (mMessages != null && object != null && mMessages.contains(object)) {
                mMessages.remove(object);
            }
            notifyDataSetChanged();
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            GroupMsgHolder gMessageHolder;
            // Only views carrying a holder tag are reused; others are inflated and every child
            // view is looked up once.
            if (convertView != null && convertView.getTag() != null) {
                gMessageHolder = (GroupMsgHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.ccp_list_item_voice_mseeage, null);
                gMessageHolder = new GroupMsgHolder();
                convertView.setTag(gMessageHolder);

                gMessageHolder.llLavatarHead = (LinearLayout) convertView
                        .findViewById(R.id.ccp_ll_chat_lavatar_head);
                // Each inflated row gets its own winged avatar views placed in the two avatar
                // containers.
                gMessageHolder.mLavatarWingImag = new ImageViewWithWing(GroupChatActivity.this, null);
                gMessageHolder.llLavatarHead.removeAllViews();
                gMessageHolder.llLavatarHead.addView(gMessageHolder.mLavatarWingImag.getView());

                gMessageHolder.llRavatarHead = (LinearLayout) convertView.findViewById(R.id.ccp_ll_chat_ravatar_head);
                gMessageHolder.mRavatarWingImag = new ImageViewWithWing(GroupChatActivity.this, null);
                gMessageHolder.llRavatarHead.removeAllViews();
                gMessageHolder.llRavatarHead.addView(gMessageHolder.mRavatarWingImag.getView());

                gMessageHolder.gLayoutLeft = (LinearLayout) convertView.findViewById(R.id.voice_item_left);
                gMessageHolder.gLayoutRight = (LinearLayout) convertView.findViewById(R.id.voice_item_right);
                gMessageHolder.gTime = (TextView) convertView.findViewById(R.id.voice_chat_time);
                gMessageHolder.gVoiceChatLyLeft = (LinearLayout) convertView.findViewById(R.id.voice_chat_ly_l);
                gMessageHolder.gIMChatLyLeft = (RelativeLayout) convertView.findViewById(R.id.im_chat_ly);
                gMessageHolder.gVoiceChatLyRight = (LinearLayout) convertView.findViewById(R.id.voice_chat_ly_r);
                gMessageHolder.gIMChatLyRight = (LinearLayout) convertView.findViewById(R.id.im_chat_ly_r);
                gMessageHolder.imFileIconL = (CustomGifView) convertView.findViewById(R.id.im_chatting_file_icon_l);
                gMessageHolder.imFileIconR = (CustomGifView) convertView.findViewById(R.id.im_chatting_file_icon);
                gMessageHolder.imFileIconR2 = (CustomGifView) convertView.findViewById(R.id.im_chatting_file_icon2);
                gMessageHolder.imFileIconR3 = (CustomGifView) convertView.findViewById(R.id.im_chatting_file_icon3);
                gMessageHolder.imFileNameLeft = (CCPTextView) convertView
                        .findViewById(R.id.file_name_left);
                gMessageHolder.imFileNameRight = (CCPTextView) convertView
                        .findViewById(R.id.file_name_right);
                gMessageHolder.rProBar = (ProgressBar) convertView.findViewById(R.id.voice_sending_r);
                // 获取语音的时长
                gMessageHolder.lDuration = (TextView) convertView.findViewById(R.id.voice_content_len_l);
                gMessageHolder.rDuration = (TextView) convertView.findViewById(R.id.voice_content_len_r);
                gMessageHolder.mVoiceTipLayoutRece = convertView
                        .findViewById(R.id.voice_tip_layout);
                gMessageHolder.mVoiceUnreadRece = convertView
                        .findViewById(R.id.voice_unplay);
                gMessageHolder.mVoiceTipLayoutSend = convertView
                        .findViewById(R.id.voice_tip_layout_send);

                gMessageHolder.vChatContentFrom = (ImageView) convertView
                        .findViewById(R.id.voice_chat_recd_tv_l);
                gMessageHolder.vChatContentTo = (ImageView) convertView
                        .findViewById(R.id.voice_chat_recd_tv_r);

                gMessageHolder.vErrorIcon = (ImageView) convertView
                        .findViewById(R.id.error_Icon);
                // Error icon clicks go to the activity's onClick, which offers a resend.
                gMessageHolder.vErrorIcon.setOnClickListener(GroupChatActivity.this);
                gMessageHolder.mReceiveLayout = (LinearLayout) convertView.findViewById(R.id.ccp_chat_receive_msg_layout);
                gMessageHolder.mSendLayout = (LinearLayout) convertView.findViewById(R.id.ccp_chat_send_msg_layout);
            }
            {
                final IMChatMessageDetail item = getItem(position);
                if (item == null) return convertView;
                // The time header shows when both times are nonzero and the row is more than
                // 120000 ms (two minutes) after the previous row or more than two minutes from its
                // own current date. Row 0 compares with 0, so any nonzero time shows.
                long time = CCPUtil.getTimeMillis(item.getDateCreated());
                long currTime = CCPUtil.getTimeMillis(item.getCurDate());
                long lastTime = 0;
                if (position > 0) {
                    lastTime = CCPUtil.getTimeMillis(getItem(position - 1).getDateCreated());
                }
                item.isTimeVisible = time != 0 && currTime != 0 && (time - lastTime > 120000 || Math.abs(currTime - time) > 120000);
                gMessageHolder.gTime.setVisibility(item.isTimeVisible ? View.VISIBLE : View.GONE);
                gMessageHolder.gTime.setText(DateUtil.format(time, "yyyy年MM月dd日   HH:mm"));
                // Row 0 gets a 20 dip top margin above its time header.
                if (position == 0) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gMessageHolder.gTime.getLayoutParams();
                    layoutParams.topMargin = ScaleCalculator.getInstance().scaleHeightDip(20);
                }
                if (item.getImState() == 3) {
                    gMessageHolder.gLayoutLeft.setVisibility(View.VISIBLE);
                    gMessageHolder.gLayoutRight.setVisibility(View.GONE);

                    // Listeners, tags, gif content and line spacing of the reused left views are
                    // reset before this row's values are applied.
                    gMessageHolder.imFileIconL.setOnClickListener(null);
                    gMessageHolder.imFileIconL.setTag(null);
                    gMessageHolder.imFileIconL.release();
                    gMessageHolder.imFileNameLeft.setLineSpacing(0, 1);
                    gMessageHolder.imFileNameLeft.setVisibility(View.VISIBLE);
                    gMessageHolder.mReceiveLayout.setBackgroundResource(item.isImage() ?
                            R.color.transparent : R.drawable.ccp_chat_receive_msg_bg1);
                    ViewGroup.LayoutParams params = gMessageHolder.mReceiveLayout.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    gMessageHolder.mReceiveLayout.setLayoutParams(params);
                    gMessageHolder.llLavatarHead.setTag(item);
                    gMessageHolder.llLavatarHead.setOnClickListener(this);
                    // Voice rows show the voice layout and the unread dot while read status is 2.
                    boolean isVoiceMsg = item.getMessageType() == 4;
                    if (isVoiceMsg) {
                        gMessageHolder.gVoiceChatLyLeft.setVisibility(View.VISIBLE);
                        gMessageHolder.gIMChatLyLeft.setVisibility(View.GONE);
                        gMessageHolder.mReceiveLayout.setGravity(Gravity.LEFT);
                        gMessageHolder.mVoiceTipLayoutRece.setVisibility(View.VISIBLE);
                        if (item.getReadStatus() == 2) {
                            gMessageHolder.mVoiceUnreadRece.setVisibility(View.VISIBLE);
                        } else {
                            gMessageHolder.mVoiceUnreadRece.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        gMessageHolder.gVoiceChatLyLeft.setVisibility(View.GONE);
                        gMessageHolder.gIMChatLyLeft.setVisibility(View.VISIBLE);
                        gMessageHolder.mReceiveLayout.setGravity(Gravity.CENTER);
                        gMessageHolder.mVoiceTipLayoutRece.setVisibility(View.GONE);
                    }
                    if (isVoiceMsg) {
                        showHeadView(gMessageHolder.mLavatarWingImag, mTargetUser);
                        // 显示语音的时长
                        int time1 = 0;
                        // Duration comes from the SDK in milliseconds and is shown in whole
                        // seconds, at least 1; getVoiceItemLength turns it into the bubble width.
                        if (checkeDeviceHelper()) {
                            time1 = (int) Math.ceil(getDeviceHelper().getVoiceDuration(item.getFilePath()) / 1000L);
                        }
                        if (time1 == 0) {
                            time1 = 1;
                        }
                        gMessageHolder.lDuration.setText(time1 + "''");
                        params.width = getVoiceItemLength(time1);
                        gMessageHolder.mReceiveLayout.setLayoutParams(params);
                        final GroupMsgHolder itemHolder = gMessageHolder;
                        gMessageHolder.mReceiveLayout.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Playing a received voice hides the unread dot and marks the row
                                // read both in memory and in the database; a missing file gives a
                                // toast.
                                if (!TextUtils.isEmpty(item.getFilePath())
                                        && new File(item.getFilePath()).exists()) {
                                    viewPlayAnim(itemHolder.vChatContentFrom,
                                            item.getFilePath(), position);
                                    itemHolder.mVoiceUnreadRece.setVisibility(View.GONE);
                                    item.setReadStatus(1);
                                    CCPSqliteManager.getInstance().updateIMMessageReadStatusByMsgId(item.getMessageId(), 1);
                                } else {
                                    ToastUtil.longToast(GroupChatActivity.this.getApplicationContext(), R.string.media_ejected);
                                }
                            }
                        });
                        // A reused view may still run an animation from an earlier row, so it is
                        // stopped here.
                        AnimationDrawable voiceAnimation = (AnimationDrawable) gMessageHolder.vChatContentFrom.getDrawable();
                        if (voiceAnimation != null && voiceAnimation.isRunning()) {
                            voiceAnimation.stop();
                        }
                    } else if (item.getMessageType() == 6) {
                        gMessageHolder.imFileNameLeft.setText(formatTruthString(
                                item.getMessageContent(), item.mUserData));
                        gMessageHolder.imFileNameLeft.setLineSpacing(0, 1.2f);
                        gMessageHolder.imFileIconL.setVisibility(View.GONE);
                        gMessageHolder.mLavatarWingImag.setImageResource(R.drawable.ccp_chat_header_open_truth);
                    } else if (item.getMessageType() == 5) {
                        gMessageHolder.imFileNameLeft.setText(formatTruthString(
                                item.getMessageContent(), item.mUserData));
                        gMessageHolder.imFileNameLeft.setLineSpacing(0, 1.2f);
                        gMessageHolder.imFileIconL.setVisibility(View.GONE);
                        gMessageHolder.mLavatarWingImag.setImageResource(R.drawable.ccp_chat_header_the_truth);
                    } else if (IMChatMessageDetail.isBet(item.getMessageType())) {
                        // A left-side 1002 is the partner's pick. With read status 3 it stays
                        // hidden, reading "betting" for a pick of 3; otherwise the pick's drawable
                        // is shown, or nothing when the pick has no mapping.
                        if (item.getMessageType() == 1002) {
                            showHeadView(gMessageHolder.mLavatarWingImag, mTargetUser);
                            gMessageHolder.imFileNameLeft.setText(R.string.have_sent_bet);
                            if (item.getReadStatus() == 3) {
                                if (item.mUserData != null && item.mUserData.bet == 3) {
                                    gMessageHolder.imFileNameLeft.setText(R.string.betting);
                                }
                                gMessageHolder.imFileIconL.setVisibility(View.GONE);
                            } else {
                                Integer temp = item.mUserData != null ? mBets.get(item.mUserData.bet) : null;
                                if (item.mUserData == null || temp == null || temp <= 0) {
                                    gMessageHolder.imFileIconL.setVisibility(View.GONE);
                                } else {
                                    gMessageHolder.imFileIconL.setImageResource(temp);
                                    gMessageHolder.imFileIconL.setVisibility(View.VISIBLE);
                                }
                            }
                            gMessageHolder.imFileNameLeft.setVisibility(View.VISIBLE);
                        } else if (item.getMessageType() == 1000) {
                            gMessageHolder.imFileNameLeft.setText(formatBetStartString());
                            gMessageHolder.imFileNameLeft.setLineSpacing(0, 1.2f);
                            gMessageHolder.imFileIconL.setVisibility(View.GONE);
                            gMessageHolder.mLavatarWingImag.setImageResource(R.drawable.ccp_chat_header_bet);
                        } else if (item.getMessageType() == 10000) {
                            gMessageHolder.imFileNameLeft.setText(formatBetResultString(
                                    item.getMessageContent(), item.mUserData));
                            gMessageHolder.imFileNameLeft.setLineSpacing(0, 1.2f);
                            gMessageHolder.imFileIconL.setVisibility(View.GONE);
                            gMessageHolder.mLavatarWingImag.setImageResource(R.drawable.ccp_chat_header_bet);
                        }
                    } else {
                        showHeadView(gMessageHolder.mLavatarWingImag, mTargetUser);
                        // Links in text are turned on only when the partner is an admin.
                        if (item.getMessageType() == 1) {
                            // 普通文本的消息
                            if (mTargetUser.isAdmin()) {
                                gMessageHolder.imFileNameLeft.setAutoLinkMask(Linkify.ALL);
                            } else {
                                gMessageHolder.imFileNameLeft.setAutoLinkMask(0);
                            }
                            gMessageHolder.imFileNameLeft.setEmojiText(item.getMessageContent());
                            gMessageHolder.imFileIconL.setVisibility(View.GONE);
                        } else if (item.getMessageType() == 2
                                || item.getMessageType() == 3) {
                            gMessageHolder.imFileIconL.setVisibility(View.VISIBLE);
                            String contentType = MimeTypesTools.getMimeType(getApplicationContext(), item.getFilePath());
                            if (!TextUtils.isEmpty(contentType)
                                    && contentType.contains("image")) {
                                gMessageHolder.imFileIconL.setImagePath(item.getFilePath(), mImgMinSize, true);
                                gMessageHolder.imFileIconL.setTag(position);
                                gMessageHolder.imFileIconL.setOnClickListener(this);
                                gMessageHolder.imFileNameLeft.setText("");
                                gMessageHolder.imFileNameLeft.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    gMessageHolder.gLayoutLeft.setVisibility(View.GONE);
                    gMessageHolder.gLayoutRight.setVisibility(View.VISIBLE);
                    boolean isVoiceMsg = item.getMessageType() == 4;
                    gMessageHolder.imFileIconR.setOnClickListener(null);
                    gMessageHolder.imFileIconR.setTag(null);
                    gMessageHolder.imFileIconR.release();
                    gMessageHolder.imFileIconR.setEnabled(true);
                    gMessageHolder.imFileIconR2.setVisibility(View.GONE);
                    gMessageHolder.imFileIconR3.setVisibility(View.GONE);
                    gMessageHolder.mSendLayout.setBackgroundResource(item.isImage() ?
                            R.color.transparent : R.drawable.ccp_chat_send_msg_bg1);
                    ViewGroup.LayoutParams params = gMessageHolder.mSendLayout.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    gMessageHolder.mSendLayout.setLayoutParams(params);
                    gMessageHolder.imFileNameRight.setVisibility(View.VISIBLE);
                    gMessageHolder.llRavatarHead.setTag(item);
                    gMessageHolder.llRavatarHead.setOnClickListener(this);
                    if (isVoiceMsg) {
                        gMessageHolder.gVoiceChatLyRight.setVisibility(View.VISIBLE);
                        gMessageHolder.gIMChatLyRight.setVisibility(View.GONE);
                        gMessageHolder.mSendLayout.setGravity(Gravity.RIGHT);
                        gMessageHolder.mVoiceTipLayoutSend.setVisibility(View.VISIBLE);
                    } else {
                        gMessageHolder.gVoiceChatLyRight.setVisibility(View.GONE);
                        gMessageHolder.gIMChatLyRight.setVisibility(View.VISIBLE);
                        gMessageHolder.mSendLayout.setGravity(Gravity.CENTER);
                        gMessageHolder.mVoiceTipLayoutSend.setVisibility(View.GONE);
                    }
                    // The own avatar is built from currentUserInfo on every bind.
                    User user = new User();
                    user.headImageSign = currentUserInfo.getHeadImageSign();
                    user.setLevel(String.valueOf(currentUserInfo.getLevel()));
                    user.setSex(currentUserInfo.getSex());
                    user.talent = currentUserInfo.getTalent();
                    user.roles = currentUserInfo.getRoles();
                    showHeadView(gMessageHolder.mRavatarWingImag, user);
                    if (isVoiceMsg) {
                        int time1 = 0;
                        if (checkeDeviceHelper()) {
                            time1 = (int) Math.ceil(getDeviceHelper().getVoiceDuration(item.getFilePath()) / 1000L);
                        }
                        if (time1 == 0) {
                            time1 = 1;
                        }

                        gMessageHolder.rDuration.setText(time1 + "''");
                        params.width = getVoiceItemLength(time1);
                        gMessageHolder.mSendLayout.setLayoutParams(params);
                        final GroupMsgHolder itemHolder = gMessageHolder;
                        gMessageHolder.mSendLayout.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(item.getFilePath())
                                        && new File(item.getFilePath()).exists()) {
                                    viewPlayAnim(itemHolder.vChatContentTo, item.getFilePath(), position);
                                } else {
                                    ToastUtil.longToast(GroupChatActivity.this.getApplicationContext(), R.string.media_ejected);
                                }

                            }
                        });
                        AnimationDrawable voiceAnimation = (AnimationDrawable) gMessageHolder.vChatContentTo.getDrawable();
                        if (voiceAnimation != null && voiceAnimation.isRunning()) {
                            voiceAnimation.stop();
                        }
                    } else if (IMChatMessageDetail.isBet(item.getMessageType())) {
                        // A 1001 with pick 3 shows the three choices and takes clicks only while
                        // select is true; any other pick shows the chosen drawable and turns
                        // clicks off.
                        if (item.getMessageType() == 1001 && item.mUserData != null) {
                            if (item.mUserData.bet == 3) {
                                gMessageHolder.imFileNameRight.setText(R.string.select_to_bet);
                                gMessageHolder.imFileIconR.setImageResource(R.drawable.ccp_chat_bet_stone);
                                gMessageHolder.imFileIconR2.setVisibility(View.VISIBLE);
                                gMessageHolder.imFileIconR3.setVisibility(View.VISIBLE);
                                if (item.mUserData.select) {
                                    gMessageHolder.imFileIconR.setOnClickListener(this);
                                    gMessageHolder.imFileIconR2.setOnClickListener(this);
                                    gMessageHolder.imFileIconR3.setOnClickListener(this);
                                }
                                gMessageHolder.imFileIconR.setEnabled(item.mUserData.select);
                                gMessageHolder.imFileIconR2.setEnabled(item.mUserData.select);
                                gMessageHolder.imFileIconR3.setEnabled(item.mUserData.select);
                            } else {
                                gMessageHolder.imFileNameRight.setText(R.string.have_sent_bet);
                                Integer temp = mBets.get(item.mUserData.bet);
                                if (temp != null && temp > 0) {
                                    gMessageHolder.imFileIconR.setImageResource(temp);
                                }
                                gMessageHolder.imFileIconR2.setVisibility(View.GONE);
                                gMessageHolder.imFileIconR3.setVisibility(View.GONE);
                                gMessageHolder.imFileIconR.setClickable(false);
                            }
                        }
                        gMessageHolder.imFileIconR.setVisibility(View.VISIBLE);
                    } else if (item.getMessageType() == 1) {
                        // 普通文本的消息
                        if (currentUserInfo.isAdmin()) {
                            gMessageHolder.imFileNameRight.setAutoLinkMask(Linkify.ALL);
                        } else {
                            gMessageHolder.imFileNameRight.setAutoLinkMask(0);
                        }
                        gMessageHolder.imFileNameRight.setEmojiText(item.getMessageContent());
                        gMessageHolder.imFileIconR.setVisibility(View.GONE);
                        gMessageHolder.rProBar.setVisibility(View.GONE);
                    } else if (item.getMessageType() == 2
                            || item.getMessageType() == 3) {
                        gMessageHolder.imFileIconR.setVisibility(View.VISIBLE);
                        gMessageHolder.imFileNameRight.setEmojiText(item.getMessageContent());
                        String contentType = MimeTypesTools.getMimeType(getApplicationContext(), item.getFilePath());
                        if (!TextUtils.isEmpty(contentType)
                                && contentType.contains("image")) {
                            gMessageHolder.imFileIconR.setImagePath(item.getFilePath(), mImgMinSize, true);
                            gMessageHolder.imFileIconR.setTag(position);
                            gMessageHolder.imFileIconR.setOnClickListener(this);
                            gMessageHolder.imFileNameRight.setText("");
                            gMessageHolder.imFileNameRight.setVisibility(View.GONE);
                        }
                    }

                    // Send state 0 shows the progress bar, 1 shows neither, and 2 shows the error
                    // icon tagged with its position for resend.
                    if (item.getImState() == 0) {
                        gMessageHolder.rProBar.setVisibility(View.VISIBLE);
                        gMessageHolder.vErrorIcon.setVisibility(View.GONE);
                    } else if (item.getImState() == 1) {
                        gMessageHolder.rProBar.setVisibility(View.GONE);
                        gMessageHolder.vErrorIcon.setVisibility(View.GONE);
                    } else if (item.getImState() == 2) {
                        gMessageHolder.vErrorIcon.setVisibility(View.VISIBLE);
                        gMessageHolder.rProBar.setVisibility(View.GONE);
                        gMessageHolder.vErrorIcon.setTag(position);
                    }
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The first icon with an Integer tag opens the image viewer; without one it means pick
            // 0. The second and third icons are picks 1 and 2.
            CCPUserData data = new CCPUserData();
            if (v.getId() == R.id.im_chatting_file_icon) {
                if (v.getTag() == null || !(v.getTag() instanceof Integer)) {
                    data.bet = 0;
                } else {
                    ImageViewerActivity.launch(GroupChatActivity.this, getImgPathList((Integer) v.getTag()), mClickedPostion);
                    return;
                }
            } else if (v.getId() == R.id.im_chatting_file_icon2) {
                data.bet = 1;
            } else if (v.getId() == R.id.im_chatting_file_icon3) {
                data.bet = 2;
            } else if (v.getId() == R.id.im_chatting_file_icon_l) {
                ImageViewerActivity.launch(GroupChatActivity.this, getImgPathList((Integer) v.getTag()), mClickedPostion);
                return;
            } else if (v.getId() == R.id.ccp_ll_chat_lavatar_head) {
                // The left avatar opens the partner's profile using the uid in the row's user
                // data, but not for system rows.
                final IMChatMessageDetail item = (IMChatMessageDetail) v.getTag();
                if (item != null && !IMChatMessageDetail.isSystemMsg(item.getMessageType()) && item.mUserData != null && !TextUtils.isEmpty(item.mUserData.uid)) {
                    //呈现用户主页
                    Bundle args = new Bundle();
                    args.putString("userId", item.mUserData.uid);
                    startFragment(OtherHome.class, args);
                }
                return;
            } else if (v.getId() == R.id.ccp_ll_chat_ravatar_head) {
                //呈现用户主页
                Account account = Account.getInstance(GroupChatActivity.this);
                if (account.isLogin() && !TextUtils.isEmpty(account.getUid())) {
                    Bundle args = new Bundle();
                    args.putString("userId", String.valueOf(currentUserInfo.getUserId()));
                    startFragment(OtherHome.class, args);
                }
                return;
            }
            // The chosen pick is stored in CcpGameHelper.mMyBet and sent as type 1002, which
            // realSendTextMsg sends into the result path.
            CcpGameHelper.mMyBet = data.bet;
            realSendTextMsg("", 1002, data);
        }

        private void startFragment(Class<? extends Fragment> clzz, Bundle bundle) {
            // Opens the fragment in a reusable host activity with a slide-in transition.
            currentActivity.startActivity(ReusingActivityHelper.builder(currentActivity).setFragment(clzz, bundle).build());
            currentActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

        private ArrayList<String> getImgPathList(int position) {
            // Collects the paths of type 2 rows and of type 3 rows that have a path, and records
            // the clicked row's index in that list: with rows [text, image, text, image] and
            // position 3, mClickedPostion becomes 1.
            ArrayList<String> list = new ArrayList<String>();
            int size = getCount();
            for (int i = 0; i < size; i++) {
                IMChatMessageDetail data = getItem(i);
                if ((data != null && data.getMessageType() == 2)
                        || (data.getMessageType() == 3 && !TextUtils.isEmpty(data.getFilePath()))) {
                    if (i == position) {
                        mClickedPostion = list.size();
                    }
                    list.add(data.getFilePath());
                }
            }
            return list;
        }

        private int getVoiceItemLength(int time) {
            // Up to three seconds the bubble wraps its content; beyond that it is 100 + 10 ×
            // seconds dp, capped at 230. For example 5 s gives 150 dp and 20 s gives 300, capped
            // to 230; the cap is reached at 13 s.
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (time > 3) {
                time = BASE_LENGTH + 10 * time;
                width = CCPUtil.dip2px(GroupChatActivity.this, time > 230 ? 230 : time);
            }
            return width;
        }

        private SpannableString formatTruthString(String punish, CCPUserData data) {
            SpannableString spannableString;
            // Without a name or punishment the result is empty. Otherwise the first 3 characters
            // are bold, the text from the punishment up to the last occurrence of the name is
            // highlighted, and the name to the end is gray.
            if (data != null && !TextUtils.isEmpty(data.first) && !TextUtils.isEmpty(punish)) {
                String str = String.format(getString(R.string.ccp_chat_truth_tip), punish, data.first);
                int length1 = 0;
                int index1 = str.indexOf(punish);
                int index2 = str.lastIndexOf(data.first);
                int lenght2 = str.length();
                spannableString = new SpannableString(str);
                try {
                    if (spannableString.length() > index2) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), length1, length1 + 3,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccp_chat_game_tip)),
                                index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray2)),
                                index2, lenght2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                spannableString = new SpannableString("");
            }

            return spannableString;
        }

        private SpannableString formatBetStartString() {
            // The first 5 characters are bold and the tip2 suffix is gray.
            String tip2 = getString(R.string.ccp_chat_bet_start_tip2);
            String str = getString(R.string.ccp_chat_bet_start_tip) + tip2;
            int length1 = 0;
            int index2 = str.lastIndexOf(tip2);
            SpannableString spannableString = new SpannableString(str);
            if (spannableString.length() > index2) {
                try {
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), length1, length1 + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray2)),
                            index2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            return spannableString;
        }

        private SpannableString formatBetResultString(String punish, CCPUserData data) {
            SpannableString spannableString;
            if (!TextUtils.isEmpty(punish) && data != null) {
                try {
                    // With winner and loser set, the winner plus 3 following characters and the
                    // punishment plus 1 following character are highlighted and the rest gray.
                    // With a name missing, the fixed draw string is used with characters 5 to 8
                    // highlighted.
                    if (!TextUtils.isEmpty(data.first) && !TextUtils.isEmpty(data.loser) && !TextUtils.isEmpty(punish)) {
                        String str = getString(R.string.ccp_chat_bet_result_tip, data.first, data.loser, punish);
                        spannableString = new SpannableString(str);
                        int index1 = str.indexOf(data.first);
                        if (index1 != -1 && spannableString.length() >= index1 + data.first.length() + 3) {
                            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccp_chat_game_tip)),
                                    index1, index1 + data.first.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        index1 = str.indexOf(punish);
                        if (index1 != -1 && spannableString.length() >= index1 + punish.length() + 1) {
                            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccp_chat_game_tip)),
                                    index1, index1 + punish.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (index1 != -1 && spannableString.length() > index1 + punish.length() + 1) {
                            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray2)),
                                    index1 + punish.length() + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        spannableString = new SpannableString(getString(R.string.ccp_chat_bet_result_draw));
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccp_chat_game_tip)),
                                5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray2)),
                                8, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    spannableString = new SpannableString("");
                }
            } else {
                spannableString = new SpannableString("");
            }
            return spannableString;
        }

        /**
         * Caches one row's child views; it is stored as the row view's tag.
         */
        private class GroupMsgHolder {
            private ImageViewWithWing mLavatarWingImag;
            private LinearLayout llLavatarHead;
            private ImageViewWithWing mRavatarWingImag;
            private LinearLayout llRavatarHead;
            private LinearLayout gLayoutLeft;
            private LinearLayout gLayoutRight;
            private TextView gTime;
            private LinearLayout gVoiceChatLyLeft;
            private ImageView vChatContentFrom;
            private RelativeLayout gIMChatLyLeft;
            private LinearLayout gVoiceChatLyRight;
            private ImageView vChatContentTo;
            private LinearLayout gIMChatLyRight;
            private CustomGifView imFileIconL;
            private CustomGifView imFileIconR;
            private CustomGifView imFileIconR2;
            private CustomGifView imFileIconR3;
            private CCPTextView imFileNameLeft;
            private CCPTextView imFileNameRight;
            private View mVoiceTipLayoutRece;
            private View mVoiceTipLayoutSend;
            private View mVoiceUnreadRece;

            private ProgressBar rProBar;
            private ImageView vErrorIcon;
            // 显示的语音的时长
            private TextView lDuration;
            private TextView rDuration;
            private LinearLayout mReceiveLayout;
            private LinearLayout mSendLayout;

        }
    }

    // With one argument the first page is loaded and the whole session marked read. With two, new
    // rows are loaded and only those marked read; the second argument only selects this mode,
    // since the query uses the session id alone.
    private class IMListyncTask extends AsyncTask<String, Void, ArrayList<IMChatMessageDetail>> {
        private boolean isReceiveNewMessage = false;

        @Override
        protected ArrayList<IMChatMessageDetail> doInBackground(String... params) {
            if (params != null && params.length > 0) {
                try {
                    ArrayList<IMChatMessageDetail> model;
                    if (params.length > 1) {
                        model = CCPSqliteManager.getInstance().queryNewIMMessagesBySessionId(params[0]);
                        CCPSqliteManager.getInstance().updateIMMessageUnreadStatusToRead(model, 1);
                        isReceiveNewMessage = true;
                    } else {
                        model = CCPSqliteManager.getInstance().queryPageMessages(params[0], null);
                        updateReadStatus();
                    }
                    return model;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<IMChatMessageDetail> result) {
            super.onPostExecute(result);
            if (result != null && !result.isEmpty()) {
                // New rows are appended only when an adapter exists; otherwise they replace the
                // list and it scrolls to the bottom.
                if (isReceiveNewMessage && mIMGroupApapter != null) {
                    for (IMChatMessageDetail imCMessageDetail : result) {
                        mIMGroupApapter.insert(imCMessageDetail, mIMGroupApapter.getCount());
                    }
                    return;
                } else {
                    mIMGroupApapter = new IMGroupChatItemAdapter(result);
                    mIMGroupListView.setAdapter(mIMGroupApapter);
                    mIMGroupListView.setSelection(mIMGroupApapter.getCount() - 1);
                }
            } else if (result == null) {
                mIMGroupListView.setAdapter(null);
            }
            isReceiveNewMessage = false;
        }
    }

    private File getCurrentVoicePath() {
        // The recording file lives in the application's voice store directory under
        // currentRecName.
        return new File(SecretApplication.getInstance().getVoiceStore(), "/" + currentRecName);
    }

    private void doProcesOperationRecordOver(boolean isCancle) {
        // Reached from handleMotionEventActionUp and from the SDK's 8234 callback; the state check
        // lets only the first of them act.
        if (getRecordState() == RECORD_ING) {
            boolean isShort = false;
            // A recording counts as short when the file or helper is missing, or when it lasts
            // under 1000 ms and was not sent while recording.
            if (getCurrentVoicePath() != null && new File(
                    getCurrentVoicePath().getAbsolutePath()).exists() && checkeDeviceHelper()) {
                recodeTime = getDeviceHelper().getVoiceDuration(getCurrentVoicePath().getAbsolutePath());

                if (!isRecordAndSend && recodeTime < MIX_TIME) {
                    isShort = true;
                }
            } else {
                isShort = true;
            }
            setRecordState(RECORD_NO);
            if (mChatFooter != null) {
                // A short recording that was not cancelled shows the too-short popup and returns
                // before anything is stored.
                if (isShort && !isCancle) {
                    mChatFooter.tooShortPopuWindow();
                    return;
                } else {
                    mChatFooter.removePopuWindow();
                }
            }

            if (!isCancle) {
                IMChatMessageDetail mVoicechatMessageDetail = IMChatMessageDetail.
                        getGroupItemMessage(4, 0, mVoipId);
                mVoicechatMessageDetail.setFilePath(getCurrentVoicePath().getAbsolutePath());
                CCPUserData data = new CCPUserData();
                Account account = Account.getInstance(this);
                data.uid = account.getUid();
                data.head = account.getHeadImageResourceName();
                data.name = account.getNickName();
                data.type = 4;
                data.lever = account.getLever();
                try {
                    // Recordings already sent while recording only leave voiceMessage; otherwise
                    // the finished file is sent now, and an empty id aborts with a toast.
                    if (isRecordAndSend || !checkeDeviceHelper()) {
                        voiceMessage.remove(uniqueId);
                    } else {
                        uniqueId = sendCcpMessage(null, getCurrentVoicePath().getAbsolutePath(), EncodeUtil.encode(GsonUtil.toJson(data)));
                        if (TextUtils.isEmpty(uniqueId)) {
                            ToastUtil.shortToast(this, R.string.toast_send_group_message_failed);
                            return;
                        }
                    }
                    // The row is stored as type 4 with extension "amr", the partner's data and the
                    // message id, then appended to the list.
                    data.setUserData(mTargetUser);
                    mVoicechatMessageDetail.setUserData(GsonUtil.toJson(data));
                    mVoicechatMessageDetail.setMessageId(uniqueId);
                    mVoicechatMessageDetail.setFileExt("amr");
                    CCPSqliteManager.getInstance().insertIMMessage(mVoicechatMessageDetail, true);
                    notifyGroupDateChange(mVoicechatMessageDetail);
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        recodeTime = 0l;
    }

    /**
     * 点击语音的响应事件
     */
    private void viewPlayAnim(ImageView iView, String msgInfo, int position) {
        // Any current playback is stopped first; when it was this same position the tap only stops
        // it.
        int writeIn = releaseVoiceAnim(position);
        if (writeIn == position) {
            return;
        }
        mPlayPosition = position;
        try {
            // Playback starts only when the file exists and nothing is playing; the route follows
            // isEarpiece, and the second argument asks for the speaker when not on the earpiece.
            if (!TextUtils.isEmpty(msgInfo) && isLocalAmr(msgInfo)) {
                if (mVoicePlayState == TYPE_VOICE_STOP) {
                    if (!checkeDeviceHelper()) {
                        Log4Util.d(TAG, "ViewPlayAnim. 播放语音，未注册运通讯");
                        registerCcp();
                    } else {
                        mVoiceAnimation = (AnimationDrawable) iView
                                .getDrawable();
                        mVoiceAnimImage = iView;
                        CCPAudioManager.getInstance().switchSpeakerEarpiece(this, isEarpiece);
                        getDeviceHelper().playVoiceMsg(msgInfo, !isEarpiece);
                        updateVoicePlayModelView(isEarpiece);
                        mVoiceAnimation.start();
                        mVoicePlayState = TYPE_VOICE_PLAYING;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateVoicePlayModelView(boolean isEarpiece) {
        // Toasts which output, earpiece or speaker, the voice will play on.
        String string;
        if (isEarpiece) {
            string = getString(R.string.voice_listen_earpiece);
        } else {
            string = getString(R.string.voice_listen_speaker);
        }
        ToastUtil.shortToast(GroupChatActivity.this, string);
    }

    /**
     * 释放正在播放语音的动画，返回被停止播放的位置
     */
    private int releaseVoiceAnim(int position) {
        int mPostion = -1;
        // The animation is stopped and the view reset to its left or right animation resource by
        // view id, so the next play starts from its first frame.
        if (mVoiceAnimation != null) {
            mVoiceAnimation.stop();
            int imaId;
            if (mVoiceAnimImage.getId() == R.id.voice_chat_recd_tv_l) {
                imaId = R.anim.ccp_ccp_voice_play_from;
            } else if (mVoiceAnimImage.getId() == R.id.voice_chat_recd_tv_r) {
                imaId = R.anim.ccp_voice_play_to;
            } else {
                imaId = 0;
            }
            mVoiceAnimImage.setImageResource(imaId);
            mVoiceAnimation = (AnimationDrawable) mVoiceAnimImage
                    .getDrawable();
            mVoiceAnimation.stop();
            mVoiceAnimation = null;
            mVoiceAnimImage = null;
        }

        // Passing -1 clears mPlayPosition before it is read, so such calls always return -1.
        if (position == -1) {
            mPlayPosition = position;
        }
        // Only while playing is the SDK told to stop; the speaker state is restored and the
        // stopped position returned.
        if (mVoicePlayState == TYPE_VOICE_PLAYING) {
            if (!checkeDeviceHelper()) {
                Log4Util.d(TAG, "releaseVoiceAnim. 播放语音，未注册运通讯");
                registerCcp();
            } else {
                getDeviceHelper().stopVoiceMsg();
                CCPAudioManager.getInstance().resetSpeakerState(this);
                mVoicePlayState = TYPE_VOICE_STOP;
                mPostion = mPlayPosition;
            }

        }

        return mPostion;
    }

    // 判断当前的本地文件是否存在
    private boolean isLocalAmr(String path) {
        // Checks only that the file exists, toasting when it does not.
        if (!new File(path).exists()) {
            ToastUtil.shortToast(getApplicationContext(),
                    R.string.toast_local_voice_file_does_not_exist);
            return false;
        }
        return true;
    }

    /**
     * 时间到后播放对应的提示(录音最多只能60s)
     */
    private boolean promptRecordTime() {
        // The first call sets the base time. Between 50 s and 60 s each tick shows the seconds
        // left, e.g. 52300 ms elapsed gives (60000 − 52300) / 1000 = 7. Past 60 s it returns
        // false, which ends the tick loop.
        if (computationTime == -1) {
            computationTime = SystemClock.elapsedRealtime();
        }

        long min_60 = 1000 * 60;
        long computation = SystemClock.elapsedRealtime() - computationTime;
        boolean recording;
        if (computation >= min_60 - 10 * 1000 && computation <= min_60) {
            // The toast is created once per recording, with a single vibration, then only its text
            // is updated and shown on each later tick.
            if (mRecordTipsToast == null) {
                vibrate(50);
                int second = (int) ((min_60 - computation) / 1000L);
                Log4Util.i(TAG, "The remaining recording time :" + second);
                mRecordTipsToast = ToastUtil.getToast(getApplicationContext(), getString(R.string.chatting_rcd_time_limit, second), Toast.LENGTH_SHORT);
            }
            if (mRecordTipsToast != null) {
                int second = (int) ((min_60 - computation) / 1000L);
                Log4Util.i(TAG, "The remaining recording time :" + second);
                mRecordTipsToast.setText(getString(R.string.chatting_rcd_time_limit, second));
                mRecordTipsToast.show();
            }
            recording = true;
        } else {
            recording = computation < min_60;
        }
        return recording;
    }

    // Record state used by the handler's timer case and the footer callbacks.
    public int getRecordState() {
        return mRecordState;
    }

    public void setRecordState(int mRecordState) {
        this.mRecordState = mRecordState;
    }
}
