/*
 * Builds the personal page: a header with the user's scores, a grid of feature entries with unread
 * badges, and a privilege entry. On each resume while logged in, it fetches the profile if none is
 * held or the last fetch is more than five minutes old. It also checks new-message counts with the
 * server and the local store, and continues any pending image upload. When logged out it drops the
 * profile and zeroes every badge. Each updater writes into funcNewsCounts, the array given to the
 * grid adapter, then calls notifyDataSetChanged.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Request;
import com.example.testpic.Bimp;
import com.example.testpic.FileUtils;
import com.google.gson.JsonElement;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.adapter.FuncGVAdapter;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.event.RedPointEvent;
import com.cyvitro.girlsecret.model.NewMessageMode;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.MessageActivity;
import com.cyvitro.girlsecret.ui.page.HomePageHeaderView;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Me extends BaseFragment {

    /**
     * This is the bundle key that tells MySubject which list to show: 100 for my subjects, 101 for
     * favorites and 102 for followed topics.
     */
    public static final String SUBJECT_TYPE = "SUBJECT_TYPE";

    private HomePageHeaderView mHeaderView;
    private GridView mGVFunc;
    private FuncGVAdapter funcGVAdapter;
    private TextView mTVPrivilege;

    /**
     * This is true between onPause and onResume. The receiver uses it to post a RedPointEvent only
     * while this page is not in the foreground.
     */
    private boolean isOnPause = false;
    //ccp
    InternalReceiver internalReceiver = null;
    public static final String INTETN_ACTION_CCP_NEW_MESSAGE = "new_message";
    /**
     * Set on every successful profile response. With the 300000 ms interval, a fetch at
     * t=1,000,000 blocks a refetch on resume until t passes 1,300,000.
     */
    private long lastGetUserInfoTime = 0;
    private long intervalGetUserInfoTime = 5 * 60 * 1000;
    /**
     * Badge text for the eight grid slots. In this class only slots 0, 1, 2 and 4 are ever set to
     * anything but "0".
     */
    private String[] funcNewsCounts = new String[]{"0", "0", "0", "0", "0", "0", "0", "0"};
    private UpImageCallBack mUpImageCallBack;
    /**
     * The position in Bimp.drr of the next image to upload. 0 means no batch is in progress, which
     * is the only case in which onResume starts one.
     */
    private int mCurrentImageIndex = 0;
    private User userFromNet;
    /**
     * These indices into funcNewsCounts must match the grid slot order the adapter uses.
     */
    private final int INDEX_FUNC_MYNEWS = 0;
    private final int INDEX_FUNC_MYLETTER = 1;
    private final int INDEX_FUNC_MYFRIEND = 2;
    private final int INDEX_FUNC_FOLLOWTOPIC = 4;
    /**
     * A cached copy of the "AllSignInData" preference. "-1" means nothing is stored yet.
     */
    private String mAllSignInData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentfilter = new IntentFilter(INTETN_ACTION_CCP_NEW_MESSAGE);
        // The receiver is created only once per instance, but it is registered on every onCreate
        // with the same filter.
        if (internalReceiver == null) {
            internalReceiver = new InternalReceiver();
        }
        getContext().registerReceiver(internalReceiver, intentfilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.me, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView = (HomePageHeaderView) view.findViewById(R.id.homehead_view_me);
        mGVFunc = (GridView) view.findViewById(R.id.gv_function_me);
        mTVPrivilege = (TextView) view.findViewById(R.id.tv_privilege_me);

        funcGVAdapter = new FuncGVAdapter(getContext(), funcNewsCounts);
        mGVFunc.setAdapter(funcGVAdapter);
        mHeaderView.setFragment(this);
        // The header starts with no user until the first profile response or onResume supplies
        // one.
        mHeaderView.setUserInfo(null, true);
        setListeners(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        isOnPause = false;
        if (isLogin()) {
            // A fetch happens when no profile is held yet or the held one is older than the
            // interval.
            if (userFromNet == null || System.currentTimeMillis() > lastGetUserInfoTime + intervalGetUserInfoTime) {
                requestUserInfo();
            }
            if (userFromNet != null) {
                // The held profile takes UserManager's current cover sign, so the header redraw
                // below shows the latest cover even without a refetch.
                userFromNet.getHeadCoverInfo().setCoverImageSign(UserManager.getCoverImageSign());
            }
            getNewMessageNumber();
            if (mCurrentImageIndex == 0) {
                upLoadImage();
            }
        } else {
            // On logout the profile is dropped and every badge is reset to "0" in place.
            userFromNet = null;
            if (funcNewsCounts != null) {
                for (int i = 0; i < funcNewsCounts.length; i++) {
                    funcNewsCounts[i] = "0";
                }
            }
        }
        // This runs in both branches. It gets null when logged out, or before the first fetch
        // returns, which shows the default header and privilege text.
        initView(userFromNet);
    }

    private void initView(User userInfo) {
        mHeaderView.setUserInfo(userInfo, true);
        // The adapter is refreshed first so badge changes show even when userInfo is null.
        funcGVAdapter.notifyDataSetChanged();
        if (null != userInfo) {
            mHeaderView.setDevelopeScore(userInfo.allDew);
            mHeaderView.setSignScore(userInfo.userSignCount);
            mHeaderView.setTaskScore(userInfo.userTaskCount);
            mHeaderView.setGoldScore(userInfo.allMoney);

            // "P" and "R" share one text. A status not listed here leaves the privilege text as it
            // was.
            if ("none".equals(userInfo.rightStatus)) {
                mTVPrivilege.setText(ResUtil.getString(R.string.my_right));
            } else if ("N".equals(userInfo.rightStatus)) {
                mTVPrivilege.setText(ResUtil.getString(R.string.my_right_apply));
            } else if ("P".equals(userInfo.rightStatus) || "R".equals(userInfo.rightStatus)) {
                mTVPrivilege.setText(ResUtil.getString(R.string.my_right_apply_pass));
            } else if ("F".equals(userInfo.rightStatus)) {
                mTVPrivilege.setText("女生特权未通过");
            }
        } else {
            mTVPrivilege.setText(ResUtil.getString(R.string.my_right));
        }
    }

    private void setListeners(View view) {
        view.findViewById(R.id.ll_girl_privilege_me).setOnClickListener(this);
        mGVFunc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                if (!isLogin()) {
                    // After a successful login, the same click is replayed with id 0 so the chosen
                    // entry opens. A failed login does nothing.
                    toLogin(new UserManager.LoginCallback() {

                        public void onLoginSuccess(UserInfo userInfo) {
                            onItemClick(parent, view, position, 0);
                        }

                        @Override
                        public void onLoginFailed(int errCode, String errMsg) {
                        }
                    });
                } else {
                    Bundle bundle = new Bundle();
                    // 触发点击的tag对应的是String.xml中声明的ID
                    int funcName = ((Integer) view.getTag());

                    {
                        // Grid position is not used here. The match is on the resource id from the
                        // tag, and ids with no case are ignored.
                        switch (funcName) {
                            case R.string.my_subject:
                                bundle.putInt(SUBJECT_TYPE, 100);
                                bundle.putString("title", "我的心事");
                                startFragment(MySubject.class, bundle);
                                break;
                            case R.string.my_favo:
                                bundle.putInt(SUBJECT_TYPE, 101);
                                bundle.putString("title", "我的收藏");
                                startFragment(MySubject.class, bundle);
                                break;

                            case R.string.my_id:
                                ToastUtil.shortToast(getContext(), "我的蜜蜜ID:" + UserManager.getUserId());
                                break;

                            case R.string.my_friend:
                                // MyFriend receives the server command it should call to load its
                                // list.
                                bundle.putString("cmd", "Friend.getFriendList");
                                startFragment(MyFriend.class, bundle);
                                break;

                            case R.string.my_friends_dynamic:
                                startFragment(FriendsDynamicFragment.class);
                                break;

                            case R.string.my_msg:
                                startFragment(MeMessage.class);
                                break;

                            case R.string.my_letter:
                                Intent intent = new Intent(getContext(), MessageActivity.class);
                                startActivity(intent);
                                break;

                            case R.string.my_follow_topic:
                                bundle.putInt(SUBJECT_TYPE, 102);
                                bundle.putString("title", "我关注的话题");
                                startFragment(MySubject.class, bundle);
                                break;

                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_setting) {
            startFragment(Setting.class);
            // A statistics event is logged only for the settings click.
            StatisticsUtil.onEvent(getActivity(), "me_setting_click");
        } else if (id == R.id.ll_girl_privilege_me) {
            // Both branches open the same privilege page; a logged-out user must log in first, and
            // a failed login ends silently.
            if (!UserManager.isLogin()) {
                UserManager.toLogin(getActivity(), new UserManager.LoginCallback() {
                    @Override
                    public void onLoginSuccess(UserInfo userInfo) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", Constants.Right_URL);
                        startFragment(RightWebView.class, bundle);
                    }

                    @Override
                    public void onLoginFailed(int errCode, String errMsg) {

                    }
                });
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("url", Constants.Right_URL);
                startFragment(RightWebView.class, bundle);
            }
        }
    }

    @Override
    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
        super.onResponseSucceed(request, data);
        // The timestamp is set before parsing, so even a response that parses to null holds off
        // the next fetch for the interval.
        lastGetUserInfoTime = System.currentTimeMillis();

        User user = User.parse(data.jsonString());
        // Only the listed fields are merged into the stored UserInfo. The sex field is copied only
        // when non-empty, so a blank server value never clears the local one.
        if (null != user) {
            UserInfo localUserInfo = UserManager.getUserInfo();
            localUserInfo.setAlbums(user.albums);
            localUserInfo.setVisitList(user.visitList);
            localUserInfo.setRightStatus(user.rightStatus);
            localUserInfo.setFeatureX(user.featureX);
            localUserInfo.setCoverImageSign(user.getHeadCoverInfo().getImageSign());
            if (!TextUtils.isEmpty(user.sex)) {
                localUserInfo.setSex(user.sex);
            }
            userFromNet = user;

            UserManager.saveUserInfo(localUserInfo);
            initView(user);
        }
        // This pairs with showLoading in requestUserInfo and runs whether or not parsing produced
        // a user.
        hideLoading();
    }

    @Override
    public boolean isLoadingShow() {
        // The loading indicator is shown only for logged-in users, the only case in which a
        // profile is requested.
        return isLogin();
    }

    @Override
    public void onPause() {
        super.onPause();
        isOnPause = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(internalReceiver);
    }

    private class InternalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The unread count is read again from the local store on each broadcast, not
            // incremented.
            funcNewsCounts[INDEX_FUNC_MYLETTER] = CCPSqliteManager.getInstance().queryTotalUnreadNum() + "";
            // The red point is posted only while paused and when the count is neither empty nor
            // "0".
            if (isOnPause && !TextUtils.isEmpty(funcNewsCounts[INDEX_FUNC_MYLETTER]) && !"0".equals(funcNewsCounts[INDEX_FUNC_MYLETTER])) {
                EventBus.getDefault().post(new RedPointEvent());
            }

            // The receiver is registered in onCreate, before onViewCreated creates the adapter, so
            // a broadcast can arrive while it is still null.
            if (null != funcGVAdapter) {
                funcGVAdapter.notifyDataSetChanged();
            }
        }
    }

    private void getNewMessageNumber() {
        // The letter badge comes from the local store, while the other badges come from the server
        // response below.
        funcNewsCounts[INDEX_FUNC_MYLETTER] = CCPSqliteManager.getInstance().queryTotalUnreadNum() + "";
        showSignNewImage();
        String commentMaxId = Pref.getUserFriend().getString("MeMessagecommentMaxMessageId", "0");
        String opinionMaxId = Pref.getUserFriend().getString("MeMessageopinionMaxMessageId", "0");
        String systemMaxId = Pref.getUserFriend().getString("MeMessagesystemMaxMessageId", "0");
        String friendApplyMaxId = Pref.getUserFriend().getString("FriendApplyMaxId", "0");
        String topicFollogMaxId = Pref.getUserFriend().getString("MeMessagetopicFollowMaxMessageId", "0");
        String isFlowerFearyTimeMaxId = Pref.getUserFriend().getString("isFlowerFearyTime", "0");
        // maxIds and groups line up by position across seven entries. The five message ids fill
        // comment through topicFollow, the isFlowerFearyTime value goes with dew, and a fixed 0
        // goes with task. Missing preferences send "0", so with no stored ids the list is
        // "0,0,0,0,0,0,0".
        ParamBuild param = ParamBuild.create().add("cmd", "Secret.checkNewMessage").add("ownerUserId",
                UserManager.getUserId()).add("maxIds", commentMaxId + "," + opinionMaxId + "," + systemMaxId + "," + friendApplyMaxId + "," + topicFollogMaxId + "," + isFlowerFearyTimeMaxId + ",0").add("groups", "comment,opinion,system,friend,topicFollow,dew,task");
        BaseApi.requestApi(param, new BaseGirlListener() {

            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                NewMessageMode parse = NewMessageMode.parse(data.res);
                mHeaderView.setDevelopeNew(parse.getDew());
                mHeaderView.setTaskNew(parse.getTask());
                // Three counts share the news slot. For example, 60 comments, 30 system messages
                // and 20 opinions give 110, shown as "99+".
                int newMsgNum = parse.getCommentInt() + parse.getSystemInt() + parse.getOpinionInt();
                funcNewsCounts[INDEX_FUNC_MYNEWS] = formatNewsNum(newMsgNum);
                funcNewsCounts[INDEX_FUNC_MYFRIEND] = formatNewsNum(parse.getFriendInt());
                funcNewsCounts[INDEX_FUNC_FOLLOWTOPIC] = formatNewsNum(parse.getTopicFollowInt());
                funcGVAdapter.notifyDataSetChanged();
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private void showSignNewImage() {
        // Today is formatted as an eight-digit yyyyMMdd string. The sign badge shows when that
        // string does not occur anywhere in the stored sign-in data.
        SimpleDateFormat mDataFormat = new SimpleDateFormat("yyyyMMdd");
        final String today = mDataFormat.format(new Date());
        mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
        // With no stored data, the sign-in data is requested first, and the preference is read
        // again once the request succeeds.
        if ("-1".equals(mAllSignInData)) {
            SecretApplication.sendApiForSign(UserManager.getUserId() + "", new SecretApplication.SendApiForSignListener() {

                @Override
                public void onResponseSucceed() {
                    mAllSignInData = Pref.getUser().getString("AllSignInData", "-1");
                    mHeaderView.setSignNew(!mAllSignInData.contains(today));
                }
            });
        } else {
            mHeaderView.setSignNew(!mAllSignInData.contains(today));
        }
    }

    /**
     * Uploads the images in Bimp.drr one at a time. Each success adds the image to the album by
     * its sign, moves the index on, and either starts the next upload or ends the batch.
     */
    private class UpImageCallBack extends BaseRequestCallBack {

        protected void onResponseSucceed(ApiResponse data) {
            JsonElement jsonSign = data.getRes().getAsJsonObject().get("sign");
            upImageToAlbum(jsonSign.getAsString());
            mCurrentImageIndex = mCurrentImageIndex + 1;
            // Once the index equals the list size, every image is done. The Bimp lists and max are
            // cleared, the directory is deleted, and the index returns to 0 so a later resume can
            // start a new batch.
            if (Bimp.drr.size() == mCurrentImageIndex) {
                Bimp.bmp.clear();
                Bimp.drr.clear();
                Bimp.max = 0;
                FileUtils.deleteDir();
                mCurrentImageIndex = 0;
                upImageComplete();
            } else {
                BaseApi.upImage(Bimp.drr.get(mCurrentImageIndex), mUpImageCallBack);
            }
        }

        private void upImageToAlbum(String sign) {
            BaseApi.requestApi(ParamBuild.create().add("cmd", "Albums.add").add("ownerUserId", UserManager.getUserId()).add("imageSign", sign).add("isIcon", 1), new BaseGirlListener() {
                @Override
                protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                    // Each album addition triggers a fresh profile request so the new image shows
                    // in the header.
                    requestUserInfo();
                }
            });
        }
    }

    private void upImageComplete() {
    }


    private String formatNewsNum(int newsNum) {
        // Badges cap at two digits: 99 shows as "99" and 100 as "99+".
        return newsNum > 99 ? "99+" : newsNum + "";
    }

    private void upLoadImage() {
        if (mUpImageCallBack == null) {
            mUpImageCallBack = new UpImageCallBack();
        }
        // With an empty list nothing is sent, and the index stays 0.
        if (Bimp.drr.size() > 0) {
            BaseApi.upImage(Bimp.drr.get(mCurrentImageIndex), mUpImageCallBack);
        }
    }

    private void requestUserInfo() {
        showLoading();
        // Passing this fragment as the listener routes the reply to its onResponseSucceed, which
        // merges the profile and hides the loading indicator.
        BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getUser2").add("ownerUserId", UserManager.getUserId()), this);
    }
}
