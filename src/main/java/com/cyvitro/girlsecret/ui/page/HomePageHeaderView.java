/*
 * A custom RelativeLayout that serves as the header of a user home page. Its layout switches
 * between a logged-out placeholder, the viewer's own page and another user's page, and it fills
 * the profile, features, visitor and album sections from a User model. setUserInfo sets the page
 * mode and user, then initView decides visibility and delegates to the section initialisers.
 * Clicks pass through a login check before opening fragments through the host BaseFragment set by
 * setFragment. A worker thread with a main-thread Handler drops message-board items as sliding
 * "danmaku" rows over the cover, using a shared set of occupied rows.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.example.testpic.TestPicActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.adapter.AlbumAdapter;
import com.cyvitro.girlsecret.adapter.VisitAdapter;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Album;
import com.cyvitro.girlsecret.model.MessageBoard;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.Visit;
import com.cyvitro.girlsecret.model.Visits;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.fragment.AnswerQuestion;
import com.cyvitro.girlsecret.ui.fragment.AwardWebView;
import com.cyvitro.girlsecret.ui.fragment.BaseFragment;
import com.cyvitro.girlsecret.ui.fragment.EditUser;
import com.cyvitro.girlsecret.ui.fragment.FlowerFaery;
import com.cyvitro.girlsecret.ui.fragment.HeadCoverFragment;
import com.cyvitro.girlsecret.ui.fragment.MeAlbum;
import com.cyvitro.girlsecret.ui.fragment.MsgBoardFragment;
import com.cyvitro.girlsecret.ui.fragment.OtherAlbum;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.fragment.Setting;
import com.cyvitro.girlsecret.ui.fragment.SignImageLook;
import com.cyvitro.girlsecret.ui.fragment.SignInFragment;
import com.cyvitro.girlsecret.ui.fragment.Task;
import com.cyvitro.girlsecret.ui.fragment.VisitFragment;
import com.cyvitro.girlsecret.ui.inf.OnRecyclerViewItemClickListener;
import com.cyvitro.girlsecret.ui.widget.danmaku.AnimationHelper;
import com.cyvitro.girlsecret.ui.widget.danmaku.DanmakuItem;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomePageHeaderView extends RelativeLayout implements View.OnClickListener {
    private View mLLAlbumWithLine;
    private View mLLOtherUserName;
    private View mLLPortraitUnlogin;
    private View mLLUserInfoLogin;
    private View mLLUserScore;
    private View mLLVisitWithLine;
    private ImageView mIVAlbumLeftExt;
    private ImageView mIVMsgBoard;
    private ImageView mIVSignNew;
    private ImageView mIVTaskNew;
    private ImageView mIVUserCover;
    private ImageView mIVUserPortrait;
    private ImageView mIVUserPortraitCrown;
    private RecyclerView mRCVAlbum;
    private RecyclerView mRCVVisit;
    private RelativeLayout mRLUserCover;
    private TextView mTVAlbumEmpty;
    private TextView mTVAlbumNum;
    private TextView mTVBack;
    private TextView mTVContentNum;
    private TextView mTVDevelopeNew;
    private TextView mTVDevelopeScore;
    private TextView mTVEdit;
    private TextView mTVGoldNew;
    private TextView mTVGoldScore;
    private TextView mTVOtherUserName;
    private TextView mTVSetting;
    private TextView mTVSignScore;
    private TextView mTVTaskScore;
    private TextView mTVUserFeatures;
    private TextView mTVUserLevel;
    private TextView mTVUserName;
    private TextView mTVVisitEmpty;
    private TextView mTVVisitNum;
    private View mLLContentTitle;

    /**
     * Public static mode constants; they are not final, so other code could reassign them.
     */
    public static int TYPE_ME = 5;
    public static int TYPE_OTHER = 10;

    /**
     * Read by initView and the click and init handlers, so it must be set before initView runs,
     * which setUserInfo does.
     */
    private boolean isMineHomePage = false;//是否是自己的主页

    /**
     * Filled lazily on the first getRandomTopMargin call and cached afterwards; 0 means not yet
     * computed.
     */
    private int linesCount;//弹幕显示的行数
    /**
     * Cached the same way; 0 means the parent had not been measured when it was read.
     */
    private int validHeightSpace;//显示弹幕的区域的高度
    /**
     * Top margins of the danmaku rows now on screen. A row is added when an item is placed and
     * removed when that item's animation ends.
     */
    private Set<Integer> existMarginValues = new HashSet<>();
    private Context mContext;
    private int danmakuSize = 0;
    private User user;
    /**
     * Built on the first inviteFeature call and reused, so it keeps the user ids from that first
     * call.
     */
    private ParamBuild featureInviteParam;
    private AlbumAdapter mAlbumAdapter;
    private VisitAdapter mVisitAdapter;
    private List<Visit> visitLists;
    private List<Album> albumLists;
    private List<MessageBoard> messageBoardList;
    private boolean isDanmakuShowing;
    private BaseFragment mFragment;
    private CreateDanmakuRunnable createDanmakuRunnable;
    private final int MSG_DANMAKU = 0X5;
    /**
     * Image signs in the same order as albumLists, so an album adapter position also indexes this
     * list.
     */
    private ArrayList<String> mBigImageDatas;

    public HomePageHeaderView(Context context) {
        this(context, null);
    }

    public HomePageHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The inflated layout is attached to this view, so root and this hold the same children.
     * findView must run before setListener and initView because both use the fields it fills.
     */
    public HomePageHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        View root = LayoutInflater.from(context).inflate(R.layout.home_header_view, this);
        findView(root);
        setListener(root);
        // user is still null and isMineHomePage is false here, so initView takes the else branch.
        // That shows the logged-in containers but skips every user-specific step until setUserInfo
        // is called.
        initView(user);
    }

    //true表示是自己的主页
    public void setUserInfo(User inUser, boolean mineHomePage) {
        isMineHomePage = mineHomePage;
        user = inUser;
        initView(inUser);
    }

    /**
     * There are three outcomes. Own page while logged out shows only the login placeholder. Own
     * page with a user shows the edit, settings and score controls. Another user's page shows
     * back, the nickname and the content title. With a null user on the logged-in path, only the
     * shared sections are made visible and nothing is filled.
     */
    private void initView(User user) {
        if (isMineHomePage && !UserManager.isLogin()) {
            // 自己的主页且未登录状态，显示未登录的尴尬界面
            mTVBack.setVisibility(View.INVISIBLE);
            mTVEdit.setVisibility(View.INVISIBLE);
            mIVMsgBoard.setVisibility(View.INVISIBLE);
            mTVSetting.setVisibility(View.GONE);
            mLLPortraitUnlogin.setVisibility(View.VISIBLE);
            mLLUserInfoLogin.setVisibility(View.INVISIBLE);
            mLLVisitWithLine.setVisibility(View.GONE);
            mLLAlbumWithLine.setVisibility(View.GONE);
            mLLContentTitle.setVisibility(View.GONE);
            mLLUserScore.setVisibility(View.GONE);
        } else {
            // 1. 别人的主页且未登录状态 || 别人的主页 || 自己的主页且已登录
            mIVMsgBoard.setVisibility(View.VISIBLE);
            mLLPortraitUnlogin.setVisibility(View.INVISIBLE);
            mLLUserInfoLogin.setVisibility(View.VISIBLE);
            mLLVisitWithLine.setVisibility(View.VISIBLE);
            mLLAlbumWithLine.setVisibility(View.VISIBLE);

            // A null user leaves the mode-specific controls as they were, for example right after
            // construction.
            if (user != null) {
                if (isMineHomePage) {
                    mTVBack.setVisibility(View.GONE);
                    mTVEdit.setVisibility(View.VISIBLE);
                    mTVSetting.setVisibility(View.VISIBLE);
                    mLLUserScore.setVisibility(View.VISIBLE);
                    mLLContentTitle.setVisibility(View.GONE);//隐藏主页内容的标题
                    mLLOtherUserName.setVisibility(View.INVISIBLE);
                    // On one's own page the album header's extra icon becomes an add button. Its
                    // click is checked against the upload permission in onClickCheckLogin.
                    mIVAlbumLeftExt.setImageResource(R.drawable.icon_album_add);
                    mIVAlbumLeftExt.setVisibility(View.VISIBLE);
                } else {
                    mTVBack.setVisibility(View.VISIBLE);
                    mTVEdit.setVisibility(View.GONE);
                    mTVSetting.setVisibility(View.GONE);
                    mLLUserScore.setVisibility(View.GONE);
                    mLLContentTitle.setVisibility(View.VISIBLE);
                    mIVAlbumLeftExt.setVisibility(View.GONE);
                    mTVOtherUserName.setText(user.getNickName());
                    mLLOtherUserName.setVisibility(View.VISIBLE);
                }

                initUserInfoView(user);
                initFeatureView(user);
                initVisitView(user);
                initAlbumView(user);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Back and the logged-out placeholder are handled without a login check. Every other id
        // goes to onClickCheckLogin, which ignores ids it has no case for, including back when the
        // host fragment or activity is missing.
        final int viewId = view.getId();

        if (R.id.tv_back_homeheader == viewId && mFragment != null && mFragment.getActivity() != null) {
            mFragment.getActivity().onBackPressed();
        } else if (R.id.ll_portrait_unlogin == viewId) {
            // A null callback is passed, so nothing is re-dispatched after login here. The header
            // only changes when setUserInfo is called again.
            UserManager.toLogin(mContext, null);
        } else {
            onClickCheckLogin(viewId);
        }
    }

    /**
     * When the user is logged out, it opens the login flow and, on success, calls itself again
     * with the same id so the original click is carried out. A failed login drops the click.
     */
    private void onClickCheckLogin(final int viewId) {
        if (!UserManager.isLogin()) {
            UserManager.toLogin(mContext, new UserManager.LoginCallback() {
                @Override
                public void onLoginSuccess(UserInfo userInfo) {
                    onClickCheckLogin(viewId);
                }

                @Override
                public void onLoginFailed(int errCode, String errMsg) {
                }
            });
        } else {
            // 已登录
            Bundle bundle = new Bundle();

            // The Bundle is created fresh for each click and only the cases that need arguments
            // fill it.
            switch (viewId) {
                // Tapping the cover card opens the cover editor only on one's own page. On another
                // user's page the click does nothing.
                case R.id.rl_usercard_homeheader:
                    if (isMineHomePage) {
                        startFragment(HeadCoverFragment.class);
                    }
                    break;
                case R.id.tv_edit_homeheader:
                    startFragment(EditUser.class);
                    break;
                case R.id.iv_msgboard_homeheader:
                    if (user != null) {
                        bundle.putString("ownUserId", user.getUserId());
                        startFragment(MsgBoardFragment.class, bundle);
                    }
                    break;
                case R.id.tv_setting_homeheader:
                    startFragment(Setting.class);
                    StatisticsUtil.onEvent(mContext, "me_setting_click");
                    break;
                // Wraps the single portrait sign in a one-item list at position 0, matching the
                // list-and-position arguments the album viewer passes.
                case R.id.iv_userportrait_homeheader:
                    if (user != null) {
                        ArrayList<String> signList = new ArrayList<>();
                        signList.add(user.getHeadImageSign());
                        bundle.putSerializable("sign", signList);
                        bundle.putInt("pos", 0);
                        startFragment(SignImageLook.class,bundle);
                    }
                    break;
                case R.id.tv_userfeatures_homeheader:
                    // User ids are compared as strings, so the logged-in id is concatenated with
                    // "" first. A match opens the answer screen and breaks; otherwise control
                    // falls through to the invite request.
                    if (user != null && (user.getUserId().equals(UserManager.getUserId() + ""))) {
                        bundle.putString("userId", UserManager
                                .getUserInfo().getUserId() + "");
                        bundle.putBoolean("IsFromeToFriend",
                                false);
                        startFragment(AnswerQuestion.class, bundle);
                        break;
                    }

                    // 其他用户的主页，"邀请"别人填写自己的特征
                    inviteFeature();
                    break;
                case R.id.ll_develop_homeheader:
                    startFragment(FlowerFaery.class);
                    break;
                case R.id.ll_sign_homeheader:
                    startFragment(SignInFragment.class);
                    StatisticsUtil.onEvent(mFragment.getActivity(), "userCenterSignClick");
                    break;
                case R.id.ll_task_homeheader:
                    startFragment(Task.class);
                    break;
                case R.id.ll_gold_homeheader:
                    bundle.putString("status", "gold");
                    bundle.putString("url", Constants.Award_URL);
                    bundle.putString("title", "我的金币");
                    startFragment(AwardWebView.class, bundle);
                    break;
                case R.id.iv_leftext_horizontal_photoview:
                    // Upload is allowed only when rightStatus is "P" or "R", the same check
                    // initUserInfoView uses for the level badge. Otherwise a toast is shown
                    // instead.
                    if (user != null && ("P".equals(user.rightStatus) || "R".equals(user.rightStatus))) {
                        // The literal 0XC is passed to the picker unchanged.
                        TestPicActivity.launch(getContext(), true, 0XC);
                    } else {
                        ToastUtil.shortToast(getContext(), "只有通过女生特权的用户才可以上传美美哒图片,\n快去申请吧~");
                    }
                    break;
                case R.id.iv_edit:
                    startFragment(EditUser.class);
                    StatisticsUtil.onEvent(getContext(), "me_edit_click");
                    break;
            }
        }
    }

    /**
     * The cover image loads only when a non-empty cover sign exists, so a cover without a sign
     * leaves the previous image in place. The portrait is always requested at the "200*200" size.
     */
    private void initUserInfoView(User user) {
        if (user != null) {
            if (user.getHeadCoverInfo() != null && (!TextUtils.isEmpty(user.getHeadCoverInfo().getImageSign()))) {
                ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl
                        (user.getHeadCoverInfo().getImageSign()), mIVUserCover);
            }

            ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl
                    (user.getHeadImageSign(), "200*200"), mIVUserPortrait);

            // Level text and crown are set only for "P" or "R" users. In the other branch only the
            // level background is cleared, so the text and crown keep whatever they last held.
            if ("P".equals(user.rightStatus) || "R".equals(user.rightStatus)) {
                if (user.isTalent()) {
                    mIVUserPortraitCrown.setVisibility(View.VISIBLE);
                    mTVUserLevel.setBackgroundResource(R.drawable.icon_userlevel_wing_crown);
                } else {
                    mIVUserPortraitCrown.setVisibility(View.INVISIBLE);
                    mTVUserLevel.setBackgroundResource(R.drawable.homgpage_wing3);
                }
                mTVUserLevel.setText("LV." + user.getLevel());
            } else {
                mTVUserLevel.setBackgroundResource(0);
            }
            mTVUserName.setText(user.getNickName());
        }
    }

    /**
     * FillLayoutHelper turns featureX into a string that is rendered as HTML. An empty result
     * shows a prompt instead.
     */
    private void initFeatureView(User user) {
        if (user != null) {
            String fillFeatureStr = FillLayoutHelper.fillFeatureStr(user.featureX);
            if (TextUtils.isEmpty(fillFeatureStr)) {
                if (isMineHomePage) {
                    String display = "还没有添加特征 去添加 特征哒";
                    SpannableStringBuilder style = new SpannableStringBuilder(display);
                    // The span offsets index the literal above. Characters 8 to 10 are the three
                    // between the two spaces, so editing the text means recomputing these numbers.
                    style.setSpan(new BackgroundColorSpan(ResUtil.getColor(R.color.diary_tag_bg)), 8, 11, Spannable
                            .SPAN_EXCLUSIVE_INCLUSIVE);
                    mTVUserFeatures.setText(style);
                    mTVUserFeatures.setTextColor(ResUtil.getColor(R.color.white));
                    // The click listener for the features text is attached only in the empty case;
                    // setListener does not register this view. A click is routed by
                    // tv_userfeatures_homeheader in onClickCheckLogin.
                    mTVUserFeatures.setOnClickListener(this);
                } else {
                    String display = "她还没有添加特征 邀请 她添加哒";
                    SpannableStringBuilder style = new SpannableStringBuilder(display);
                    // These offsets are tied to this literal in the same way as the one above.
                    style.setSpan(new BackgroundColorSpan(ResUtil.getColor(R.color.diary_tag_bg)), 8, 10, Spannable
                            .SPAN_EXCLUSIVE_INCLUSIVE);
                    mTVUserFeatures.setText(style);
                    mTVUserFeatures.setTextColor(ResUtil.getColor(R.color.white));
                    mTVUserFeatures.setOnClickListener(this);
                }
            } else {
                mTVUserFeatures.setText(Html.fromHtml(fillFeatureStr));
            }
        }
    }

    /**
     * A null Visits object becomes an empty list and leaves the count text unchanged. With no
     * visitors, the empty hint is shown only on one's own page, and the adapter is not replaced in
     * that case.
     */
    private void initVisitView(final User user) {
        if (user != null) {
            final Visits visits = user.getVisitList();
            if (visits == null) {
                visitLists = new ArrayList<>();
            } else {
                // The count is passed straight to setText, so its type decides whether it is shown
                // as text.
                mTVVisitNum.setText(visits.getCount());
                visitLists = visits.getDatas();
            }
            if (visitLists.size() == 0) {
                if (isMineHomePage) {
                    mTVVisitEmpty.setText("竟然没有访客,快去发布日记提高人气吧!");
                    mTVVisitEmpty.setVisibility(View.VISIBLE);
                }
            } else {
                mTVVisitEmpty.setVisibility(View.GONE);
                mVisitAdapter = new VisitAdapter(mContext, visitLists);
                mRCVVisit.setAdapter(mVisitAdapter);
                // The last adapter position opens the full visitor list, given the whole Visits
                // object and the owner id. Any other position is read from visits.getDatas() and
                // opens that visitor's home page.
                mVisitAdapter.setOnItemClickListener(new OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, int postion) {
                        if (postion == mVisitAdapter.getItemCount() - 1) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("visits", visits);
                            bundle.putString("ownUserId",user.userId);
                            startFragment(VisitFragment.class, bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("userId", visits.getDatas().get(postion)
                                    .getUserId());
                            startFragment(OtherHome.class, bundle);
                        }
                    }
                });
            }
        }
    }


    /**
     * The count text is set only when albums exist. The album list and the parallel mBigImageDatas
     * are rebuilt on each call, so both stay in the same order.
     */
    private void initAlbumView(final User user) {
        if (user != null) {
            if (user.getAlbums() != null) {
                mTVAlbumNum.setText(user.getAlbums().count);
            }
            mBigImageDatas = new ArrayList<>();

            if (user.getAlbums() == null) {
                albumLists = new ArrayList<>();
            } else {
                albumLists = user.getAlbums().datas;
                for (Album album : albumLists) {
                    mBigImageDatas.add(album.getImageSign());
                }
            }
            // The shyness hint is shown only on another user's page. Own-page empty albums rely on
            // the add icon set in initView.
            if (albumLists.size() == 0) {
                if (!isMineHomePage) {
                    mTVAlbumEmpty.setText("她很害羞,还没有上传照片哦!");
                    mTVAlbumEmpty.setVisibility(View.VISIBLE);
                }
            } else {
                mTVAlbumEmpty.setVisibility(View.GONE);
                mAlbumAdapter = new AlbumAdapter(mContext, albumLists);
                mRCVAlbum.setAdapter(mAlbumAdapter);
                // The last position opens the full album: MeAlbum when the owner is the logged-in
                // user, going by string id comparison, and OtherAlbum with name and id otherwise.
                // Any other position opens the image viewer on mBigImageDatas at that index.
                mAlbumAdapter.setOnItemClickListener(new OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, int postion) {
                        if (postion == mAlbumAdapter.getItemCount() - 1) {
                            if (user.getUserId().equals(UserManager.getUserId() + "")) {
                                startFragment(MeAlbum.class);
                            } else {
                                Bundle bd = new Bundle();
                                bd.putString("OTHER_USER_NAME", user.getNickName());
                                bd.putString("OTHER_USERID", user.getUserId());
                                startFragment(OtherAlbum.class, bd);
                            }
                        } else {
                            Bundle bd = new Bundle();
                            bd.putSerializable("sign", mBigImageDatas);
                            bd.putInt("pos", postion);
                            startFragment(SignImageLook.class, bd);
                        }
                    }
                });
            }
        }
    }

    /**
     * The flag stops a second worker from starting while one is running. Clearing the margin set
     * first frees every row for the new run.
     */
    private void initMessageBoards() {
        if (!isDanmakuShowing) {
            isDanmakuShowing = true;
            existMarginValues.clear();
            new Thread(new CreateDanmakuRunnable()).start();
        }
    }

    /**
     * Runs on a background thread. It posts each message to myHandler, sleeping 2000 ms between
     * posts, so views are only touched on the handler's thread. For example, 3 messages appear at
     * about 0, 2 and 4 seconds. danmakuSize counts every item posted.
     */
    private class CreateDanmakuRunnable implements Runnable {

        @Override
        public void run() {
            if (messageBoardList != null && messageBoardList.size() > 0) {
                int messageSize = messageBoardList.size();
                for (int i = 0; i < messageSize; i++) {
                    danmakuSize++;
                    myHandler.obtainMessage(MSG_DANMAKU, messageBoardList.get(i)).sendToTarget();
                    SystemClock.sleep(2000);
                }
                // The running flag is reset only inside this non-empty branch, after the last item
                // is posted.
                isDanmakuShowing = false;
            }

        }
    }

    /**
     * A Handler built with no Looper argument binds to the thread that creates this view. Its
     * messages are therefore handled on that thread, which is what allows showDanmaku to add
     * views.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DANMAKU) {
                MessageBoard messageBoard = (MessageBoard) msg.obj;
                showDanmaku(mRLUserCover, messageBoard);
            }
        }
    };

    /**
     * Builds one item and places it on a free row of parent. It animates the item from the
     * parent's right side to one screen width past the left edge, then removes it and frees its
     * row.
     */
    private void showDanmaku(final ViewGroup parent, MessageBoard messageBoard) {

        final View danmakuView = new DanmakuItem(getContext());
        TextView mTVContent = (TextView) danmakuView.findViewById(R.id.tv_content_danmaku);
        ImageView mIVPortrait = (ImageView) danmakuView.findViewById(R.id.iv_userportrait_danmaku);
        if (!TextUtils.isEmpty(messageBoard.getHeadImageSign())) {
            ImageLoader.getInstance().displayImage(PosterUtil.getShortCircleImageUrl
                    (messageBoard.getHeadImageSign(), "200*200"), mIVPortrait);
        }
        mTVContent.setText(messageBoard.getContent());

        // This is the parent's width minus its left padding, used as the animation's start x so
        // each item enters from the right edge.
        final int leftMargin = parent.getRight() - parent.getLeft() - parent.getPaddingLeft();

        // Any exception, including the one getRandomTopMargin throws when no row fits, is
        // swallowed here, so that item is dropped without a message.
        try {
            final int verticalMargin = getRandomTopMargin(parent, danmakuView);
            // The chosen margin is stored on the view so the animation end can release exactly
            // this row from existMarginValues.
            danmakuView.setTag(verticalMargin);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams
                            .WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.topMargin = verticalMargin;

            danmakuView.setLayoutParams(layoutParams);
            Animation inAnimation = AnimationHelper.createTranslateAnim
                    (getContext(), leftMargin, -DeviceUtil.getScreenWidth
                            (getContext()));
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removing the view and releasing its row together lets the row be reused by
                    // later items.
                    parent.removeView(danmakuView);
                    int tag = (int) danmakuView.getTag();
                    existMarginValues.remove(tag);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            danmakuView.startAnimation(inAnimation);
            parent.addView(danmakuView);

        } catch (Exception e) {

        }
    }

    /**
     * Rows are validHeightSpace / linesCount pixels apart, with linesCount equal to the usable
     * height divided by 32dp. For example, 300px usable at density 3 gives 32dp = 96px, so 3 rows
     * at margins 0, 100 and 200. A random row is retried until it is absent from
     * existMarginValues, then reserved.
     */
    private int getRandomTopMargin(ViewGroup parent, View danmakuView) {
        if (validHeightSpace == 0) {
            // This is the parent's height minus vertical padding. If the parent is not laid out
            // yet the result is 0, so it is recomputed on the next call.
            validHeightSpace = parent.getBottom() - parent.getTop() - parent.getPaddingTop() -
                    parent.getPaddingBottom();
        }

        if (linesCount == 0) {
            linesCount = validHeightSpace / DensityUtil.dip2px(getContext(), 32);
            if (linesCount == 0) {
                // Thrown when the usable height is under 32dp. showDanmaku catches it, so the item
                // is not shown.
                throw new RuntimeException("Not enough space to show text.");
            }
        }
        int verticalMargin = 0;
        // The loop only exits once a row is free, so it depends on showDanmaku releasing rows as
        // animations end.
        while (true) {
            int randomIndex = (int) (Math.random() * linesCount);
            verticalMargin = randomIndex * (validHeightSpace / linesCount);
            if (!existMarginValues.contains(verticalMargin)) {
                existMarginValues.add(verticalMargin);
                break;
            }
        }

        return verticalMargin;
    }

    /**
     * The four score tiles are found by id on root and not kept as fields. The features text is
     * not registered here; initFeatureView attaches its listener only when the prompt is shown.
     */
    private void setListener(View root) {
        root.findViewById(R.id.ll_develop_homeheader).setOnClickListener(this);
        root.findViewById(R.id.ll_sign_homeheader).setOnClickListener(this);
        root.findViewById(R.id.ll_task_homeheader).setOnClickListener(this);
        root.findViewById(R.id.ll_gold_homeheader).setOnClickListener(this);
        mLLPortraitUnlogin.setOnClickListener(this);
        mRLUserCover.setOnClickListener(this);
        mIVUserPortrait.setOnClickListener(this);
        mTVBack.setOnClickListener(this);
        mTVEdit.setOnClickListener(this);
        mIVMsgBoard.setOnClickListener(this);
        mTVSetting.setOnClickListener(this);
        mIVAlbumLeftExt.setOnClickListener(this);
    }

    /**
     * The request parameters are cached after the first call. A later setUserInfo with another
     * user still sends the ids captured on the first invite. The result is reported only through a
     * long toast.
     */
    private void inviteFeature() {
        if (featureInviteParam == null) {
            featureInviteParam = ParamBuild.create()
                    .add("cmd", "Friend.invite")
                    .add("ownerUserId", UserManager.getUserId())
                    .add("otherUserId", user.getUserId());
        }

        BaseApi.requestApi(featureInviteParam, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request,
                                             ApiResponse data) {
                ToastUtil.longToast(getContext(), R.string.tv_feature_invite_succeed);
            }

            @Override
            protected void onResponseError(Request<ApiResponse> request,
                                           ApiResponse data) {
                ToastUtil.longToast(getContext(), R.string.tv_feature_invite_failed);
            }
        });
    }

    /**
     * The visit and album sections reuse one sub-layout with the same child ids. Their children
     * are therefore looked up inside each container rather than on root, and each section's label
     * is set here.
     */
    private void findView(View root) {
        mRLUserCover = (RelativeLayout) root.findViewById(R.id.rl_usercard_homeheader);
        mIVUserCover = (ImageView) root.findViewById(R.id.iv_usercover_homeheader);
        mTVBack = (TextView) root.findViewById(R.id.tv_back_homeheader);
        mTVEdit = (TextView) root.findViewById(R.id.tv_edit_homeheader);
        mIVMsgBoard = (ImageView) root.findViewById(R.id.iv_msgboard_homeheader);
        mLLOtherUserName = root.findViewById(R.id.ll_other_username_homeheader);
        mTVOtherUserName = (TextView) root.findViewById(R.id.other_username_homeheader);
        mTVSetting = (TextView) root.findViewById(R.id.tv_setting_homeheader);
        mLLPortraitUnlogin = root.findViewById(R.id.ll_portrait_unlogin);
        mLLUserInfoLogin = root.findViewById(R.id.ll_userinfo_login);
        mIVUserPortrait = (ImageView) root.findViewById(R.id.iv_userportrait_homeheader);
        mIVUserPortraitCrown = (ImageView) root.findViewById(R.id.iv_userportrait_crown_homeheader);
        mTVUserLevel = (TextView) root.findViewById(R.id.tv_userlevel_homeheader);
        mTVUserName = (TextView) root.findViewById(R.id.tv_username_homeheader);
        mTVUserFeatures = (TextView) root.findViewById(R.id.tv_userfeatures_homeheader);
        mLLUserScore = root.findViewById(R.id.ll_userscore_homeheader);
        mTVDevelopeScore = (TextView) root.findViewById(R.id.tv_develop_score_homeheader);
        mTVSignScore = (TextView) root.findViewById(R.id.tv_sign_score_homeheader);
        mTVTaskScore = (TextView) root.findViewById(R.id.tv_task_score_homeheader);
        mTVGoldScore = (TextView) root.findViewById(R.id.tv_gold_score_homeheader);
        mTVDevelopeNew = (TextView) root.findViewById(R.id.tv_develop_new_homeheader);
        mIVSignNew = (ImageView) root.findViewById(R.id.iv_sign_new_homeheader);
        mIVTaskNew = (ImageView) root.findViewById(R.id.iv_task_new_homeheader);
        mTVGoldNew = (TextView) root.findViewById(R.id.tv_gold_new_homeheader);
        mLLVisitWithLine = root.findViewById(R.id.ll_visit);
        View mLLVisit = root.findViewById(R.id.ll_visit_homeheader);
        ((TextView) mLLVisit.findViewById(R.id.tv_name_horizontal_photoview)).setText("访客");
        mTVVisitNum = (TextView) mLLVisit.findViewById(R.id.tv_num_horizontal_photoview);
        mTVVisitEmpty = (TextView) mLLVisit.findViewById(R.id.tv_empty_horizontal_photoview);
        mRCVVisit = (RecyclerView) mLLVisit.findViewById(R.id.rcv_photoview_horizontal_photoview);
        mLLAlbumWithLine = root.findViewById(R.id.ll_album);
        View mLLAlbum = root.findViewById(R.id.ll_album_homeheader);
        ((TextView) mLLAlbum.findViewById(R.id.tv_name_horizontal_photoview)).setText("相册");
        mTVAlbumNum = (TextView) mLLAlbum.findViewById(R.id.tv_num_horizontal_photoview);
        mTVAlbumEmpty = (TextView) mLLAlbum.findViewById(R.id.tv_empty_horizontal_photoview);
        mIVAlbumLeftExt = (ImageView) mLLAlbum.findViewById(R.id.iv_leftext_horizontal_photoview);
        mRCVAlbum = (RecyclerView) mLLAlbum.findViewById(R.id.rcv_photoview_horizontal_photoview);
        mLLContentTitle = root.findViewById(R.id.ll_content_title_homeheader);
        mTVContentNum = (TextView) root.findViewById(R.id.tv_content_num_homeheader);

        // Both lists scroll horizontally, each with its own manager, because a LayoutManager
        // cannot be shared between RecyclerViews.
        LinearLayoutManager visitLLManager = new LinearLayoutManager(mContext);
        visitLLManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRCVVisit.setLayoutManager(visitLLManager);
        LinearLayoutManager albumLLManager = new LinearLayoutManager(mContext);
        albumLLManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRCVAlbum.setLayoutManager(albumLLManager);
    }

    public void setDevelopeScore(String score) {
        mTVDevelopeScore.setText(score);
    }

    /**
     * A "0" hides the badge. Any other value only updates the text and leaves the visibility as it
     * was.
     */
    public void setDevelopeNew(String newsNum) {
        if ("0".equals(newsNum)) {
            mTVDevelopeNew.setVisibility(View.INVISIBLE);
        }
        mTVDevelopeNew.setText(newsNum);
    }

    public void setSignScore(String score) {
        mTVSignScore.setText(score);
    }

    public void setSignNew(boolean visibable) {
        mIVSignNew.setVisibility(visibable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTaskScore(String score) {
        mTVTaskScore.setText(score);
    }

    /**
     * Unlike the develop and gold badges, this toggles both ways, and its value is never shown as
     * text.
     */
    public void setTaskNew(String newsNum) {
        mIVTaskNew.setVisibility("0".equals(newsNum) ? View.INVISIBLE : View.VISIBLE);
    }

    public void setGoldScore(String score) {
        mTVGoldScore.setText(score);
    }

    /**
     * Same rule as setDevelopeNew: "0" hides the badge, other values only set the text.
     */
    public void setGoldNew(String newsNum) {
        if ("0".equals(newsNum))
            mTVGoldNew.setVisibility(View.INVISIBLE);
        mTVGoldNew.setText(newsNum);
    }

    public void setOtherHomeContentNum(String num) {
        mTVContentNum.setText(num);
    }

    /**
     * Every navigation from this header goes through this fragment. Until it is set, both
     * startFragment overloads do nothing, and the back button click is ignored.
     */
    public void setFragment(BaseFragment mFragment) {
        this.mFragment = mFragment;
    }

    /**
     * This overload passes no arguments and is used for screens that need none.
     */
    private void startFragment(Class<? extends Fragment> tagClass) {
        if (mFragment != null) {
            mFragment.startFragment(tagClass);
        }
    }

    /**
     * Used where the target screen reads its arguments from the bundle.
     */
    private void startFragment(Class<? extends Fragment> tagClass, Bundle bundle) {
        if (mFragment != null) {
            mFragment.startFragment(tagClass, bundle);
        }
    }

}
