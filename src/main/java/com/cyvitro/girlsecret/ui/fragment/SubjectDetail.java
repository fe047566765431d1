/*
 * Shows one post and its comments. getSubject fetches the post by id, both when the view is
 * created and on pull refresh. Its success callback stores the shared subject field, inflates the
 * list header on first load and refills it later, and only then calls loadListView, so comment
 * rows and section headers can always read subject. The header is either a WebView page or a
 * native layout with text, images, poll, author and related topics. Most clicks go through
 * handleClick, which demands login and then dispatches on view id, reading the comment, answer or
 * state each action needs from view tags. A bottom edit bar and a per-comment popup drive replies,
 * likes, reports and flowers. A timer swaps a banner ad image until onDestroy cancels it.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ajra.multiactiontextview.InputObject;
import com.ajra.multiactiontextview.MultiActionTextView;
import com.ajra.multiactiontextview.MultiActionTextviewClickListener;
import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.Answer;
import com.cyvitro.girlsecret.model.BannerAd;
import com.cyvitro.girlsecret.model.Comment;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.net.request.ApiRequest;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.dialog.GuideDialog;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.widget.ZrcAdapterView;
import com.cyvitro.girlsecret.ui.widget.roundcornerprogressbar.RoundCornerProgressBar;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.InputUtils;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ShareUtils;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;
import com.cyvitro.girlsecret.utils.UIUtil;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sectioned comment list. When more than one section exists, section 0 shows the reward list that
 * requstExtend loads, and the later section shows the regular list that payload requests.
 */
public class SubjectDetail extends BaseListSuspensionFragment {
    /**
     * Read from the fragment arguments in onCreate and sent with nearly every request below,
     * including the post, comment list, reply, report and reward calls.
     */
    private String subjectId;
    private ImageView mBannerAd;
    /**
     * Null until the first getSubject success. Header filling, row binding, sharing and most click
     * paths dereference it, so they rely on that first load having finished.
     */
    private Subject subject;
    /**
     * Inflated on the first successful load and added to the list once as a header. Later loads
     * refill this same view instead of adding another.
     */
    private View header;
    /**
     * Created lazily by showEmptyData and added as a list footer at that point.
     */
    private View footerView;
    /**
     * Bottom action bar of the host activity, looked up in fillSubjectHeaderLayout. It stays null
     * before that, which is why showLinBt and the reply cases check it.
     */
    private View linBt;
    /**
     * Set true in fillSubjectHeaderLayout when the viewer owns the post, and never assigned false
     * in this class. It picks the owner bottom bar, the popup layout with the flower button, and
     * keeps the normal bar hidden in showLinBt.
     */
    private boolean isOwn = false;
    private PopupWindow popupWindow;
    private View mSendBt;
    private EditText mEtContent;
    private View mLinEdit;
    /**
     * An empty value means the send button posts a reply to the post itself. Otherwise it holds
     * the id of the comment being answered. The two reply cases in handleClick set it.
     */
    private String currentReplytoId;
    /**
     * Created on the first click that reaches the dispatch, then reused for the favourite, like
     * and dislike bounce effect.
     */
    private Animation anim4BottomBtn = null;
    /**
     * Holds one inflated row per poll answer. showVote walks its children to swap each row from
     * the choice view to the result view.
     */
    private LinearLayout linCaseOption;
    /**
     * Becomes true once the related-topic views are appended to the header. Later refreshes then
     * only update the existing view instead of appending duplicates.
     */
    private boolean mAddTopic = false;
    /**
     * The single active banner rotation timer. playBannerAd replaces it and onDestroy cancels it.
     */
    private Timer mBannerTimer;

    /**
     * Reads the id before calling the base onCreate, so the id is already set for any work the
     * base class starts there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        subjectId = bundleSafeGetStr(getArguments(),
                "subjectId");
        super.onCreate(savedInstanceState);
    }

    /**
     * Stops the banner timer so its task no longer posts messages that would update views of a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (mBannerTimer != null) {
            mBannerTimer.cancel();
            mBannerTimer = null;
        }
        super.onDestroy();
    }

    /**
     * A pull refresh reloads the post first. The comment list reloads afterwards from getSubject's
     * success callback through loadListView.
     */
    @Override
    public void onRefreshStart() {
        getSubject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleName("");
        setTitleRightName("分享有礼");
        getSubject();

        mLinEdit = view.findViewById(R.id.lin_edit);
        mEtContent = (EditText) mLinEdit.findViewById(R.id.et_content);
        mSendBt = mLinEdit.findViewById(R.id.tv_send);
        mSendBt.setOnClickListener(this);

        // Normal transcript mode lets the list follow newly added rows only when it is already
        // scrolled to the bottom.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // Any touch on the list collapses the edit bar and keyboard. Returning false leaves the
        // touch to the list, so scrolling and row clicks still work.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showLinBt();
                return false;
            }
        });
    }

    @Override
    public List<? extends BaseData> parseData(ApiResponse data) {
        List<Comment> parseList = Comment.parseList(data.jsonString());
        if (extendIds != null && extendIds.size() > 0) {
            for (Comment comment : parseList) {
                if (extendIds.contains(comment.commentId)) {
                    comment.mIsSafflower = true;
                }
            }
            return parseList;
        }
        return parseList;
    }

    @Override
    public int getLayoutId() {
        return R.layout.comment_list;
    }

    @Override
    public View getListItem(BaseData data, int section, int position, View convertView, ViewGroup parent) {
        Comment comment = null;
        if (getSectionCount() > 1) {
            switch (section) {
                case 0:
                    if (position > getExtendData().size() - 1) {
                        position = 0;
                    }
                    comment = (Comment) getExtendData().get(position);
                    break;
            }
        }
        if (comment == null) {
            comment = (Comment) data;
        }
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.comment_item, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvPraise = (TextView) convertView.findViewById(R.id.tv_praise);
            holder.cvHead = (ImageView) convertView.findViewById(R.id.cv_head);
            holder.viewPraiseClick = convertView.findViewById(R.id.view_praise_click);
            holder.tvCommentReply = (TextView) convertView.findViewById(R.id.tv_comment_reply);
            holder.tvRank = (TextView) convertView.findViewById(R.id.tv_rank);
            holder.ivSafflower = (ImageView) convertView.findViewById(R.id.iv_safflower);
            holder.clickView = convertView.findViewById(R.id.rl_click);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (comment != null) {
            // The badge shows for flowered or official comments, with the official image taking
            // priority. A comment whose index is "1" then overrides the image with a third
            // drawable and forces the badge visible.
            if (holder.ivSafflower != null) {
                if (comment.mIsSafflower || comment.isOfficial()) {
                    holder.ivSafflower.setVisibility(View.VISIBLE);
                    if (comment.isOfficial()) {
                        holder.ivSafflower.setImageResource(R.drawable.subject_detail_official_safflower);
                    } else {
                        holder.ivSafflower.setImageResource(R.drawable.subject_detail_safflower);

                    }
                } else {
                    holder.ivSafflower.setVisibility(View.INVISIBLE);
                }
                if ("1".equals(comment.index)) {
                    holder.ivSafflower.setImageResource(R.drawable.subject_comment_safa);
                    holder.ivSafflower.setVisibility(View.VISIBLE);
                }
            }
            // The click area carries the praise TextView as its tag, and that view carries the
            // comment. showPup reads the comment through this chain and anchors the popup to the
            // praise view.
            holder.clickView.setOnClickListener(this);
            holder.clickView.setTag(holder.tvPraise);
            holder.tvPraise.setTag(comment);
            holder.tvPraise.setText(comment.mCount.getSubjectCommentLiked());
            // Avatar and name carry the author id as tag, which the cv_head and tv_name click case
            // passes to OtherHome.
            holder.cvHead.setTag(comment.mUser.userId);
            holder.tvName.setTag(comment.mUser.userId);
            // Avatar size is 50 dp converted to pixels and sent as a "w*h" size string. At density
            // 2 this gives "100*100".
            int oSize = DensityUtil.dip2px(getContext(), 50);
            String ellipedName = StringUtil.ellipStr(comment.mUser.nickName, 8);
            // Comments written by the post author are handled separately. On an anonymous post
            // they get the anonymous label and avatar, the rank is hidden, and the click listeners
            // are removed so the profile cannot be opened. Otherwise the name gets the owner
            // suffix and stays clickable.
            if (comment.mUser.userId.equals(subject.mUser.userId)) {
                if (subject.isAnonymous()) {
                    holder.tvName.setText("匿名");
                    holder.tvRank.setVisibility(View.INVISIBLE);
                    ImageLoader.getInstance().displayImage(subject.getUser().getAnonymousHeadUrl(), holder.cvHead);
                    holder.cvHead.setOnClickListener(null);
                    holder.tvName.setOnClickListener(null);
                } else {
                    holder.tvName.setText(ellipedName + "  楼主");
                    ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(comment.mUser.getHeadImageSign(), "simple", oSize + "*" + oSize), holder.cvHead);
                    holder.tvRank.setVisibility(View.VISIBLE);
                    holder.cvHead.setOnClickListener(this);
                    holder.tvName.setOnClickListener(this);
                }
                holder.tvName.setTextColor(ResUtil.getColor(R.color.name_text));
            } else {
                holder.tvName.setText(ellipedName);
                holder.tvName.setTextColor(ResUtil.getColor(R.color.content_text_color));
                ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(comment.mUser.getHeadImageSign(), "simple", oSize + "*" + oSize), holder.cvHead);
                holder.cvHead.setOnClickListener(this);
                holder.tvName.setOnClickListener(this);
            }
            // Level-zero users get an empty rank text. The badge style then depends on showWing
            // and isTalent, and the badge is hidden when showWing is false.
            if (comment.mUser.isLevelZero()) {
                holder.tvRank.setText("");
            } else {
                holder.tvRank.setText(comment.mUser.getLevel());
            }
            if (comment.mUser.showWing()) {
                holder.tvRank.setVisibility(View.VISIBLE);
                if (comment.mUser.isTalent()) {
                    holder.tvRank.setBackgroundResource(R.drawable.subject_detail_small_master);
                    holder.tvRank.setTextColor(ResUtil.getColor(R.color.brink_pink));
                } else {
                    holder.tvRank.setBackgroundResource(R.drawable.subject_detail_small_wing);
                    holder.tvRank.setTextColor(ResUtil.getColor(R.color.white));
                }
            } else {
                holder.tvRank.setVisibility(View.INVISIBLE);
            }
            holder.tvTime.setText(PosterUtil.verboseTime(comment.getTime()));
            String content = comment.content;
            // Content is split on "//". A single part is shown as is. With two or more parts, the
            // first is the new text and the second is the quoted reply. Empty content leaves the
            // row's content and reply views untouched.
            if (!TextUtils.isEmpty(content)) {
                String[] split = content.split("//");
                if (split.length == 1) {
                    holder.tvContent.setText(split[0]);
                }
                if (split.length >= 2) {
                    holder.tvCommentReply.setVisibility(View.VISIBLE);
                    holder.tvContent.setText(split[0]);
                    // Searches the loaded comments for one whose author id equals replytoUserId,
                    // to get the quoted user's nickname. Each non-matching entry hides the reply
                    // view, and the first match makes it visible again and stops the loop.
                    List<Comment> comments = (List<Comment>) getDatas();
                    for (Comment commentTmp : comments) {
                        if (commentTmp.mUser.userId.equals(comment.replytoUserId)) {
                            // The "@name" part is coloured with a span. For name "Ann" and text
                            // "hi" the string is "回复@Ann: hi", fstart is 2 and fend is 6.
                            String replyText = "回复@" + commentTmp.mUser.getNickName() + ": " + split[0];
                            int fstart = replyText.indexOf("@" + commentTmp.mUser.getNickName());
                            int fend = fstart + ("@" + commentTmp.mUser.getNickName()).length();
                            SpannableStringBuilder style = new SpannableStringBuilder(replyText);
                            style.setSpan(
                                    new ForegroundColorSpan(ResUtil.getColor(R.color.content_text_color)), fstart,
                                    fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            holder.tvContent.setText(style);
                            holder.tvCommentReply.setText("" + commentTmp.mUser.getNickName() + ": " + split[1]);
                            holder.tvCommentReply.setVisibility(View.VISIBLE);
                            break;
                        } else {
                            holder.tvCommentReply.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.tvCommentReply.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Collapses the reply edit bar and hides the keyboard. Only non-owners get the normal bottom
     * bar back, because owners use their own bar set up in fillSubjectHeaderLayout.
     */
    private void showLinBt() {
        mLinEdit.setVisibility(View.GONE);
        if (!isOwn && linBt != null) {
            linBt.setVisibility(View.VISIBLE);
        }
        InputUtils.TimerHideKeyboard(mEtContent);
    }

    /**
     * Shares the post with the first image's URL, or with an empty image URL when there are no
     * images. Any exception, including a null subject before the first load, is caught and
     * printed, so a failed share does not end the screen.
     */
    public void doShare() {
        try {
            String imgUrl = "";
            if (subject.images != null && subject.images.length > 0) {
                imgUrl = PosterUtil.genImageUrl(subject.images[0].sign);
            }
            ToastUtil.shortToast(getContext(), R.string.share_remind);
            ShareUtils.doOpenShare(getActivity(),
                    String.valueOf(subjectId),
                    "subject", subject.getContent(),
                    imgUrl, subject.title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        handleClick(v);
    }

    /**
     * Dispatches every click of this screen by view id. The Bundle is shared by the cases that
     * open another fragment.
     */
    private void handleClick(final View v) {
        Bundle bd = new Bundle();
        if (v.getId() != R.id.tv_reply || v.getId() != R.id.tv_pup_reply || v.getId() != R.id.tv_send) {
            // The edit bar is collapsed here first. The reply cases below reopen it after this
            // call, and the send case still reads its text.
            showLinBt();
        }
        switch (v.getId()) {
            case R.id.tv_reply:
            case R.id.tv_pup_reply:
            case R.id.lin_option:
            case R.id.tv_ext:
            case R.id.tv_subject_supplement:
            case R.id.tv_subject_report:
            case R.id.tv_subject_favo:
            case R.id.tv_subject_dislike:
            case R.id.tv_subject_like:
            case R.id.tv_subject_anonymous:
            case R.id.tv_subject_delete:
            case R.id.tv_red:
            case R.id.tv_report:
            case R.id.tv_ding:
                // Actions listed above need a logged-in user. After a successful login the same
                // view is handled again. When already logged in there is no break, so control
                // falls through into default, which handles every id.
                if (!UserManager.isLogin()) {
                    UserManager.toLogin(getActivity(), new UserManager.LoginCallback() {

                        @Override
                        public void onLoginSuccess(UserInfo userInfo) {
                            handleClick(v);
                        }

                        @Override
                        public void onLoginFailed(int errCode, String errMsg) {
                        }
                    });
                    return;
                }
            default:
                if (anim4BottomBtn == null) {//声明动画对象
                    anim4BottomBtn = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    anim4BottomBtn.setDuration(500);//设置动画时长
                    BounceInterpolator bounce = new BounceInterpolator();
                    anim4BottomBtn.setInterpolator(bounce);
                }
                // Inner dispatch. Several actions read their input from the clicked view's tag,
                // set where the view was bound: an Answer, a Boolean state, a user id, a comment,
                // or a list.
                switch (v.getId()) {
                    case R.id.lin_option:
                        showVote(v);
                        break;
                    // There is no break after sharing, so the share button also opens the reply
                    // box to the post.
                    case R.id.tv_ext:
                        doShare();
                        StatisticsUtil.onEvent(getActivity(), "detailsShareClick", "title_menu");
                        // 分享后同样打开回复框
                    case R.id.tv_reply:
                        // Opens the edit bar for a reply to the post itself. The empty
                        // currentReplytoId routes the send button to replySubject.
                        if (linBt != null) {
                            linBt.setVisibility(View.GONE);
                        }
                        mLinEdit.setVisibility(View.VISIBLE);
                        mEtContent.setFocusable(true);
                        mEtContent.requestFocus();
                        mEtContent.setHint("");
                        InputUtils.KeyBoard(mEtContent, "open");
                        currentReplytoId = "";
                        StatisticsUtil.onEvent(getActivity(), "detailsReplySubjectClick");
                        break;
                    case R.id.tv_subject_supplement:
                        // The tag is set in fillSubjectHeaderLayout and is true once the post
                        // already holds three supplements. Otherwise this opens Reply with request
                        // code 300, whose result onActivityResult sends as an appended supplement.
                        Boolean canAdd = (Boolean) v.getTag();
                        if (canAdd) {
                            ToastUtil.shortToast(getContext(), "亲爱的，只能添加3次补充哦");
                        } else {
                            bd.putString("T", "补充帖子");
                            startFragmentForResult(Reply.class, bd, 300);
                        }
                        break;
                    case R.id.tv_subject_report:
                        showDialog(v, "subject");
                        StatisticsUtil.onEvent(getActivity(), "detailsReportClick");
                        break;
                    case R.id.tv_subject_favo:
                        // The request is sent first, but the icon, count and tag change at once
                        // without waiting for the response. The count is parsed from the shown
                        // text, so "12" becomes 13 when adding and 11 when removing.
                        v.startAnimation(anim4BottomBtn);
                        addFavo();
                        boolean isFavo = (boolean) v.getTag();
                        TextView tvFavo = (TextView) v;
                        int likeNum = formatNumString(tvFavo.getText().toString());
                        if (!isFavo) {
                            likeNum++;
                            tvFavo.setText("" + likeNum);
                            setImage(tvFavo, R.drawable.subject_detail_collection_bt_focus);
                            v.setTag(true);
                            ToastUtil.shortToast(getContext(), R.string.collect_succeed);
                        } else {
                            setImage(tvFavo, R.drawable.subject_detail_collection_bt);
                            likeNum--;
                            tvFavo.setText("" + likeNum);
                            v.setTag(false);
                            ToastUtil.shortToast(getContext(), R.string.collect_cancle);
                        }
                        StatisticsUtil.onEvent(getActivity(), "detailsFavoClick");
                        break;
                    case R.id.tv_subject_dislike:
                        v.startAnimation(anim4BottomBtn);
                        // A dislike is only sent when the post is neither disliked nor liked,
                        // which keeps the two states exclusive through subject. Otherwise a toast
                        // shows and the Temperature page opens for this post.
                        boolean isDisLike = (boolean) v.getTag();
                        TextView tvDislike = (TextView) v;
                        if (!isDisLike && !subject.mIsLike) {
                            subject.mIsDisLike = true;
                            FillLayoutHelper.disLike(this, subject);
                            setImage(tvDislike, R.drawable.subject_detail_cai_bt_focus);
                            likeNum = formatNumString(tvDislike.getText().toString());
                            likeNum++;
                            tvDislike.setText("" + likeNum);
                            tvDislike.setTag(!isDisLike);
                        } else {
                            ToastUtil.shortToast(getContext(), R.string.unliked_info);
                            bd.putString("subjectId", subject.subjectId);
                            startFragment(Temperature.class, bd);
                        }
                        StatisticsUtil.onEvent(getActivity(), "detailsDisLikeClick");
                        break;
                    case R.id.tv_subject_like:
                        v.startAnimation(anim4BottomBtn);
                        // Mirrors the dislike case. A like is only sent when neither state is set,
                        // and otherwise the Temperature page opens.
                        boolean isLike = (boolean) v.getTag();
                        TextView tvLike = (TextView) v;
                        if (!isLike && !subject.mIsDisLike) {
                            subject.mIsLike = true;
                            FillLayoutHelper.addLike(this, subject);
                            setImage(tvLike, R.drawable.subject_detail_ding_bt_focus);
                            likeNum = formatNumString(tvLike.getText().toString());
                            likeNum++;
                            tvLike.setText("" + likeNum);
                            tvLike.setTag(!isLike);
                        } else {
                            ToastUtil.shortToast(getContext(), R.string.liked_info);
                            bd.putString("subjectId", subject.subjectId);
                            startFragment(Temperature.class, bd);
                        }
                        StatisticsUtil.onEvent(getActivity(), "detailsLikeClick");
                        break;
                    case R.id.cv_head:
                    case R.id.tv_name:
                        bd.putString(Constants.OtherHomeUserIdKey,
                                (String) v.getTag());
                        startFragment(OtherHome.class, bd);
                        StatisticsUtil.onEvent(getActivity(), "detailsHeadClick");
                        break;
                    case R.id.rl_click:
                        // The tag here is the row's praise TextView, set in getListItem. showPup
                        // reads the comment from it.
                        showPup((View) v.getTag());
                        StatisticsUtil.onEvent(getActivity(), "detailsCommentAreaClick");
                        break;
                    case R.id.tv_subject_anonymous:
                        // The loading indicator shown here is hidden by anonymous's success
                        // callback.
                        showLoading();
                        anonymous(v);
                        break;
                    case R.id.tv_subject_delete:
                        showDelRemindDialog();
                        break;
                    case R.id.tv_red:
                        // The tag is the comment id that showPup stored on the flower button.
                        addReward(v);
                        StatisticsUtil.onEvent(getActivity(), "detailsFlowerClick");
                        break;
                    case R.id.tv_report:
                        // The tag on the report button is the comment, which showDialog and
                        // prosecute read for comment targets. The popup is closed right after.
                        showDialog(v, "comment");
                        hidePup();
                        StatisticsUtil.onEvent(getActivity(), "detailsReportClick");
                        break;
                    case R.id.tv_ding:
                        // The tag is the two-item list built in showPup.
                        addSubjectLike(v);
                        hidePup();
                        StatisticsUtil.onEvent(getActivity(), "detailsLikeCommentClick");
                        break;
                    case R.id.tv_pup_reply:
                        // Replying to a comment stores its id, so the send button routes to
                        // replyComment, and the hint names the comment author.
                        Comment comment = (Comment) v.getTag();
                        hidePup();
                        if (linBt != null) {
                            linBt.setVisibility(View.GONE);
                        }
                        mLinEdit.setVisibility(View.VISIBLE);
                        mEtContent.setFocusable(true);
                        mEtContent.requestFocus();
                        mEtContent.setHint("回复@" + comment.mUser.getNickName());
                        InputUtils.KeyBoard(mEtContent, "open");
                        currentReplytoId = comment.commentId;
                        StatisticsUtil.onEvent(getActivity(), "detailsReplyCommentClick");
                        break;
                    case R.id.tv_send:
                        // Empty input only shows a toast. The text box is cleared in the reply
                        // success callbacks, not here, so failed sends keep the typed text.
                        if (!TextUtils.isEmpty(mEtContent.getText())) {
                            if (StringUtil.isEmpty(currentReplytoId)) {
                                replySubject(mEtContent.getText().toString());
                            } else {
                                replyComment(mEtContent.getText().toString());
                            }
                            InputUtils.TimerHideKeyboard(mEtContent);
                        } else {
                            ToastUtil.shortToast(getContext(), "还没有输入内容哦");
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Strips every non-digit and parses what remains, for example "赞 35" gives 35. Text with no
     * digits, such as "···", leaves an empty string, and parseInt then throws
     * NumberFormatException, as it also does for values beyond int range.
     */
    private int formatNumString(String numString) {
        String regEx = "[^0-9]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(numString);
        numString = matcher.replaceAll("").trim();
        return Integer.parseInt(numString);
    }

    /**
     * Toggles anonymity based on the current subject state: it sends 'N' when the post is
     * anonymous and 'Y' otherwise. The button text and icon change before the response arrives,
     * and the success callback refreshes so the header shows the server state.
     */
    private void anonymous(View v) {
        char anonymousFlag;
        TextView tv = (TextView) v;
        if (subject.isAnonymous()) {
            anonymousFlag = 'N';
            tv.setText("匿名");
            UIUtil.setTextViewDrawable(tv, 0, R.drawable.subject_anonymous, 0, 0);
        } else {
            anonymousFlag = 'Y';
            tv.setText("取消匿名");
            UIUtil.setTextViewDrawable(tv, 0, R.drawable.subject_anonymous_focus, 0, 0);
        }
        BaseApi.requestApi(ParamBuild.create().
                        add("cmd", "Secret.modifySecret")
                        .add("ownerUserId", UserManager.getUserId())
                        .add("subjectId", subjectId)
                        .add("anonymous", anonymousFlag),
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        refresh();
                        hideLoading();
                    }

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {
                        super.onError(request, error);
                    }
                });
    }

    /**
     * DialogUtils may return null, in which case nothing is shown. Only the positive button
     * deletes.
     */
    private void showDelRemindDialog() {
        PromptDialog dialog = DialogUtils.getPromptDialog(getActivity(), R.string.secret_del_remind);
        if (dialog != null) {
            dialog.setPositiveBtn("狠心删除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSubject();
                }
            });
            dialog.show();
        }
    }

    /**
     * Deletes the post and closes the screen on success. For a diary written today, it first
     * clears this user's "isTodayWrite" preference. It compares today's yyyy-MM-dd text with
     * PosterUtil.formatDate of the post time, so the match depends on formatDate producing the
     * same text for that day.
     */
    private void deleteSubject() {
        BaseApi.requestApi(ParamBuild.create().
                        add("cmd", "Secret.deleteSubject")
                        .add("ownerUserId", UserManager.getUserId())
                        .add("subjectId", subjectId),
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        ToastUtil.shortToast(getContext(), "删除成功");
                        if (subject.isDiary()) {
                            long currentTime = System.currentTimeMillis();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            String time = dateFormat.format(new Date(currentTime));
                            String createTime = PosterUtil.formatDate(subject.time);
                            if (time.equals(createTime)) {
                                Pref.get("diary" + UserManager.getUserId())
                                        .put("isTodayWrite", "");
                            }
                        }
                        finish();
                    }

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {
                        super.onError(request, error);
                    }
                });
    }

    /**
     * Decides whether another flower may be given. The first one is always allowed while the
     * flower list is empty. After that one is allowed per 50 comments: with 120 comments 120/50 is
     * 2, so a second flower is allowed after one but not after two. With 30 comments, 30/50 is 0,
     * so only the empty-list rule applies. The popup is dismissed in every case.
     */
    private void addReward(final View v) {
        boolean canRed = false;
        if (getListCount() / 50 > 0 && getListCount() / 50 - getExtendData().size() > 0) {
            canRed = true;
        }
        if (getExtendData().size() == 0) {
            canRed = true;
        }
        if (canRed) {
            String commentId = (String) v.getTag();
            addSubjectReward(commentId);
        } else {
            ToastUtil.shortToast(getContext(), R.string.flower_more);
        }
        popupWindow.dismiss();
    }


    /**
     * Gives a flower to a comment. This is used both by the popup flower button and by the admin
     * menu option. On success a reward dialog or a fallback toast shows, then refresh reloads so
     * the flower section and badges update. Both failure paths toast before the base handling.
     */
    private void addSubjectReward(String commentId) {
        BaseApi.requestApi(ParamBuild.create().
                        add("cmd", "Secret.addSubjectCommentReward")
                        .add("commentId", commentId)
                        .add("ownerUserId", UserManager.getUserId())
                        .add("subjectId", subjectId),
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        boolean showGainRainOrGoldDialog = DialogUtils.showGainRainOrGoldDialog(getMActivity(), data.getExtReward());
                        if (!showGainRainOrGoldDialog) {
                            ToastUtil.shortToast(getContext(), R.string.flower_first);
                        }
                        refresh();
                    }

                    @Override
                    protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                        ToastUtil.shortToast(getContext(), R.string.flower_failed);
                        super.onResponseError(request, data);
                    }

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {
                        ToastUtil.shortToast(getContext(), R.string.flower_failed);
                        super.onError(request, error);
                    }
                });
    }

    public void hidePup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * The same command is sent both to add and to cancel a favourite. The response is not read,
     * and the toggle shown by handleClick is never rolled back.
     */
    private void addFavo() {
        BaseApi.requestApi(ParamBuild.create().
                        add("cmd", "Secret.addFavo")
                        .add("ownerUserId", UserManager.getUserId())
                        .add("subjectId", subjectId),
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                    }

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {
                        super.onError(request, error);
                    }
                });
    }

    /**
     * The tag list holds either the comment or a placeholder Object at index 0, and the row's
     * praise TextView at index 1. A placeholder means the comment was already liked when the popup
     * opened, so only a toast shows.
     */
    private void addSubjectLike(final View v) {
        final List<Object> list = (List<Object>) v.getTag();
        if (!(list.get(0) instanceof Comment)) {
            ToastUtil.shortToast(getContext(), R.string.comment_praise_twice);
        } else {
            final Comment comment = (Comment) list.get(0);
            TextView tv = (TextView) list.get(1);
            // "···" is treated as zero, so the first like shows "1". Otherwise the shown count is
            // parsed and increased.
            if ("···".equals(tv.getText().toString())) {
                tv.setText("1");
            } else {
                int parseInt = Integer.parseInt(tv.getText().toString());
                tv.setText((parseInt + 1) + "");
            }
            // The model count and the liked flag are updated too, so a rebound row and the next
            // popup reflect the like. They are not rolled back if the request fails.
            int likeNum = Integer.parseInt(comment.mCount.subjectCommentLiked);
            comment.mCount.subjectCommentLiked = likeNum + 1 + "";
            comment.mIsCommentLike = true;
            BaseApi.requestApi(ParamBuild.create().
                            add("cmd", "Secret.addSubjectCommentLike")
                            .add("ownerUserId", UserManager.getUserId())
                            .add("commentId", comment.commentId)
                            .add("subjectId", subjectId),
                    new BaseGirlListener() {
                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException error) {
                            super.onError(request, error);
                        }

                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            ToastUtil.shortToast(getContext(), R.string.comment_praise_succeed);
                        }
                    });
        }
    }

    /**
     * Loads the report types from the server, then prepends fixed entries. Index 0 is always the
     * blacklist entry. For admins, indices 1 to 4 are, in order, the actions prosecute maps to
     * ban, censor, official flower and marking the author's sex, with the post or comment id
     * appended to the last label. Server types follow after those. For a comment target, v's tag
     * is the comment.
     */
    private void showDialog(final View v, final String targetType) {
        BaseApi.requestApi(ParamBuild.create().
                add("cmd", "Secret.getProsecuteReportType"), new BaseGirlListener() {
            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                super.onError(request, error);
            }

            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                final LinkedList<String> selects = GsonUtil.fromJson(data.res, LinkedList.class);
                String typeName = "标记为男生";
                if (UserManager.getUserInfo().isAdmin()) {
                    if ("subject".equals(targetType)) {
                        typeName += " 帖子id: " + subjectId;
                    } else if ("comment".equals(targetType)) {
                        Comment comment = (Comment) v.getTag();
                        typeName += " 评论id: " + comment.commentId;
                    }
                    selects.addFirst(typeName);
                    selects.addFirst("发官方红花");
                    selects.addFirst("审核不通过");
                    selects.addFirst("封禁用户");
                }
                selects.addFirst("加入黑名单");
                String[] items = selects.toArray(new String[selects.size()]);
                DialogUtils.showSelectDialog(getContext(), "举报类型", items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prosecute(v, targetType, selects, which);
                    }
                });
            }
        });
    }

    /**
     * Turns the picked index into a request. For admins, indices 1 to 4 send their own admin
     * request through adminlListener and return. Index 3 only works on comments. All other indices
     * fall through to the common path.
     */
    private void prosecute(View v, String targetType, final LinkedList<String> selects, final int which) {
        ParamBuild param = ParamBuild.create();
        if (UserManager.getUserInfo().isAdmin()) {
            String userId = null;
            if ("subject".equals(targetType)) {
                userId = subject.mUser.getUserId();
            } else if ("comment".equals(targetType)) {
                Comment comment = (Comment) v.getTag();
                userId = comment.mUser.getUserId();
            }
            switch (which) {
                // Ban and sex marking need the target author's id and are skipped when it is
                // empty.
                case 1:
                    if (!StringUtil.isEmpty(userId)) {
                        param.add("cmd", "UserQQ.setBanPostTime")
                                .add("userId", userId);
                        BaseApi.requestApi(param, adminlListener);
                    }
                    return;
                case 2:// 审核不通过
                    boolean isType = false;
                    if ("subject".equals(targetType)) {
                        isType = true;
                        param.add("cmd", "Subject.censor")
                                .add("id", subjectId);
                    } else if ("comment".equals(targetType)) {
                        isType = true;
                        param.add("cmd", "SubjectComment.censor")
                                .add("id", ((Comment) v.getTag()).commentId);
                    }
                    if (isType) {
                        param.add("isPass", 0);
                        BaseApi.requestApi(param, adminlListener);
                    }
                    return;
                case 3:// 发红花
                    if ("comment".equals(targetType)) {
                        Comment comment = (Comment) v.getTag();
                        addSubjectReward(comment.commentId);
                    } else {
                        ToastUtil.shortToast(getActivity(), "只能给评论发");
                    }
                    return;
                case 4:
                    if (!StringUtil.isEmpty(userId)) {
                        param.add("cmd", "UserQQ.setSex")
                                .add("sex", "M").add("userId", userId);
                        BaseApi.requestApi(param, adminlListener);
                    }
                    return;
            }
        }
        // Index 0 blacklists the author of the post or comment for every type. Any other index
        // files a report whose reportType is the chosen label. For example, an admin picking index
        // 5 reports with the first server type, and a non-admin picking index 1 does the same.
        if (which == 0) {
            param.add("cmd", "Secret.addBlack")
                    .add("ownerUserId", UserManager.getUserId())
                    .add("type", "all");
            if ("subject".equals(targetType)) {
                param.add("otherUserId", subject.mUser.getUserId());
            } else {
                param.add("otherUserId", ((Comment) v.getTag()).mUser.userId);
            }
        } else {
            if ("subject".equals(targetType)) {
                param.add("cmd", "Secret.prosecute")
                        .add("ownerUserId",
                                UserManager.getUserId())
                        .add("targetId", subject.subjectId)
                        .add("targetType", targetType)
                        .add("reportType", selects.get(which))
                        .add("targetOwnerUserId",
                                subject.mUser.userId);
            } else {
                // Comment reports use the comment's id field as targetId. The blacklist path above
                // uses the author's userId instead.
                param.add("cmd", "Secret.prosecute")
                        .add("ownerUserId",
                                UserManager.getUserId())
                        .add("targetId",
                                ((Comment) v.getTag()).id)
                        .add("targetType", targetType)
                        .add("reportType", selects.get(which))
                        .add("targetOwnerUserId",
                                ((Comment) v.getTag()).mUser.userId);
            }
        }
        BaseApi.requestApi(param,
                new BaseGirlListener() {

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {
                        super.onError(request, error);
                    }

                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        if (which == 0) {
                            ToastUtil.shortToast(getContext(), "加入黑名单成功");
                        } else {
                            ToastUtil.shortToast(getContext(),
                                    R.string.prosecute_succeed);
                        }
                    }
                });
    }

    /**
     * With a view, sends a vote for the Answer in its tag and reloads the post on success. With
     * null, it only reveals the results, as fillSubjectHeaderLayout does for voters and owners. In
     * both cases every option row switches to its result view immediately. linCaseOption must
     * already be filled by fillSubjectHeaderLayout.
     */
    private void showVote(View v) {
        if (v != null) {
            final Answer answer = (Answer) v.getTag();

            BaseApi.requestApi(
                    ParamBuild.create().
                            add("cmd", "Secret.poll")
                            .add("ownerUserId", UserManager.getUserId())
                            .add("voteId", answer.voteId)
                            .add("vindex", answer.vindex),
                    new BaseGirlListener() {

                        @Override
                        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                            getSubject();
                        }

                        @Override
                        public void onError(Request<ApiResponse> request, DescribableException error) {
                            super.onError(request, error);
                        }
                    });
        }

        for (int i = 0; i < linCaseOption.getChildCount(); i++) {
            View childAt = linCaseOption.getChildAt(i);
            View caseView = childAt.findViewById(R.id.lin_option_vote);
            View view = childAt.findViewById(R.id.lin_option);
            view.setVisibility(View.INVISIBLE);
            caseView.setVisibility(View.VISIBLE);
            RoundCornerProgressBar pb = (RoundCornerProgressBar) caseView.findViewById(R.id.pb_case);
            pb.postInvalidate();
        }
    }

    /**
     * Shared callback for admin actions. It picks the success toast text from the "cmd" parameter
     * of the finished request and falls back to a generic text for other commands.
     */
    private BaseGirlListener adminlListener = new BaseGirlListener() {

        @Override
        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
            String text = "操作成功";
            if (request instanceof ApiRequest) {
                ApiRequest apiRequest = (ApiRequest) request;
                String cmd = apiRequest.getParamBuild().get("cmd");
                if ("UserQQ.setBanPostTime".equals(cmd)) {
                    text = "封禁成功";
                } else if ("Subject.censor".equals(cmd) || "SubjectComment.censor".equals(cmd)) {
                    text = "审核已不通过";
                } else if ("UserQQ.setSex".equals(cmd)) {
                    text = "标记成功";
                }
            }
            ToastUtil.shortToast(getActivity(), text);
        }
    };

    /**
     * Builds and shows the action popup for one comment. v is the row's praise TextView, and its
     * tag is the comment. A post owner looking at someone else's comment gets the layout with the
     * flower button. User ids are compared as strings, hence the appended "".
     */
    private void showPup(View v) {
        final Comment comment = (Comment) v.getTag();
        View view;
        if (isOwn && !comment.mUser.userId.equals(UserManager.getUserId() + "")) {
            view = View.inflate(getContext(), R.layout.pup_me_subject_detail, null);
        } else {
            view = View.inflate(getContext(), R.layout.pup_other_subject_detail, null);
        }
        TextView tvPupReply = (TextView) view.findViewById(R.id.tv_pup_reply);
        tvPupReply.setTag(comment);
        tvPupReply.setOnClickListener(this);
        TextView tvReport = (TextView) view.findViewById(R.id.tv_report);
        tvReport.setTag(comment);
        tvReport.setOnClickListener(this);
        TextView tvDing = (TextView) view.findViewById(R.id.tv_ding);
        // An already liked comment shows the focused like icon, and its tag list gets a
        // placeholder instead of the comment, which addSubjectLike treats as a second like.
        if (comment.mIsCommentLike) {
            Drawable navUp = getResources().getDrawable(R.drawable.subject_detail_ding_focus);
            navUp.setBounds(0, 0, navUp.getMinimumWidth(), navUp.getMinimumHeight());
            tvDing.setCompoundDrawables(navUp, null, null, null);
        }
        List<Object> list = new ArrayList<>();
        if (!comment.mIsCommentLike) {
            list.add(comment);
        } else {
            list.add(new Object());
        }
        list.add(v);
        tvDing.setTag(list);
        tvDing.setOnClickListener(this);
        final View needTipView;
        // Only the owner layout has a flower button. Its tag is the comment id, and the same view
        // anchors the one-time tip below.
        if (isOwn && !comment.mUser.userId.equals(UserManager.getUserId() + "")) {
            View tvRed = view.findViewById(R.id.tv_red);
            tvRed.setTag(comment.id);
            tvRed.setOnClickListener(this);
            needTipView = view;
        } else {
            needTipView = null;
        }
        // The flower tip shows at most once: the preference defaults to true and is set false
        // after showing. The 100 ms delay lets the popup lay out so its screen position is known.
        // The tip is skipped if the activity is gone or finishing.
        if (needTipView != null && Pref.get().getBoolean("key_for_flower_tip", true)) {
            needTipView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int location[] = new int[2];
                    needTipView.getLocationOnScreen(location);
                    Activity activity = getActivity();
                    if(activity != null && !activity.isFinishing()){
                        final GuideDialog mDialog = new GuideDialog(activity);
                        mDialog.setDialogWidth(DensityUtil.dip2px(getContext(), 280));
                        mDialog.setTipMessage(R.string.give_flower_tip);
                        mDialog.setIndicatorType(false);
                        mDialog.setIndicatorCoordinate(location[0], location[1], needTipView.getWidth(), needTipView.getHeight());
                        mDialog.show();
                        Pref.get().put("key_for_flower_tip", false);
                    }
                }
            }, 100);
        }

        // A new PopupWindow is created for each call, and hidePup dismisses the latest one.
        // Focusable, outside-touchable and a background drawable let a touch outside or the back
        // key close it.
        popupWindow = new PopupWindow(getContext());
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Measuring with unspecified specs gives the popup width before it is shown. The offsets
        // place it left of the anchor and above it: for a 300 px popup and a 90 by 40 anchor, x is
        // -(300 + 10) = -310 and y is -40 - 20 = -60.
        view.measure(0, 0);
        if (isOwn && !comment.mUser.userId.equals(UserManager.getUserId() + "")) {
            popupWindow.showAsDropDown(v, -(view.getMeasuredWidth() + v.getWidth() / 9),
                    -v.getHeight() - v.getHeight() / 2);
        } else {
            popupWindow.showAsDropDown(v, -(view.getMeasuredWidth() + v.getWidth() / 9),
                    -v.getHeight() - v.getHeight() / 2);
        }
    }

    /**
     * Section headers show counts: the flower list size for section 0 in multi-section mode, and
     * the total comment count otherwise. When the fragment has no context, the application context
     * is used for inflating. Errors are printed, so a header view is still returned.
     */
    @Override
    public View getListHeaderView(int section, View convertView, ViewGroup parent) {
        Context context = getContext();
        if (context == null) {
            context = SecretApplication.getInstance();
        }
        View view = View.inflate(context, R.layout.comment_message_header, null);
        TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
        try {
            if (getSectionCount() == 1) {
                tvNum.setText("最新留言  (" + getListCount() + ")");
            } else {
                switch (section) {
                    case 0:
                        tvNum.setText("优质留言  (" + getExtendData().size() + ")");
                        break;
                    default:
                        tvNum.setText("最新留言  (" + getListCount() + ")");
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Fills the native header from subject and sets up the bottom bars of the host activity. It
     * does nothing when the fragment is detached. Owners get the owner bar with supplement,
     * anonymity and delete actions, and the header shows favourite, like and dislike counts
     * without listeners. Other users get the normal bar with clickable counters whose Boolean tags
     * carry the current state.
     */
    private void fillSubjectHeaderLayout(View header) {
        if (getActivity() != null) {
            View tvSubjectReport = header.findViewById(R.id.tv_subject_report);

            linBt = getActivity().findViewById(R.id.lin_bt);
            if (subject.isOwner()) {
                isOwn = true;
                getActivity().findViewById(R.id.lin_bt).setVisibility(View.GONE);
                View linBtOwn = getActivity().findViewById(R.id.lin_bt_own);
                linBtOwn.setVisibility(View.VISIBLE);
                View viewSupplement = linBtOwn.findViewById(R.id.tv_subject_supplement);
                // content[0] is the post text and later entries are supplements, so length 4 means
                // three supplements exist. The tag is read by the supplement click case.
                if (subject.content.length == 4) {
                    viewSupplement.setTag(true);
                } else {
                    viewSupplement.setTag(false);
                }
                viewSupplement.setOnClickListener(this);
                TextView tvAnonymous = (TextView) linBtOwn.findViewById(R.id.tv_subject_anonymous);
                tvAnonymous.setOnClickListener(this);
                if (subject.isAnonymous()) {
                    tvAnonymous.setText("取消匿名");
                } else {
                    tvAnonymous.setText("匿名");
                }
                linBtOwn.findViewById(R.id.tv_subject_delete).setOnClickListener(this);

                TextView tvFavo = (TextView) header.findViewById(R.id.tv_subject_favo);
                TextView tvDislike = (TextView) header.findViewById(R.id.tv_subject_dislike);
                TextView tvLike = (TextView) header.findViewById(R.id.tv_subject_like);
                tvFavo.setVisibility(View.VISIBLE);
                tvDislike.setVisibility(View.VISIBLE);
                tvLike.setVisibility(View.VISIBLE);

                tvFavo.setText(subject.mCount.subjectFavoed);
                tvDislike.setText(subject.mCount.subjectDisLiked);
                tvLike.setText(subject.mCount.subjectLiked);
                tvSubjectReport.setVisibility(View.GONE);
            } else {
                if (getActivity() == null) {
                    return;
                }
                tvSubjectReport.setOnClickListener(this);
                getActivity().findViewById(R.id.lin_bt_own).setVisibility(View.GONE);
                linBt.setVisibility(View.VISIBLE);
                TextView tvFavo = (TextView) linBt.findViewById(R.id.tv_subject_favo);
                tvFavo.setText(subject.mCount.subjectFavoed);
                tvFavo.setTag(subject.mIsFavo);
                tvFavo.setOnClickListener(this);
                if (!subject.mIsFavo) {
                    setImage(tvFavo, R.drawable.subject_detail_collection_bt);
                } else {
                    setImage(tvFavo, R.drawable.subject_detail_collection_bt_focus);
                }

                TextView tvLike = (TextView) linBt.findViewById(R.id.tv_subject_like);
                tvLike.setText(subject.mCount.subjectLiked);
                tvLike.setTag(subject.mIsLike);
                tvLike.setOnClickListener(this);
                if (!subject.mIsLike) {
                    setImage(tvLike, R.drawable.subject_detail_ding_bt);
                } else {
                    setImage(tvLike, R.drawable.subject_detail_ding_bt_focus);
                }

                TextView tvDislike = (TextView) linBt.findViewById(R.id.tv_subject_dislike);
                tvDislike.setText(subject.mCount.subjectDisLiked);
                tvDislike.setTag(subject.mIsDisLike);
                tvDislike.setOnClickListener(this);
                if (!subject.mIsDisLike) {
                    setImage(tvDislike, R.drawable.subject_detail_cai_bt);
                } else {
                    setImage(tvDislike, R.drawable.subject_detail_cai_bt_focus);
                }

                TextView tvReply = (TextView) linBt.findViewById(R.id.tv_reply);
                tvReply.setOnClickListener(this);
            }
            if (subject.images != null && subject.images.length > 0) {
                FillLayoutHelper.fillImageData(this, header, subject.images);
            }
            TextView tv = (TextView) header.findViewById(R.id.tv_subject_supplement);
            tv.setText("");
            // One supplement is shown unnumbered. Several are numbered from 1. For example,
            // content of length 3 appends numbered entries 1 and 2.
            if (subject.content.length > 1) {
                for (int i = 1; i < subject.content.length; i++) {
                    if (subject.content.length > 2) {
                        tv.setText(tv.getText() + "补充" + i + ": \n" + subject.content[i] + "\n");
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setText("补充: \n" + subject.content[1] + "\n");
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Old poll rows are removed before a refresh rebuilds them.
            if (linCaseOption != null) {
                linCaseOption.removeAllViews();
            }
            if (subject.answer != null && subject.answer.length > 0) {
                linCaseOption = (LinearLayout) header.findViewById(R.id.lin_case_option);
                linCaseOption.removeAllViews();
                // One row per answer. The progress bar's maximum is the total vote count. The
                // percentage keeps at most two fraction digits, for example 1 of 3 gives "33.33%".
                // A zero total is forced to "0%", since the float division would give NaN or
                // infinity. vindex is 1-based into CreateSubject.options.
                for (int i = 0; i < subject.answer.length; i++) {
                    View view = View.inflate(getContext(), R.layout.cast_option_item, null);

                    final View linOption = view.findViewById(R.id.lin_option);
                    final View linOptionVote = view.findViewById(R.id.lin_option_vote);

                    RoundCornerProgressBar caseView = (RoundCornerProgressBar) linOptionVote.findViewById(R.id.pb_case);
                    caseView.setMax(subject.totalCount);
                    caseView.setProgress(subject.answer[i].count);

                    TextView tvCaseText = (TextView) linOptionVote.findViewById(R.id.tv_case_text);
                    tvCaseText.setText(subject.answer[i].answer);

                    TextView tvCaseNum = (TextView) linOptionVote.findViewById(R.id.tv_case_num);
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    numberFormat.setMaximumFractionDigits(2);
                    String result = numberFormat.format((float) subject.answer[i].count / (float) subject.totalCount * 100);
                    String Percentage = result + "%";

                    if (subject.totalCount == 0) {
                        Percentage = "0%";
                    }
                    tvCaseNum.setText(subject.answer[i].count + "(" + Percentage + ")");

                    TextView tvOption = (TextView) view.findViewById(R.id.tv_option);
                    tvOption.setText("" + CreateSubject.options[subject.answer[i].vindex - 1]);

                    TextView tvOptionNum = (TextView) linOptionVote.findViewById(R.id.tv_option_num);
                    tvOptionNum.setText("" + CreateSubject.options[subject.answer[i].vindex - 1]);

                    // The choice view carries its Answer as tag for showVote.
                    linOption.setOnClickListener(this);
                    linOption.setTag(subject.answer[i]);

                    TextView tvCastContent = (TextView) linOption.findViewById(R.id.tv_cast_content);
                    tvCastContent.setText(subject.answer[i].answer);
                    linCaseOption.addView(view);
                }
                linCaseOption.setVisibility(View.VISIBLE);

                // A user who already voted (userVoteIndex not -1) or the owner sees the results
                // straight away.
                if (subject.userVoteIndex != -1 || isOwn) {
                    showVote(null);
                } else {
                    if(!isOwn) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            TextView tvTitle = (TextView) header.findViewById(R.id.tv_title);
            TextView tvContent = (TextView) header.findViewById(R.id.tv_content);
            TextView tvName = (TextView) header.findViewById(R.id.tv_name);
            TextView tvTime = (TextView) header.findViewById(R.id.tv_time);
            ImageView ivHead = (ImageView) header.findViewById(R.id.cv_head);
            TextView tvAddr = (TextView) header.findViewById(R.id.tv_addr);
            TextView tvRank = (TextView) header.findViewById(R.id.tv_rank);
            TextView tvLongClick = (TextView) header.findViewById(R.id.tv_long_click);

            //显示话题名 tv_topic
            TextView tvTopic = (TextView) header.findViewById(R.id.tv_topic);

            if (subject.mUser.isLevelZero()) {
                tvRank.setText("");
            } else {
                tvRank.setText(subject.mUser.getLevel());
            }
            if (subject.mUser.showWing()) {
                tvRank.setVisibility(View.VISIBLE);
                if (subject.mUser.isTalent()) {
                    tvRank.setBackgroundResource(R.drawable.subject_detail_small_master);
                    tvRank.setTextColor(ResUtil.getColor(R.color.brink_pink));
                } else {
                    tvRank.setBackgroundResource(R.drawable.subject_detail_big_wing);
                    tvRank.setTextColor(ResUtil.getColor(R.color.white));
                }
            }
            // An empty city hides the address view while keeping its space.
            if (TextUtils.isEmpty(subject.cityName)) {
                tvAddr.setVisibility(View.INVISIBLE);
            } else {
                tvAddr.setText(subject.cityName);
            }
            TextView tvVisitNum = (TextView) header.findViewById(R.id.tv_visit_num);
            tvVisitNum.setText(subject.mCount.visit);
            tvContent.setText(subject.content[0]);
            tvLongClick.setText(subject.content[0]);
            // Diary posts get a prefixed time and a different screen title from other posts.
            if ("Diary".equalsIgnoreCase(subject.otherTarget)) {
                tvTime.setText("记于" + PosterUtil.verboseTime(subject.time));
                setTitleName("日记本");
            } else {
                tvTime.setText(PosterUtil.verboseTime(subject.time));
                setTitleName("小心事");
            }

            String topicName = "#" + subject.topicName + "#";
            // Prefixes the content with "#topic#" and makes that span open the topic page, like
            // the separate topic view does. For topic "cats" the span covers 0 to 6.
            if (subject.topicName != null) {
                tvTopic.setText(topicName);
                tvTopic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bd = new Bundle();
                        bd.putString("topicId", subject.topicId);
                        bd.putString("topicName", subject.topicName);
                        startFragment(TopicTheme.class, bd);
                    }
                });
                int startSpan = 0;
                int endSpan = topicName.length();
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(topicName + subject.content[0]) ;

                InputObject nameClick = new InputObject();
                nameClick.setStartSpan(startSpan);
                nameClick.setEndSpan(endSpan);
                nameClick.setStringBuilder(stringBuilder);
                nameClick.setMultiActionTextviewClickListener(new MultiActionTextviewClickListener() {

                    @Override
                    public void onTextClick(InputObject arg0) {
                        Bundle bd = new Bundle();
                        bd.putString("topicId", subject.topicId);
                        bd.putString("topicName", subject.topicName);
                        startFragment(TopicTheme.class, bd);
                    }
                });
                nameClick.setOperationType(1);
                MultiActionTextView.addActionOnTextViewWithoutLink(nameClick);
                MultiActionTextView.setSpannableText(tvContent, stringBuilder, getContext().getResources().getColor(R.color.orange_topic));

            }

            // The loop stops at the first matching tag, so tags ["最热", "精选"] count as hot only.
            // Tagged titles get leading spaces to make room for the tag icon. Untagged titles drop
            // the left margin and hide the icon.
            boolean isHot = false;
            boolean isFine = false;
            for (String tag : subject.tags) {
                if ("精选".equals(tag)) {
                    isFine = true;
                    break;
                }
                if ("最热".equals(tag)) {
                    isHot = true;
                    break;
                }
            }
            ImageView ivTag = (ImageView) header.findViewById(R.id.iv_tag);
            if (isFine) {
                tvTitle.setText("    " + subject.title);
                ivTag.setImageResource(R.drawable.subject_detail_fine);
            } else if (isHot) {
                tvTitle.setText("    " + subject.title);
            } else {
                tvTitle.setText(subject.title);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
                params.leftMargin = 0;
                ivTag.setVisibility(View.GONE);
            }

            TextView tvFeatrue = (TextView) header.findViewById(R.id.tv_feature);
            // An anonymous post shows the anonymous label and avatar, sets no profile listeners,
            // and hides the feature and rank views.
            if (subject.isAnonymous()) {
                tvName.setText("匿名");
                ImageLoader.getInstance().displayImage(subject.getUser().getAnonymousHeadUrl(), ivHead);
                tvFeatrue.setVisibility(View.GONE);
                tvRank.setVisibility(View.INVISIBLE);
            } else {
                ivHead.setTag(subject.getUser().userId);
                ivHead.setOnClickListener(this);
                tvName.setTag(subject.getUser().userId);
                tvName.setOnClickListener(this);
                tvName.setText(subject.getUser().getNickName());
                tvFeatrue.setText(Html.fromHtml(FillLayoutHelper.fillFeatureStr(subject.getUser().featureX, true)));
                ImageLoader.getInstance().displayImage(subject.getUser().getHeadUrl(), ivHead);
            }


            // A long press on the text consumes the event. The header's handler returns false, so
            // that long press is left unconsumed.
            tvLongClick.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showShareDialog();
                    StatisticsUtil.onEvent(getActivity(), "detailsShareClick", "long_click_content");
                    return true;
                }
            });
            header.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showShareDialog();
                    StatisticsUtil.onEvent(getActivity(), "detailsShareClick", "long_click_header");
                    return false;
                }
            });

            // Related topics are appended once, only when the first recommendation is a topic: a 4
            // px divider, a label, then one view per recommendation, each with id lin_topic. Later
            // refreshes refill the first lin_topic view with the first recommendation so its state
            // is current.
            if (!mAddTopic) {
                if (subject.recommend != null && subject.recommend.size() > 0 && "topic".equals(subject.recommend.get(0).recType)) {
                    ViewGroup vg = (ViewGroup) header;
                    View line = new View(getContext());
                    line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
                    line.setBackgroundResource(R.color.list_line);
                    vg.addView(line);

                    TextView textView = new TextView(getContext());
                    textView.setText("相关话题");
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textView.setPadding(DensityUtil.dip2px(getContext(), 16), DensityUtil.dip2px(getContext(), 5), 0, 0);
                    vg.addView(textView);

                    for (int i = 0; i < subject.recommend.size(); i++) {
                        View view = FillLayoutHelper.fillTopic(null, subject.recommend.get(i), SubjectDetail.this);
                        view.setId(R.id.lin_topic);
                        vg.addView(view);
                    }
                    mAddTopic = true;
                }
            } else {
                // 不管什么类型都刷一下，更新状态
                View view = header.findViewById(R.id.lin_topic);
                if (view != null && subject.recommend.size() > 0) {
                    FillLayoutHelper.fillTopic(view, subject.recommend.get(0), SubjectDetail.this);
                }
            }
            // The banner stays hidden until playBannerAd's handler shows an image.
            mBannerAd = (ImageView) header.findViewById(R.id.iv_banner_ad);
            if (mBannerAd != null) {
                mBannerAd.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Asks before sharing and requires login first. After a successful login the share runs. The
     * cancel button does nothing.
     */
    public void showShareDialog() {
        DialogUtils.showPromptDialog(getActivity(),
                "分享出去后可复制帖子内容，还可获得10金币奖励！是否分享帖子呢？",
                "我要分享", "取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!UserManager.isLogin()) {
                            UserManager.toLogin(getActivity(), new UserManager.LoginCallback() {

                                @Override
                                public void onLoginSuccess(UserInfo userInfo) {
                                    doShare();
                                }

                                @Override
                                public void onLoginFailed(int errCode, String errMsg) {

                                }
                            });
                        } else {
                            doShare();
                        }
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
    }

    @Override
    public void showEmptyData() {
        // The empty-state footer is created and added only while no footer reference exists.
        if (footerView == null) {
            footerView = View.inflate(getContext(), R.layout.subject_detail_empty, null);
            getListView().addFooterView(footerView);
        }
    }

    @Override
    public void hideEmptyData() {
        super.hideEmptyData();
        if (footerView != null) {
            getListView().removeFooterView(footerView);
        }
    }

    /**
     * Views of one comment row, cached on convertView so recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvContent;
        TextView tvTime;
        TextView tvPraise;
        ImageView cvHead;
        View viewPraiseClick;
        TextView tvCommentReply;
        TextView tvRank;
        ImageView ivSafflower;
        View clickView;
    }

    /**
     * Places the drawable above the text. setCompoundDrawables needs explicit bounds, so the
     * drawable's minimum size is used.
     */
    private void setImage(TextView tvFavo, int res) {
        Drawable navUp = getResources().getDrawable(res);
        navUp.setBounds(0, 0, navUp.getMinimumWidth(), navUp.getMinimumHeight());
        tvFavo.setCompoundDrawables(null, navUp, null, null);
    }

    /**
     * Loads the post. A network error or error response closes the screen, with a toast when the
     * post no longer exists. fetchBannerAd runs right after the request is sent, without waiting
     * for it.
     */
    private void getSubject() {
        ParamBuild param = ParamBuild.create().
                add("cmd", "Secret.getSecret")
                .add("subjectId", subjectId)
                .add("ownerUserId", UserManager.getUserId());

        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            public void onError(Request<ApiResponse> request, DescribableException error) {
                finish();
            }

            @Override
            protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                if (data != null && "err.input.notExistedSubjectId".equals(data.getErr())) {
                    ToastUtil.shortToast(SecretApplication.getInstance(),
                            "帖子不存在了");
                }
                finish();
            }

            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                // A response that arrives after the fragment lost its context is ignored.
                if (getContext() != null) {
                    Item<Subject> itemRes = Subject.parseResult(data.jsonString());
                    if (itemRes != null) {
                        subject = itemRes.res();
                        // Each recommendation gets its author and topic-like state from the
                        // response's extra data.
                        if (subject.recommend != null) {
                            for (int i = 0; i < subject.recommend.size(); i++) {
                                subject.recommend.get(i).mUser = data.getExtUser(subject.recommend.get(i).ownerUserId);
                                subject.recommend.get(i).mIsTopicLike = itemRes.getExt().isTopicLike(subject.recommend.get(i).topicId);
                            }
                        }
                        // A post with an http or https url gets the WebView header, and any other
                        // post gets the native header. The header is added to the list only on the
                        // first load. Afterwards the existing one is refilled, and the comment
                        // list loads once the header is ready.
                        if (header == null) {
                            if (!TextUtils.isEmpty(subject.url) && subject.url.startsWith("http")) {
                                header = View.inflate(getContext(), R.layout.subject_detail_webview_header, null);
                                fillWebViewHeader();
                            } else {
                                header = View.inflate(getContext(), R.layout.comment_header, null);
                                fillSubjectHeaderLayout(header);
                            }
                            header.setOnClickListener(SubjectDetail.this);
                            getListView().addHeaderView(header);
                        } else {
                            if (!TextUtils.isEmpty(subject.url) && subject.url.startsWith("http")) {
                                fillWebViewHeader();
                            } else {
                                fillSubjectHeaderLayout(header);
                            }
                        }
                        loadListView();
                    }
                }
            }
        });
        fetchBannerAd();
    }

    /**
     * Loads the post's page into the header WebView with JavaScript, DOM storage and app cache
     * enabled. The fragment is exposed to page scripts as "mmHandler", and file access is turned
     * off.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void fillWebViewHeader() {
        WebView webView = (WebView) header.findViewById(R.id.subject_webview);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);// 支持js
        webView.setWebViewClient(new WebViewClient() {// 自己用WebView的时候使用

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with the two app schemes are handed to an ACTION_VIEW intent. http and
                // https links load in place, and other links are ignored. Returning true means the
                // WebView never navigates by itself.
                if (url != null && (url.startsWith("mimi://") || url.startsWith("nsmm://"))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (isWebUrl(url)) {
                    // 在WebView里打开
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoading();
            }
        });
        webView.getSettings().setDomStorageEnabled(true);   // 开启 DOM storage API功能
        final String appCachePath =
                getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.addJavascriptInterface(this, "mmHandler");
        webView.loadUrl(PosterUtil.appendUrlExtraParam(subject.url));
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Request the base list uses to load the regular comment section of this post.
     */
    @Override
    public ParamBuild payload() {
        return ParamBuild.create().
                add("cmd", "Secret.getSubjectCommentListWithCount")
                .add("subjectId", subjectId);
    }

    @Override
    public void onItemClick(ZrcAdapterView<?> adapterView, View view, int rawPosition, long id) {

    }

    /**
     * Code 100 replies to the post, and code 200 replies to the comment held in currentReplytoId.
     * Code 300 appends a supplement: diaries use the diary command with the diary id, and other
     * posts use the secret command. All of them refresh on success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String content = data.getStringExtra("content");
            if (requestCode == 100) {
                replySubject(content);
            } else if (requestCode == 200) {
                replyComment(content);
            } else if (requestCode == 300) {
                ParamBuild paramBuild = ParamBuild.create().
                        add("ownerUserId",
                                UserManager.getUserId())
                        .add("type", "append")
                        .add("subjectId", subjectId)
                        .add("content", content);

                if (subject != null && "Diary".equals(subject.otherTarget)) {
                    paramBuild.add("cmd", "Secret.addDiary")
                            .add("diaryId", subject.subjectId);
                } else {
                    paramBuild.add("cmd", "Secret.addSecret");
                }
                BaseApi.requestApi(paramBuild, new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        refresh();
                        ToastUtil.shortToast(getActivity(),
                                R.string.content_add_succeed);
                    }

                    @Override
                    protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                        super.onResponseError(request, data);
                    }
                });
            }
        }
    }

    /**
     * Uses currentReplytoId as it is when called. On success it shows a reward dialog or a toast,
     * clears the input and refreshes the list.
     */
    private void replyComment(String content) {
        BaseApi.requestApi(
                ParamBuild.create().
                        add("cmd", "Secret.addSubjectComment")
                        .add("replytoId", currentReplytoId)
                        .add("content", content)
                        .add("ownerUserId", UserManager.getUserId())
                        .add("subjectId", subjectId),
                new BaseGirlListener() {
                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {
                        super.onError(request, error);
                    }

                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        boolean showGainRainOrGoldDialog = DialogUtils.showGainRainOrGoldDialog(getMActivity(), data.getExtReward());
                        if (!showGainRainOrGoldDialog) {
                            ToastUtil.shortToast(getContext(),
                                    R.string.message_leave_succeed);
                        }
                        mEtContent.setText("");
                        refresh();
                    }
                });
    }

    /**
     * Same flow as replyComment but without a replytoId, so the comment goes to the post itself.
     */
    private void replySubject(String content) {
        BaseApi.requestApi(
                ParamBuild.create().
                        add("cmd", "Secret.addSubjectComment")
                        .add("content", content)
                        .add("subjectId", subjectId)
                        .add("ownerUserId", UserManager.getUserId()),
                new BaseGirlListener() {

                    @Override
                    public void onError(Request<ApiResponse> request, DescribableException error) {
                        super.onError(request, error);
                    }

                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        boolean showGainRainOrGoldDialog = DialogUtils.showGainRainOrGoldDialog(getMActivity(), data.getExtReward());
                        if (!showGainRainOrGoldDialog) {
                            ToastUtil.shortToast(getContext(),
                                    R.string.message_leave_succeed);
                        }
                        mEtContent.setText("");
                        refresh();
                    }
                });
    }

    /**
     * Loads the flower list that the base shows as section 0 and that parseData uses to mark rows.
     */
    @Override
    public void requstExtend(BaseGirlListener extendListener) {
        BaseApi.requestApi(ParamBuild.create().
                        add("cmd", "Secret.getSubjectCommentRewardListWithCount")
                        .add("subjectId", subjectId),
                extendListener);
    }

    /**
     * Requests the banner ad. Failures only reach the default listener handling, so the banner
     * simply stays hidden.
     */
    private void fetchBannerAd() {
        BaseApi.requestApi(ParamBuild.create().
                        add("cmd", "Secret.getBannerAd"),
                new BaseGirlListener() {

                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        Item<BannerAd> itemRes = BannerAd.parseResult(data.jsonString());
                        if (itemRes != null) {
                            BannerAd bannerAd = itemRes.res();
                            // An answer that comes after the page closed starts no timer.
                            if (bannerAd != null && getActivity() != null) {
                                playBannerAd(bannerAd);
                            }
                        }
                    }
                });
    }

    /**
     * Runs only when there are images. The timer runs on a daemon thread and only posts a message,
     * and the Handler, created on the thread that calls this method, updates the views. Any
     * earlier timer is cancelled so only one rotates. A positive duration repeats at that period,
     * otherwise the image is set once.
     */
    private void playBannerAd(BannerAd bannerAd) {
        final List<String> imgList = bannerAd.getImageList();
        final List<String> urlList = bannerAd.getUrlList();
        final List<String> titleList = bannerAd.getTitleList();
        if (imgList != null && imgList.size() > 0) {
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The index is the current time modulo the image count, so the image is picked
                    // by clock rather than in order and may repeat. For 3 images and a time of
                    // 1000000000007 ms the index is 2.
                    int idx = (int) (System.currentTimeMillis() % imgList.size());
                    String imgUrl = imgList.get(idx);
                    if (mBannerAd != null) {
                        ImageLoader.getInstance().displayImage(imgUrl, mBannerAd);
                        // A click target is set only when the url list has an entry at that index
                        // and the url is not empty. The title is passed only when present.
                        if(urlList != null && idx >= 0 && idx < urlList.size()){
                            String url = urlList.get(idx);
                            String title = TextUtils.isEmpty(titleList.get(idx)) ? "" : titleList.get(idx);
                            if(!TextUtils.isEmpty(url)){
                                mBannerAd.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url", url);
                                        if(!TextUtils.isEmpty(title)){
                                            bundle.putString("title", title);
                                        }
                                        startFragment(BaseWebView.class, bundle);
                                    }
                                });
                            }
                        }
                        mBannerAd.setVisibility(View.VISIBLE);
                        super.handleMessage(msg);
                    }
                }
            };
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            if (mBannerTimer != null) {
                mBannerTimer.cancel();
            }
            Timer timer = new Timer(true);
            mBannerTimer = timer;
            if (bannerAd.getDuration() > 0) {
                timer.schedule(task, 0, bannerAd.getDuration());
            } else {
                timer.schedule(task, 0);
            }
        }
    }

}
