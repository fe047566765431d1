/*
 * Fragment for writing a short text and sending it to the server in one of three modes, chosen by
 * the "State" argument: posting a bubble, applying to add a friend, or replying to a comment.
 * onCreateView reads the mode and the current user id. onViewCreated uses the mode to set the
 * title, hint, character limit and error toasts, and builds a ParamBuild preset with the command
 * and ids. A TextWatcher keeps a live counter and trims input past the limit. Tapping tv_ext adds
 * the text as "content", sends the request and routes a successful response to the handler for the
 * mode.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Reward;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

/**
 * 发冒泡
 * 加好友
 * 回复评论
 */
public class SendShortMessage extends BaseFragment {
    /**
     * Inflated once and kept, so later onCreateView calls reuse the same view tree.
     */
    private View mParent;
    private String mWriteHint;
    private Bundle mBundle;
    private String tag;
    /**
     * Argument key whose value must equal one of the three mode strings below, compared with
     * equals.
     */
    public static String State = "State";
    public static String Bubble = "Bubble";//发冒泡
    public static String AddFriend = "AddFriend";//加好友
    public static String Comment = "comment";//回复评论
    private TextView mtvInfo;
    private EditText mWrite;
    /**
     * Built in onViewCreated for the active mode; onClick only adds "content" before sending.
     */
    private ParamBuild param;
    /**
     * Character limit shown in the counter and enforced by the TextWatcher.
     */
    private int maxLength;
    private int mUserId;
    /**
     * Shown by onError when the request fails in transport; set per mode in onViewCreated.
     */
    private String mOnErrorToast;
    /**
     * Shown by onResponseError unless the server reports the hourly limit.
     */
    private String mOnResponseErrorToast;

    @Override
    public boolean isLoadingShow() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only on the first call; afterwards the cached view is returned.
        if (null == mParent)
            mParent = inflater.inflate(R.layout.sendshortmessage_fragment,container,false);
        // A reused view may still be attached to its old container, and Android allows a view only
        // one parent, so it is detached before being returned.
        ViewGroup vg = (ViewGroup) mParent.getParent();
        if (null != vg)
        {
            vg.removeView(mParent);
        }
        // Arguments must be set before the fragment is created, since the bundle is read without a
        // null check here and later in the handlers.
        mBundle = getArguments();
        tag = mBundle.getString(State);
        mUserId = UserManager.getUserId();
        return mParent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mtvInfo = (TextView) view.findViewById(R.id.tv_info);
        mWrite = (EditText) view.findViewById(R.id.ev_write_bubble);
        String title = "";
        String right = "";
        mWriteHint = "";
        mOnResponseErrorToast = "";
        mOnErrorToast = "";
        // Fallback limit that stays in effect only if the tag matches none of the modes.
        maxLength = 1;
        // The edit box takes the full screen width and a quarter of the height, e.g. 480 px on a
        // 1920 px tall screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                DeviceUtil.getScreenWidth(getContext()), DeviceUtil.getScreenHeight(getContext())/4);

        mWrite.setLayoutParams(params);

        if (Bubble.equals(tag)){//发冒泡
            title = ResUtil.getString(R.string.writebubble);
            right = "冒泡";
            mWriteHint = ResUtil.getString(R.string.writebubble_hint);
            maxLength = 24;
            mOnResponseErrorToast = "冒泡失败了";
            mOnErrorToast = "网络不给力～～～冒泡发送失败";
            // The user id comes from onCreateView, which runs before this method.
            param = ParamBuild.create().add("cmd", "Bubble.add")
                    .add("ownerUserId",mUserId);
        }

        if (Comment.equals(tag)){//回复评论
            title = "回复评论";
            right = ResUtil.getString(R.string.publish);
            // The hint quotes the nickname and text of the comment being replied to, both taken
            // from the arguments.
            mWriteHint = "回复@"+mBundle.getString("nickName")+"："+mBundle.getString("commentMessage")+"\n最多输入144字";
            maxLength = 144;
            mOnErrorToast = "网络不给力～回复失败";
            param = ParamBuild.create().add("cmd", "Secret.addSubjectComment")
                    .add("ownerUserId",mUserId)
                    .add("subjectId",mBundle.getString("subjectId"))
                    .add("replytoId",mBundle.getString("targetId"));
        }

        if (AddFriend.equals(tag)){
            title = ResUtil.getString(R.string.addfriend_title);
            right = "申请";
            mWriteHint = ResUtil.getString(R.string.addfriend_hint);
            maxLength = 24;
            mOnErrorToast = "网络不给力～回复失败";
            // Unlike the other modes, this request targets the user passed as "otherUserId".
            param = ParamBuild.create().add("cmd", "Friend.add")
                    .add("ownerUserId",mUserId)
                    .add("otherUserId",mBundle.getString("otherUserId"));
        }



        mWrite.setHint(mWriteHint);
        mWrite.setHintTextColor(ResUtil.getColor(R.color.edit_hint_color));
        setTitleName(title);
        setTitleRightName(right);
        // Starts the counter at zero, e.g. "0/24" in bubble mode.
        mtvInfo.setText("0/" + maxLength);


        mWrite.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length is the String length of the whole text, counted in UTF-16 units.
                mtvInfo.setText(mWrite.getText().toString().length() + "/" + maxLength);
                if (mWrite.getText().toString().length() > maxLength) {

                    // Replacing the text fires onTextChanged again, but the new length equals the
                    // limit, so the nested call only updates the counter; pasting 30 characters
                    // with a limit of 24 ends at "24/24".
                    mWrite.setText(mWrite.getText().toString().subSequence(0, maxLength));
                    CharSequence text = mWrite.getText();
                    // After setText the cursor is moved to the end of the trimmed text so typing
                    // continues where it stopped.
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, text.length());
                    }
                    ToastUtil.shortToast(getContext(),"最多输入"+maxLength+"个字");

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


    }



    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_ext:
                // Whitespace-only input is rejected, but the untrimmed text is what gets sent.
                if (TextUtils.isEmpty(mWrite.getText().toString().trim())){
                    ToastUtil.shortToast(getContext(),ResUtil.getString(R.string.write_null));
                }else {
                    param.add("content",mWrite.getText().toString());
                    BaseApi.requestApi(param, new BaseGirlListener() {
                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            // A success callback without data is treated as a failed request.
                            if (null == data){
                                ToastUtil.shortToast(getContext(),"网络访问失败，请重试");
                            }else{
                                // The tag equals at most one mode, so at most one handler runs.
                                if (Bubble.equals(tag))sendBubbleOnResponseSucceed(data);
                                if (Comment.equals(tag))sendCommentOnResponseSucceed(data);
                                if(AddFriend.equals(tag))sendAddFriendOnResponseSucceed(data);
                                // This finishes the activity after the mode handler, except for
                                // replies, whose handler decides whether the screen stays open.
                                if (!Comment.equals(tag) && getMActivity() != null)
                                    getMActivity().finish();
                            }
                        }

                        @Override
                        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                            super.onResponseError(request, data);

                            // The hourly-limit code from the server gets its own message; any
                            // other error shows the toast chosen for the mode.
                            if (data.err!=null&&"err.user.frequentHourLimit".equals(data.err.toString())){
                                ToastUtil.shortToast(getContext(),ResUtil.getString(R.string.bubble_time_limit));
                            }else {
                                ToastUtil.shortToast(getContext(),mOnResponseErrorToast);
                            }
                        }

                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException error) {
                            super.onError(request, error);
                            // Transport failures show the per-mode network toast after the base
                            // listener's handling.
                            ToastUtil.shortToast(getContext(),mOnErrorToast);
                        }
                    });
                }
                break;

        }
    }

    protected void sendAddFriendOnResponseSucceed(ApiResponse data) {
        // Records when a request to this user was sent, keyed by "addFriend" plus their id.
        long currentTimeMillis = System.currentTimeMillis();
        Pref.getUserFriend().put("addFriend"+mBundle.getString("otherUserId"), currentTimeMillis);
        ToastUtil.shortToast(getContext(),ResUtil.getString(R.string.addfriend_write));
        if (getMActivity()!=null)
            getMActivity().finish();
    }

    protected void sendCommentOnResponseSucceed(ApiResponse data) {
        // The reply counts as accepted only when err reads "ok"; a reward dialog may then be
        // shown.
        if (data.err.toString().equals("ok")){
            boolean isShow = DialogUtils.showGainRainOrGoldDialog(getMActivity(),data.getExtReward());
            // The plain success toast appears only if no reward dialog was shown.
            if (!isShow)ToastUtil.shortToast(getContext(),"回复成功");
            if (getActivity()!=null)
                getMActivity().finish();
        }else {
            // On rejection the server's user message is shown and the screen stays open for
            // another try.
            ToastUtil.shortToast(getContext(),data.errUserMsg);
        }
    }

    /**
     * 发完冒泡得到服务器返回数据，保存奖励和冒泡时间
     */
    protected void sendBubbleOnResponseSucceed(ApiResponse data){
        // A reward of dew or money is saved as "dew:money:describe", e.g. 5 dew and no money give
        // "5:0:" followed by the text; the plain success toast is shown only when neither amount
        // is positive.
        Reward extReward = data.getExtReward();
        if (extReward.getGainDew()>0||extReward.getGainMoney()>0){
            Pref.getUserFriend().put("BubbleTimeReward", extReward.getGainDew()+":"+extReward.getGainMoney()+":"+extReward.getDescribe());
        }else {
            ToastUtil.shortToast(getContext(),ResUtil.getString(R.string.writebubble_write));
        }

        // The send time and the reminder flag are stored on every successful bubble, with or
        // without a reward.
        Pref.getUserFriend().put("BubbleTime", System.currentTimeMillis());
        Pref.getUserFriend().put("IsStartBubbleRemind", true);
    }
}
