/*
 * Opens a one-to-one chat screen with a target user after three checks pass: the account is logged
 * in, the cloud-communication client is registered, and the server's Letter.checkAuth command has
 * replied. toChatWith stores the context and the target in static fields, then calls registerCCP
 * or checkAuth directly. The checkAuth callbacks start GroupChatActivity and clear those fields.
 * The block status from the server is held in static fields and copied to preferences under
 * ccp_chat_status and ccp_chat_status_tip, where initBlackStatus, setInBlack, removeBlack and
 * isInBlack restore, change and query it.
 */
package com.cyvitro.girlsecret.ccp.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.CCPHelper;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.cyvitro.girlsecret.ccp.group.GroupChatActivity;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PreferenceManager;
import com.cyvitro.girlsecret.utils.ToastUtil;

public final class CcpChatController {

    //私信状态。err.letter.blackBlock，err.letter.blackBlocked，err.letter.bothBlackBlock
    public static String mChatStatus;
    /**
     * Text shown for the current status. It is empty whenever mChatStatus is cleared.
     */
    public static String mErrorTip;

    /**
     * The chat being opened is held in static fields shared across the async steps, so a second
     * toChatWith before the reply overwrites the first call's context and target.
     */
    private static Context mContext;
    private static User mTargetUser;


    /**
     * A single loading dialog is shared by registerCCP and checkAuth, and each callback dismisses
     * it and sets it to null before moving on.
     */
    private static Dialog mLoadingDialog;

    /**
     * Holds static members only, so it is never instantiated.
     */
    private CcpChatController() {

    }

    /**
     * 单聊
     *
     * @param context 参数为空则context中无法弹出Dialog
     * @param user    单聊对象
     */
    public static void toChatWith(Context context, User user) {
        Log4Util.d("CcpChatController", "toChatWith. user = " + user);
        mTargetUser = user;
        // A null context falls back to the application context, which cannot host dialogs. The
        // original context argument, not mContext, is what gets passed to registerCCP and
        // checkAuth.
        if (context == null) {
            mContext = SecretApplication.getInstance().getApplicationContext();
        } else {
            mContext = context;
        }

        // Runs before any validation, so the is_kick_off flag is removed even when the chat then
        // fails to start.
        PreferenceManager.getInstance(mContext).removeShare("is_kick_off");
        // The target needs both a userId and a voipAccount. If either is missing, the user sees a
        // toast and no request is sent.
        if (mTargetUser == null || TextUtils.isEmpty(mTargetUser.userId) || mTargetUser.ccpAccount == null
                || TextUtils.isEmpty(mTargetUser.ccpAccount.voipAccount)) {
            ToastUtil.shortToast(mContext, mContext.getString(R.string.start_chat_failed));
            return;
        }

        // When the account is not logged in, the method returns with no toast and leaves mContext
        // and mTargetUser set.
        Account account = Account.getInstance(context);
        if (!account.isLogin()) {
            Log4Util.d("CcpChatController", "toChatWith. 未登录");
            return;
        }

        CCPHelper helper = CCPHelper.getInstance();
        // isOnLine() false leads to registerCCP, and true goes straight to checkAuth.
        if (!helper.isOnLine()) {
            Log4Util.d("CcpChatController", "toChatWith. 已登录，未注册云通讯");
            registerCCP(context);
        } else {
            Log4Util.d("CcpChatController", "toChatWith. 已登录，已注册云通讯");
            checkAuth(context);
        }
    }

    private static void registerCCP(final Context context) {
        // Drops a dialog left from an earlier attempt so that two are never stacked.
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }

        CcpDaemonService service = CcpDaemonService.getService();
        if (service != null) {
            if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                mLoadingDialog = DialogUtils.getLoadingDialog(context);
                mLoadingDialog.show();
            }
            service.registerCCP(new CCPHelper.RegistCallBack() {
                @Override
                public void onRegistResult(int reason, String errorMsg) {
                    if (mLoadingDialog != null) {
                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                        mLoadingDialog = null;
                    }

                    // Only reason 8192 continues to checkAuth. Any other reason shows errorMsg as
                    // a toast, and the chat is not opened.
                    if (reason == 8192) {
                        checkAuth(context);
                    } else {
                        ToastUtil.shortToast(context, errorMsg);
                    }
                }
            });
        } else {
            // With no running service it is launched and the auth check goes ahead; the chat
            // screen registers when it opens without a device.
            CcpDaemonService.launch(context);
            checkAuth(context);
        }
    }

    private static void checkAuth(final Context context) {
        // Like registerCCP, a dialog is shown only when context is a live Activity.
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            mLoadingDialog = DialogUtils.getLoadingDialog(context);
            mLoadingDialog.show();
        }

        // Builds the request with the logged-in user as owner and the stored target as receiver.
        ParamBuild param = ParamBuild.create();
        param.add("cmd", "Letter.checkAuth")
                .add("ownerUserId", UserManager.getUserId())
                .add("receiverId", mTargetUser.userId);

        LogCat.d("request params: owner id = " + UserManager.getUserId()
                + ", target id = " + mTargetUser.userId);

        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse response) {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    mLoadingDialog = null;
                }
                // A successful check clears any stored block status, in memory and in preferences,
                // before the chat opens.
                mChatStatus = "";
                mErrorTip = "";
                PreferenceManager.getInstance(SecretApplication.getInstance()).removeShare("ccp_chat_status");
                PreferenceManager.getInstance(SecretApplication.getInstance()).removeShare("ccp_chat_status_tip");

                // A target id of "0", or a response without extended data for the target, gets the
                // network_error toast even though the request succeeded.
                if (mTargetUser == null || TextUtils.isEmpty(mTargetUser.userId) || "0".equals(mTargetUser.userId)
                        || response == null || response.getExtUser(mTargetUser.userId) == null) {
                    ToastUtil.shortToast(context, R.string.network_error);
                    return;
                }
                // The target is replaced by the server's user object, and that object is what
                // startChatActivity passes to the chat screen.
                mTargetUser = response.getExtUser(mTargetUser.userId);

                CcpChatController.startChatActivity();
                // Cleared only after startChatActivity has read mContext and mTargetUser.
                mContext = null;
                mTargetUser = null;
            }

            @Override
            protected void onResponseError(Request<ApiResponse> request, ApiResponse response) {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    mLoadingDialog = null;
                }

                // 保存服务端返回的私信状态，仍进入聊天界面
                if (response != null && !TextUtils.isEmpty(response.err)
                        && !TextUtils.isEmpty(response.errUserMsg)) {
                    mChatStatus = response.err;
                    mErrorTip = !TextUtils.isEmpty(response.errUserMsg) ? response.errUserMsg
                            : mContext.getString(R.string.start_chat_failed);
                    PreferenceManager.getInstance(SecretApplication.getInstance()).putSharedString("ccp_chat_status", mChatStatus);
                    PreferenceManager.getInstance(SecretApplication.getInstance()).putSharedString("ccp_chat_status_tip", mErrorTip);
                    CcpChatController.startChatActivity();
                } else {
                    // In this case the chat does not open. The server's message is shown, or the
                    // generic failure text when there is none.
                    ToastUtil.shortToast(mContext, response != null && !TextUtils.isEmpty(response.errUserMsg) ? response.errUserMsg
                            : mContext.getString(R.string.start_chat_failed));
                }
                mContext = null;
                mTargetUser = null;
            }

            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                // The base handler runs first. Then the exception message, or the generic text, is
                // shown, and no chat is opened.
                super.onError(request, error);
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    mLoadingDialog = null;
                }
                ToastUtil.shortToast(mContext, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : mContext
                        .getString(R.string.start_chat_failed));
                mContext = null;
                mTargetUser = null;
            }
        });
    }

    private static void startChatActivity() {
        // mContext can be null here because it was cleared earlier, so the application context is
        // used instead. FLAG_ACTIVITY_NEW_TASK allows starting from that non-Activity context.
        if (mContext == null) {
            mContext = SecretApplication.getInstance().getApplicationContext();
        }

        Intent intent = new Intent(mContext, GroupChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("target_user", mTargetUser);
        mContext.startActivity(intent);
    }

    /**
     * Restores the status from preferences, with empty strings as defaults, so a block survives a
     * process restart.
     */
    public static void initBlackStatus() {
        mChatStatus = PreferenceManager.getInstance(SecretApplication.getInstance()).getSharedString("ccp_chat_status", "");
        mErrorTip = PreferenceManager.getInstance(SecretApplication.getInstance()).getSharedString("ccp_chat_status_tip", "");
    }

    /**
     * Adds one block direction and merges it with the current status. True adds blackBlock and
     * false adds blackBlocked; if the other direction is already present, the result is
     * bothBlackBlock. Example: the status is blackBlocked and setInBlack(true) is called, giving
     * bothBlackBlock with the in_your_black_list tip.
     */
    public static void setInBlack(boolean normaLBlack) {
        if (normaLBlack) {
            if ("err.letter.blackBlocked".equals(mChatStatus)) {
                mChatStatus = "err.letter.bothBlackBlock";
            } else {
                mChatStatus = "err.letter.blackBlock";
            }
            mErrorTip = SecretApplication.getInstance().getString(R.string.in_your_black_list);
        } else {
            if ("err.letter.blackBlock".equals(mChatStatus)) {
                mChatStatus = "err.letter.bothBlackBlock";
            } else {
                mChatStatus = "err.letter.blackBlocked";
            }
            // For bothBlackBlock, the in_your_black_list tip takes precedence.
            mErrorTip = SecretApplication.getInstance().getString("err.letter.bothBlackBlock".equals(mChatStatus) ? R.string.in_your_black_list
                    : R.string.in_its_black_list);
        }
        PreferenceManager.getInstance(SecretApplication.getInstance()).putSharedString("ccp_chat_status", mChatStatus);
        PreferenceManager.getInstance(SecretApplication.getInstance()).putSharedString("ccp_chat_status_tip", mErrorTip);
    }

    /**
     * From bothBlackBlock, true leaves blackBlocked and false leaves blackBlock, and the result is
     * saved. Any other status is cleared completely whatever the flag, so removeBlack(false) while
     * the status is blackBlock also clears it.
     */
    public static void removeBlack(boolean normalBlack) {
        if ("err.letter.bothBlackBlock".equals(mChatStatus)) {
            if (normalBlack) {
                mChatStatus = "err.letter.blackBlocked";
                mErrorTip = SecretApplication.getInstance().getString(R.string.in_its_black_list);
            } else {
                mChatStatus = "err.letter.blackBlock";
                mErrorTip = SecretApplication.getInstance().getString(R.string.in_your_black_list);
            }
            PreferenceManager.getInstance(SecretApplication.getInstance()).putSharedString("ccp_chat_status", mChatStatus);
            PreferenceManager.getInstance(SecretApplication.getInstance()).putSharedString("ccp_chat_status_tip", mErrorTip);
        } else {
            mChatStatus = "";
            mErrorTip = "";
            PreferenceManager.getInstance(SecretApplication.getInstance()).removeShare("ccp_chat_status");
            PreferenceManager.getInstance(SecretApplication.getInstance()).removeShare("ccp_chat_status_tip");
        }
    }

    /**
     * True only for blackBlock and bothBlackBlock. The value blackBlocked on its own, an empty
     * status or a null status all give false.
     */
    public static boolean isInBlack() {
        return "err.letter.blackBlock".equals(mChatStatus) || "err.letter.bothBlackBlock".equals(mChatStatus);
    }
}
