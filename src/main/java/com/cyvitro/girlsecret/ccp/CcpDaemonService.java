/*
 * Keeps the app's cloud-communication session alive as a started service: registerCCP starts the
 * SDK, createDevice builds the device from a stored or server-fetched sub-account, and one pending
 * callback hears how registration ends. The same object is the SDK's init, device and IM listener.
 * It turns SDK events into messages on CCPHelper's Handler or into broadcasts. Incoming text is
 * stored and notified at once; attachments are parked in a static map keyed by local file path
 * until onDownloadAttached reports the download. registerCCPSuccessful is set by onConnected and
 * cleared by onError and onDisconnect, and it decides whether registerCCP starts again.
 */
package com.cyvitro.girlsecret.ccp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.DownloadInfo;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.group.GroupChatActivity;
import com.cyvitro.girlsecret.ccp.group.model.CCPUserData;
import com.cyvitro.girlsecret.ccp.group.model.IMChatMessageDetail;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.ccp.tools.CCPConfig;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;
import com.cyvitro.girlsecret.ccp.tools.CCPVibrateUtil;
import com.cyvitro.girlsecret.ccp.tools.CcpChatController;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.push.manager.CustomNotifyManager;
import com.cyvitro.girlsecret.utils.Base64Utils;
import com.cyvitro.girlsecret.utils.EncodeUtil;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.NetworkUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.PreferenceManager;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One object serves as the SDK's init listener, device listener and IM listener, so each SDK
 * callback below lands on this running service.
 */
public class CcpDaemonService extends Service implements CCPCall.InitListener, DeviceListener, OnIMListener {

    private static final String TAG = "CcpDaemonService";

    /**
     * Both launch and stop build their intent from this action and limit it to this package.
     */
    private static final String ACTION_CCP_DAEMON = "com.cyvitro.girlsecret.ccp.CCP_DAEMON";

    /**
     * Null until onCreate runs; onCreate and onStartCommand both set it, and getService returns it
     * as is.
     */
    private static CcpDaemonService mService;

    public static CcpDaemonService getService(){
		return mService;
	}


    private CCPHelper mCcpHelper;
    /**
     * Holds at most one registration callback. onConnected, onDisconnect and
     * failPendingRegistration each answer it and then null it, so a caller is answered once.
     */
    private CCPHelper.RegistCallBack mCallback;

    /**
     * Time in milliseconds of the last generic disconnect broadcast; 0 means none has been sent
     * yet.
     */
    private long currentTime = 0;

    /**
     * Filled lazily from the account on the first incoming message. A null ID becomes "" so the
     * equals calls below cannot throw.
     */
    private String mVoipId;

    /**
     * True from onConnected until the next onError or onDisconnect. While it is true, registerCCP
     * answers at once and does not start the SDK again.
     */
    private boolean registerCCPSuccessful = false;

    @Override
    public void onCreate() {
        Log4Util.d(TAG , "onCreate");
        mService = this;
        super.onCreate();

        mCcpHelper = CCPHelper.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start command retries registration with no callback. Repeated launch calls are cheap
     * once connected, because registerCCP then returns early.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int id)
    {
        Log4Util.d(TAG , "onStartCommand");
        mService = this;
        mCcpHelper = CCPHelper.getInstance(this);
        registerCCP(null);
        return super.onStartCommand(i, flags, id);
    }

    /**
     * Starts nothing unless the account is logged in. A null context falls back to the application
     * context.
     */
    public static void launch(Context context){
        if (Account.getInstance(SecretApplication.getInstance()).isLogin()) {
            if (context == null){
                context = SecretApplication.getInstance();
            }
            // Action intent limited to this package: Android 5 and later refuse implicit service intents.
            context.startService(new Intent(ACTION_CCP_DAEMON).setPackage(context.getPackageName()));
        }
    }

    public static void stop(Context context){
        if (context == null){
            context = SecretApplication.getInstance();
        }
        context.stopService(new Intent(ACTION_CCP_DAEMON).setPackage(context.getPackageName()));
    }
    /**
     * The checks run in a fixed order: kick-off flag, then login, then already registered. Each
     * early exit answers rcb at once, with 8193, 8208 or 8192, and leaves mCallback as it was.
     */
    public void registerCCP(CCPHelper.RegistCallBack rcb) {
        Log4Util.w(TAG , "registerCCP. callback = "+rcb);

        // onDisconnect sets this flag on KICKEDOFF, and nothing in this class clears it. After a
        // kick-off every registerCCP call stops here.
        boolean isKickOff = PreferenceManager.getInstance(this).getSharedBoolean("is_kick_off", false);
        Log4Util.w(TAG , "registerCCP. isKickOff = "+isKickOff);
        if (isKickOff) {
            if(rcb != null){
                rcb.onRegistResult(8193, "");
            }
            LogCat.d("registerCCP. rcb == null，");

            return;
        } else if (!Account.getInstance(SecretApplication.getInstance()).isLogin()) {
            if(rcb != null){
                rcb.onRegistResult(8208, "");
            }
            LogCat.d("registerCCP. Account.getInstance(SecretApplication.getInstance()).isLogin()=false");
            return;
        }

        if (registerCCPSuccessful) {
            Log4Util.w(TAG , "registerCCP. has initialized. return. ");
            if(rcb != null){
                rcb.onRegistResult(8192, "");
            }
            LogCat.d("registerCCP. 注册成功，停止再次注册，");
            return;
        }
        LogCat.d("registerCCP. 没有注册成功，再次开始注册，");
        // Shutting the SDK down before init means a half-started earlier session cannot linger;
        // init then answers through onInitialized or onError.
        CCPCall.shutdown();
        // A null rcb keeps an earlier caller's pending callback, so a retry from onStartCommand
        // does not drop it.
        if (rcb != null) {
            mCallback = rcb;
        }
        Log4Util.init(true);
        CCPCall.init(this, this);
    }

    /**
     * Also re-entered by the sub-account response handler. Any exception from createDevice goes to
     * onError, which answers the pending callback and shuts the SDK down.
     */
    @Override
    public void onInitialized() {
        Log4Util.d(TAG, "[CCPHelper] onInitialized.");
        try {
            createDevice();
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
        }
    }

    @Override
    public void onError(Exception exception) {
        // Clears the flag first so the next registerCCP call starts the SDK again instead of
        // returning early.
        registerCCPSuccessful = false;
        LogCat.d("registerCCP     sdk init errors  注册失败"+exception.getMessage());
        Log4Util.d(TAG, "[onError] SDK init error , " + exception.getMessage());

        failPendingRegistration();
        CCPCall.shutdown();
    }

    /** Answers a pending registration callback, once, with 8202 (server failed). */
    private void failPendingRegistration() {
        if (mCallback != null) {
            mCallback.onRegistResult(8202, SecretApplication.getInstance().getString(R.string.ccp_call_server_failed));
            mCallback = null;
        }
    }

    /**
     * With a stored sub-account, creates the device straight away. Without one, fetches the
     * sub-account from the server first and re-enters onInitialized when it arrives. A failed
     * or refused query answers the pending callback with 8202; an empty one ends silently.
     */
    private void createDevice() throws Exception {
        Log4Util.d(TAG, "[CCPHelper] createDevice.");
        final Account account = Account.getInstance(SecretApplication.getInstance());
        LogCat.d("registerCCP      注册云通讯    执行到此处一定已登录，所以只判断是否已有子账号即可");
        User.CCPAccount ccpAccount = account.getCCPAccount();
        if (ccpAccount == null) {
            Log4Util.d("ccp_dev", "createDevice. CCPAccount为空  查询子帐号");
            ParamBuild params = ParamBuild.create();
            params.add("cmd", "CCP.querySubAccount").add("userId", UserManager.getUserId());
            BaseApi.requestApi(params, new BaseGirlListener() {

                @Override
                public void onError(Request<ApiResponse> request, DescribableException e) {
                    Log4Util.d(TAG, "[CCPHelper] registerCCP init. cache failed. error = " + e.getMessage());
                    LogCat.d("registerCCP      注册查询子帐号 为空  调用CCP.querySubAccount接口 重新获取用户CCPAccount   获取失败");
                    failPendingRegistration();
                }

                @Override
                protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                    Log4Util.d("onResponse. data received");
                    // If parsing gives null, or the voip account is empty, no branch runs and
                    // mCallback stays pending.
                    Item<User.CCPAccount> item = GsonUtil.fromJson(data.jsonString(), new TypeToken<Item<User.CCPAccount>>(){}.getType());
                    if (item != null) {
                        User.CCPAccount res = item.res();
                        if (res != null && !TextUtils.isEmpty(res.voipAccount)) {
                            // The fetched account is saved, then onInitialized runs again so
                            // createDevice can retry with the saved account.
                            account.saveSubAccount(res, true);
                            CcpDaemonService.this.onInitialized();

                        }
                    }
                }

                @Override
                protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                    super.onResponseError(request, data);
                    failPendingRegistration();
                }
            });
        } else {
            // These keys go to CCPCall.createDevice. Server address and port come from CCPConfig;
            // the four credentials come from the stored sub-account.
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("ccp_key_ip", CCPConfig.REST_SERVER_ADDRESS);
            paramsMap.put("ccp_key_port", CCPConfig.REST_SERVER_PORT);
            paramsMap.put("ccp_key_sid", ccpAccount.voipAccount);
            paramsMap.put("ccp_key_pwd", ccpAccount.voipPwd);
            paramsMap.put("ccp_key_subid", ccpAccount.subAccountSid);
            paramsMap.put("ccp_key_subpwd", ccpAccount.subToken);
            paramsMap.put("ccp_key_useragent", SecretApplication.getInstance().getUser_Agent());
            // The device lives on CCPHelper. Later methods check getDevice for null and call
            // registerCCP(null) when it is missing.
            mCcpHelper.setDevice(CCPCall.createDevice(this, paramsMap));

            // If createDevice returns null, no IM listener is set, and nothing in this method
            // answers mCallback.
            if (mCcpHelper.getDevice() != null) {
                mCcpHelper.getDevice().setOnIMListener(this);
            }
            Log4Util.d(TAG, "[onInitialized] sdk init success. done");
        }
    }

    @Override
    public void onConnected() {
        // Set before the callback and the broadcast, so a registerCCP call from either returns
        // early with 8192.
        registerCCPSuccessful = true;
        LogCat.d("registerCCP     register successful, developer can show notification to user  云通讯注册成功");
        Log4Util.d(TAG, "[VoiceHelper - onConnected]Connected on the cloud communication platform success..");
        if(mCallback != null){
            mCallback.onRegistResult(8192, "Connected on the cloud communication platform success");
            mCallback = null;
        }
        Intent intent = new Intent("com.voice.demo.INTENT_CONNECT_CCP");
        sendBroadcast(intent);
    }

    /**
     * Every disconnect clears the flag and answers a pending callback with 8193 and the reason
     * text; the broadcast then depends on the reason.
     */
    @Override
    public void onDisconnect(Reason error) {
        Log4Util.d(TAG, "onDisconnect. reason = " + error);
        LogCat.d("云通讯 断开链接了");
        registerCCPSuccessful = false;
        if(mCallback != null){
            mCallback.onRegistResult(8193, error.toString());
            mCallback = null;
        }
        if (error == Reason.KICKEDOFF) {
            Log4Util.d(TAG, "Login account in other places.");
            // Persisting the flag makes every later registerCCP call return with 8193 instead of
            // logging in again.
            PreferenceManager.getInstance(this).putSharedBoolean("is_kick_off", true);
            Intent intent = new Intent("com.voice.demo.INTENT_KICKEDOFF");
            sendBroadcast(intent);
        } else if(error == Reason.INVALIDPROXY){
            Log4Util.d(TAG , error.getValue());

            Intent intent = new Intent("com.voice.demo.INTENT_INVALIDPROXY");
            sendBroadcast(intent);
        } else {
            // Generic disconnects broadcast at most once per five minutes (300000 ms). Example:
            // first disconnect at time T broadcasts, since currentTime is 0, and stores T; one at
            // T+60000 is quiet; one at T+300001 broadcasts and stores that time.
            if (currentTime == 0 || (System.currentTimeMillis() - currentTime) > 5 * 60 * 1000) {
                Intent intent = new Intent("com.voice.demo.INTENT_DISCONNECT_CCP");
                sendBroadcast(intent);
                currentTime = System.currentTimeMillis();
            }
        }

    }

    @Override
    public void onFirewallPolicyEnabled() {
        Log4Util.d(TAG, "onFirewallPolicyEnabled.");
        Intent intent = new Intent("com.voice.demo.INTENT_P2P_ENABLED");
        sendBroadcast(intent);
    }

    @Override
    public void onReceiveEvents(CCPEvents event) {
        Log4Util.d(TAG, "onReceiveEvents. events , " + event);
        // Only SYSCallComing is forwarded, as Handler message 8332 with an empty Bundle; other
        // events are just logged.
        if (event == CCPEvents.SYSCallComing) {
            Bundle params = new Bundle();
            sendTarget(8332, params);
        }
    }

    @Override
    public void onFinishedPlaying() {
        Log4Util.d(TAG, "[onFinishedPlaying ] MediaPlayManager play is stop ..");

        Bundle params = new Bundle();
        // Completion is reported twice: as Handler message 8236 and as a broadcast.
        sendTarget(8236, params);

        Intent intent = new Intent("com.voice.demo.INTENT_VOICE_PALY_COMPLETE");
        sendBroadcast(intent);
    }

    @Override
    public void onRecordingAmplitude(double amplitude) {
        Log4Util.d(TAG, "onRecordingAmplitude. amplitude , " + amplitude);
        Bundle params = new Bundle();
        // The amplitude travels under this Bundle key in Handler message 8221.
        params.putDouble("com.ccp.phone.amplitude", amplitude);
        sendTarget(8221, params);
    }

    @Override
    public void onRecordingTimeOut(long time) {
        Log4Util.d(TAG, "onRecordingTimeOut. mills , " + time);
        Bundle params = new Bundle();
        params.putLong("mills", time);
        sendTarget(8234, params);
    }

    /**
     * Sent text with an empty creation date is dropped. Sent text whose decoded user data has type
     * 7 is deleted from local storage and not forwarded. Everything else goes out as Handler
     * message 8330 with the reason code and the message.
     */
    @Override
    public void onSendInstanceMessage(CloopenReason status, InstanceMsg instanceMsg) {
        Log4Util.d(TAG, "[onSendInstanceMessage ] on send Instance Message that reason .. " + status);
        if (instanceMsg == null) {
            return;

        }
        if (instanceMsg instanceof IMTextMsg) {//时间戳为空的文本消息不处理
            if (TextUtils.isEmpty(((IMTextMsg) instanceMsg).getDateCreated())) {
                return;
            }
        }
        if (instanceMsg instanceof IMTextMsg) {//系统提示消息发送后从本地删除
            IMTextMsg textMsg = (IMTextMsg) instanceMsg;
            // User data travels encoded; it is decoded, then parsed with Gson, and a parse that
            // yields null skips the type-7 check.
            String userDataStr = EncodeUtil.decode(textMsg.getUserData());
            if (!TextUtils.isEmpty(userDataStr)) {
                CCPUserData userData = GsonUtil.fromJson(userDataStr, CCPUserData.class);
                if (userData != null && userData.type == 7) {
                    try {
                        CCPSqliteManager.getInstance().deleteIMMessageByMessageId(textMsg.getMsgId());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
        Bundle params = new Bundle();
        params.putInt("com.ccp.phone.reason", status.getReasonCode());
        params.putSerializable("com.ccp.phone.mediamsg", instanceMsg);
        sendTarget(8330, params);
    }

    /**
     * The download's local path is the key under which onReceiveInstanceMessage parked the message
     * detail, so this lookup finds that entry. The cast holds for entries put by this class.
     */
    @Override
    public void onDownloadAttached(CloopenReason status, String filePath) {
        Log4Util.d(TAG, "[onDownloadAttachmentFiles ]  reason " + status.getReasonCode() + " , fileName= " + filePath);
        showToastMessage(status);

        IMChatMessageDetail rMediaInfo = (IMChatMessageDetail) getMediaData(filePath);
        try {
            if (!status.isError()) {
                if (rMediaInfo != null) {
                    // On success the detail is stored, its receipt is confirmed to the SDK by
                    // message ID, and it is passed to showNotification. With no device, the
                    // confirm is skipped and registration is retried.
                    String[] msgId = {rMediaInfo.getMessageId()};
                    CCPSqliteManager.getInstance().insertIMMessage(rMediaInfo);
                    if(mCcpHelper.getDevice() != null){
                        mCcpHelper.getDevice().confirmIntanceMessage(msgId);
                    } else {
                        registerCCP(null);
                    }
                    showNotification(rMediaInfo);
                }
            } else {
                if (rMediaInfo != null) {
                    NetworkUtil.isNetworkAvailable(this);
                }
            }
            // The parked entry is removed after success or failure. An exception from the insert
            // or the confirm jumps past this line and leaves it in the map.
            removeMediaData(filePath);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveInstanceMessage(InstanceMsg instanceMsg) {

        // The broadcast goes out before the null check, so every callback sends "new_message",
        // even one with no message.
        Intent i = new Intent("new_message");
        sendBroadcast(i);//收到新消息  发送广播
        Log4Util.d(TAG, "[onReceiveInstanceMessage ] " + instanceMsg);

        if (instanceMsg == null) {
            return;
        }
        if(TextUtils.isEmpty(mVoipId)){
            mVoipId = Account.getInstance(SecretApplication.getInstance()).getVoipId();
            if(mVoipId == null){
                mVoipId = "";
            }
        }
        // Only attachment and text messages go further; any other InstanceMsg type returns here.
        if (!(instanceMsg instanceof IMAttachedMsg) && !(instanceMsg instanceof IMTextMsg)) {
            return;

        }

        if (instanceMsg instanceof IMAttachedMsg) {

            IMAttachedMsg attachedMsg = (IMAttachedMsg) instanceMsg;
            String sender = attachedMsg.getSender();
            String receiver = attachedMsg.getReceiver();

            if (TextUtils.isEmpty(receiver)) {
                return;
            }
            String sessionId = null;

            // The session is the other party when the message was addressed to this user, else the
            // receiver. Example: own ID "A", sender "B": receiver "A" gives session "B"; receiver
            // "G" gives session "G".
            if (mVoipId.equals(receiver)) {
                sessionId = sender;
            } else {
                sessionId = receiver;
            }

            // The local name is everything after "fileName=" in the URL. If the marker is missing,
            // indexOf gives -1, so the substring starts at 8 and drops the URL's first 8
            // characters.
            int index = attachedMsg.getFileUrl().indexOf("fileName=");
            String newPath = attachedMsg.getFileUrl().substring(index + "fileName=".length(), attachedMsg.getFileUrl().length());
            File voiceFile = new File(SecretApplication.getInstance().getVoiceStore(), newPath);
            // The canonical file must lie under the voice store. A name such as "../x" that
            // resolves outside it drops the message before anything is stored or downloaded.
            if (!isInsideFolder(new File(SecretApplication.getInstance().getVoiceStore(), "."), voiceFile)) {
                return;
            }
            String amrFile = voiceFile.getAbsolutePath();
            String messageContent = attachedMsg.getFileUrl().substring(index + "fileName=".length(), attachedMsg.getFileUrl().length());

            IMChatMessageDetail mIMChatMessageDetail = null;


            // Extension "amr" gives type 4 with no content; any other extension gives type 2 with
            // the file name as content. A parsed user-data type overrides either.
            if ("amr".equals(attachedMsg.getExt())) {
                mIMChatMessageDetail = IMChatMessageDetail.getGroupItemMessageReceived(attachedMsg.getMsgId(), 4, sessionId, sender);
            } else {
                mIMChatMessageDetail = IMChatMessageDetail.getGroupItemMessageReceived(attachedMsg.getMsgId(), 2, sessionId, sender);
                mIMChatMessageDetail.setMessageContent(messageContent);
            }

            mIMChatMessageDetail.setFileExt(attachedMsg.getExt());
            mIMChatMessageDetail.setFileUrl(attachedMsg.getFileUrl());
            mIMChatMessageDetail.setFilePath(amrFile);
            String userDataStr = EncodeUtil.decode(attachedMsg.getUserData());
            if (!TextUtils.isEmpty(userDataStr)) {
                CCPUserData userData = GsonUtil.fromJson(userDataStr, CCPUserData.class);
                if (userData != null) {
                    mIMChatMessageDetail.mUserData = userData;
                    mIMChatMessageDetail.setMessageType(userData.type);
                }
            }

            mIMChatMessageDetail.setUserData(userDataStr);
            mIMChatMessageDetail.setDateCreated(attachedMsg.getDateCreated());
            mIMChatMessageDetail.isChunked = attachedMsg.isChunked();

            // Parked before the download starts, under the same absolute path given to
            // DownloadInfo, so onDownloadAttached can look it up.
            putMediaData(amrFile, mIMChatMessageDetail);

            ArrayList<DownloadInfo> dLoadList = new ArrayList<DownloadInfo>();
            dLoadList.add(new DownloadInfo(attachedMsg.getFileUrl(), amrFile, attachedMsg.isChunked()));
            if (mCcpHelper.getDevice() != null) {
                mCcpHelper.getDevice().downloadAttached(dLoadList);//下载附件回调 onDownloadAttached
            } else {
                // With no device the download is not requested and the parked entry stays;
                // registerCCP(null) tries to reconnect.
                registerCCP(null);
            }

        } else if (instanceMsg instanceof IMTextMsg) {
            IMTextMsg textMsg = (IMTextMsg) instanceMsg;
            String sender = textMsg.getSender();
            String message = textMsg.getMessage();
            String receiver = textMsg.getReceiver();


            if (mVoipId.equals(sender)) {
                return;//屏蔽自己发的消息的回调

            }
            String sessionId = null;

            if (mVoipId.equals(receiver)) {
                sessionId = sender;
            } else {
                sessionId = receiver;
            }

            // Plain text starts as type 1, and a parsed user-data type replaces it.
            int messageType = 1;
            IMChatMessageDetail mIMChatMessageDetail = IMChatMessageDetail.getGroupItemMessageReceived(textMsg.getMsgId(), messageType, sessionId, sender);
            String userDataStr = EncodeUtil.decode(textMsg.getUserData());
            if (!TextUtils.isEmpty(userDataStr)) {
                CCPUserData userData = GsonUtil.fromJson(userDataStr, CCPUserData.class);
                if (userData != null) {
                    mIMChatMessageDetail.setMessageType(userData.type);
                    mIMChatMessageDetail.mUserData = userData;

                    // A type-7 notice addressed to this user is hidden. Its Base64 body is
                    // compared with two fixed strings to set or clear the blacklist state in
                    // CcpChatController.
                    if (userData.type == 7 && mVoipId.equals(receiver)) {
                        userData.hide = true;
                        String temp = new String(Base64Utils.decode(message));
                        if ("msg_notice_add_black".equals(temp)) {
                            CcpChatController.setInBlack(false);//加黑名单
                        } else if ("msg_notice_remove_black".equals(temp)) {
                            CcpChatController.removeBlack(false);//移除黑名单
                        }
                    }
                }
            }
            // Type-7 messages go no further: they are neither stored nor notified here.
            if (mIMChatMessageDetail.getMessageType() != 7) {//系统消息不通知
                mIMChatMessageDetail.setMessageContent(message);
                mIMChatMessageDetail.setDateCreated(textMsg.getDateCreated());
                mIMChatMessageDetail.setUserData(userDataStr);
                showNotification(mIMChatMessageDetail);
            }
        }
    }

    /*缓存消息；在当前聊天界面或会话列表界面时广播刷新，否则按设置振动并显示通知
    */
    private void showNotification(IMChatMessageDetail mIMChatMessageDetail) {
        // A message with no session ID is neither stored nor announced.
        if (mIMChatMessageDetail == null || TextUtils.isEmpty(mIMChatMessageDetail.getSessionId())) {
            return;
        }
        boolean chatActivityForegroundFlag = PreferenceManager.getInstance(CcpDaemonService.this).getSharedBoolean("key_chat_activity_foreground", false);
        String sharedString = PreferenceManager.getInstance(CcpDaemonService.this).getSharedString("key_chat_current_voipid", "");
        Intent mIntent = new Intent("com.voice.demo.INTENT_IM_RECIVE");

        mIntent.putExtra("groupId", mIMChatMessageDetail.getSessionId());

        // Bet messages carry their message ID in the broadcast. Type 1001 gets IM state 1; other
        // bet types are hidden when isReceiveBet holds.
        boolean isBet = IMChatMessageDetail.isBet(mIMChatMessageDetail.getMessageType());
        if (isBet) {
            mIntent.putExtra("message", mIMChatMessageDetail.getMessageId());
            if (mIMChatMessageDetail.getMessageType() == 1001) {
                mIMChatMessageDetail.setImState(1);
            } else {
                if (mIMChatMessageDetail.isReceiveBet()) {
                    mIMChatMessageDetail.mUserData.hide = true;
                }
            }

        }

        // Storing comes before any broadcast or notification. A failed insert ends the method, so
        // screens are never refreshed for a message that was not saved.
        try {
            CCPSqliteManager.getInstance().insertIMMessage(mIMChatMessageDetail);//消息缓存到本地
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }


        // Example: chat screen in the foreground with current ID "B", message session "C": the
        // condition fails, so the user is alerted instead of the screen being refreshed.
        if (chatActivityForegroundFlag && (mIMChatMessageDetail.getSessionId().equals(sharedString) || TextUtils.isEmpty(sharedString))) {//正在当前聊天界面或会话列表界面，广播刷新
            sendBroadcast(mIntent);
        } else {//不在主界面/当前群
            // Outside the open chat, bet messages are still broadcast, flagged justBet.
            if (isBet) {
                mIntent.putExtra("justBet",true);
                sendBroadcast(mIntent);
            }
            // Both switches default to true. Vibration also needs the chat screen to be out of the
            // foreground, so a message for another session while chatting notifies without
            // vibrating.
            boolean isRemind = Pref.getUser().getBoolean("msgPush", true);
            boolean isSound = Pref.getUser().getBoolean("msgPushSound", true);
            if(!chatActivityForegroundFlag && isRemind && isSound){
                CCPVibrateUtil.getInstace().doVibrate();
            }
            if(isRemind){
                Intent intent = new Intent(this, GroupChatActivity.class);
                User targetUser = new User();
                // User details are filled in only when the message carried parseable user data.
                if (mIMChatMessageDetail.mUserData != null) {
                    targetUser.userId = mIMChatMessageDetail.mUserData.uid;
                    targetUser.nickName = mIMChatMessageDetail.mUserData.name;
                    targetUser.headImageSign = mIMChatMessageDetail.mUserData.head;
                }
                targetUser.ccpAccount = targetUser.new CCPAccount();
                targetUser.ccpAccount.voipAccount = mIMChatMessageDetail.getSessionId();//发通知的好友id
                intent.putExtra("target_user", targetUser);

                // The notification does not open the chat directly. It carries the chat intent
                // under extra_data in a broadcast to CcpDaemonReceiver with the start_activity
                // action.
                Intent startActivityIntent = new Intent(this, CcpDaemonReceiver.class);
                startActivityIntent.setAction("cxwx.action.start_activity");
                startActivityIntent.putExtra("extra_data", intent);
                // Falls back to the session ID as the title when the message had no parseable user
                // data.
                String title = mIMChatMessageDetail.mUserData != null ? mIMChatMessageDetail.mUserData.name : mIMChatMessageDetail.getSessionId();
                CustomNotifyManager.showNotification(this, title, getString(R.string.received_new_msg), startActivityIntent, true);
            }
        }
    }

    @Override
    public void onConfirmIntanceMessage(final CloopenReason status) {
        Log4Util.d(TAG, "onConfirmIntanceMessage. reason , " + status);

        showToastMessage(status);

    }

    /**
     * Toasts only error statuses that have a non-empty message. The three listed reason codes are
     * silenced, and a null status does nothing.
     */
    private void showToastMessage(final CloopenReason status){
        if(status != null && status.isError()){
            if(status.getReasonCode() == 230007 || status.getReasonCode() == 170017 || status.getReasonCode() == 170016){
                //这些错误码不提示
            }else{
                if (!TextUtils.isEmpty(status.getMessage())) {
                    ToastUtil.shortToast(this,status.getMessage());
                }
            }
        }
    }

    /**
     * Both paths are canonical, so ".." and links are resolved before comparing. The trailing
     * separator stops "/store" from accepting "/store2/x", and the folder itself does not count as
     * inside. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Message.obtain(handler) sets the target, so sendToTarget delivers to CCPHelper's Handler.
     * With no handler, the event is logged and dropped.
     */
    private void sendTarget(int what, Object params){
        Handler handler = CCPHelper.getInstance().getHandler();
        if(handler == null){
            Log4Util.d(TAG, "[VoiceHelper] handler is null, need adapter it.");
        }else {
            Message msg = Message.obtain(handler);
            msg.what = what;
            msg.obj = params;
            msg.sendToTarget();
        }
    }

    /**
     * Static, so parked attachments are shared by every instance of the service. Keys are absolute
     * local file paths, and values are the details waiting for their download callback.
     */
    private static HashMap<String, InstanceMsg> rMediaMsgList = new HashMap<String, InstanceMsg>();
    public InstanceMsg getMediaData(String key) {
        if (key != null) {
            return rMediaMsgList.get(key);
        }
        return null;
    }

    public void putMediaData(String key, InstanceMsg info) {
        if (key != null && info != null) {
            rMediaMsgList.put(key, info);
        }
    }

    public void removeMediaData(String key) {
        if (key != null) {
            rMediaMsgList.remove(key);
        }
    }

    /**
     * Returns the live map itself; changes made through it affect the pending downloads.
     */
    public HashMap<String, InstanceMsg> getMediaMsgList() {
        return rMediaMsgList;
    }

    @Override
    public void onDestroy() {
        Log4Util.d(TAG , "onDestroy. ccp守护进程被杀死");
        // Teardown goes to CCPUtil.exitCCPDemo before the framework's onDestroy runs.
        CCPUtil.exitCCPDemo();
        super.onDestroy();
    }
}
