/*
 * Hosts three message tabs (comments, up/down votes and system notices) as a header row of
 * TopicTextViewpage labels above a ViewPager of MeMessageComment pages. Header taps and page
 * swipes both call changTopicStatues, so the highlighted label follows the current page. The
 * title's right button toggles delete mode on the current page only. The root view is inflated
 * once and returned again later, and addTopic and initViewPager each reuse lists that already
 * exist, so a second onViewCreated adds no labels or pages twice. On pause the current page is
 * marked read after a short delay.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ui.page.TopicTextViewpage;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;

import java.util.ArrayList;
import java.util.List;

public class MeMessage extends BaseFragment {

    /**
     * The view passed to onViewCreated; findView looks up every child through it, so init must run
     * after it is set.
     */
    private View mainView;
    /**
     * Holds the delete mode of the current page; it is read back from that page before each toggle
     * and cleared on page change.
     */
    boolean IsShowDeleter=false;
    private FrameLayout flTopicComment;
    private FrameLayout flTopicTop;
    private FrameLayout flTopicInform;
    private ViewPager mViewPager;
    private LinearLayout llTopicTitle;
    private TopicTextViewpage topicCommentPage;
    private TopicTextViewpage topicTopPage;
    private TopicTextViewpage topicInformPage;
    /**
     * Labels in tab order, comment, vote, then system; the same index is used in fragmentList and
     * as the pager position.
     */
    private List<TopicTextViewpage> topicList;
    private List<MeMessageComment> fragmentList;
    private FragmentPagerAdapter fragmentPagerAdapter;
    /**
     * Root view inflated on the first onCreateView and returned again by later calls.
     */
    private View mParent;
    @Override
    public boolean isLoadingShow() {
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The page is captured now, before the delay, so the one marked read is the page showing
        // when the pause began.
        final MeMessageComment currentFragment = fragmentList.get(mViewPager.getCurrentItem());
        //延迟50毫秒后将当前页标记为已读
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                currentFragment.setIsReader();
            }
        }, 50);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mParent == null)
            mParent = inflater.inflate(R.layout.memessage_fragment, container, false);

        // 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup)mParent.getParent();
        if (parent != null) {
            parent.removeView(mParent);
        }
        return mParent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainView = view;
        setTitleName("我的消息");
        setTitleRightName("编辑");
        init();
    }

    private void init() {
        findView();
        setParams();
        initData();
    }

    private void findView() {
        flTopicComment = (FrameLayout) mainView.findViewById(R.id.ll_topic_comment);
        flTopicTop = (FrameLayout) mainView.findViewById(R.id.ll_topic_top);
        flTopicInform = (FrameLayout) mainView.findViewById(R.id.ll_topic_inform);
        llTopicTitle = (LinearLayout) mainView.findViewById(R.id.ll_topic_title);
        mViewPager = (ViewPager) mainView.findViewById(R.id.ll_viewpage);
    }

    private void setParams() {
        // The header row keeps the full width and a height that PosterUtil.px derives from 100.
        LinearLayout.LayoutParams parmasTopicTile = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PosterUtil.px(getContext(),100));
        llTopicTitle.setLayoutParams(parmasTopicTile);
    }

    private void initData() {
        addTopic();
        initViewPager();
    }

    /**
     * 添加最上面的评论、顶踩、系统通知的标题
     */
    private void addTopic() {
        // The labels are already attached to their frames inside the cached root, so building them
        // again would add a second set.
        if (topicList != null) {
            return;
        }
        topicList = new ArrayList<TopicTextViewpage>();
        topicCommentPage = new TopicTextViewpage(getContext());
        topicCommentPage.tvName.setText("评论(0)");
        flTopicComment.addView(topicCommentPage.view);
        topicTopPage = new TopicTextViewpage(getContext());
        topicTopPage.tvName.setText("顶踩(0)");
        flTopicTop.addView(topicTopPage.view);
        topicInformPage = new TopicTextViewpage(getContext());
        topicInformPage.tvName.setText("系统通知(0)");
        flTopicInform.addView(topicInformPage.view);

        flTopicComment.setOnClickListener(this);
        flTopicTop.setOnClickListener(this);
        flTopicInform.setOnClickListener(this);

        topicList.add(topicCommentPage);
        topicList.add(topicTopPage);
        topicList.add(topicInformPage);
        // The comment tab starts highlighted, matching the pager's first page at position 0.
        changTopicStatues(topicCommentPage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ext:
                // The flag is taken from the page itself, so a value cleared by a swipe still ends
                // up matching that page before the toggle.
                IsShowDeleter=fragmentList.get(mViewPager.getCurrentItem()).getIsShowDeleter();
                if(!IsShowDeleter){
                    fragmentList.get(mViewPager.getCurrentItem()).showDeleter();
                    IsShowDeleter=!IsShowDeleter;
                }else{
                    fragmentList.get(mViewPager.getCurrentItem()).HeidDeleter();
                    IsShowDeleter=!IsShowDeleter;
                }
                // After either branch the flag holds the new mode, sent to statistics as "true" or
                // "false".
                StatisticsUtil.onEvent(getActivity(), "msg_edit_click", String.valueOf(IsShowDeleter));
                break;
            case R.id.ll_topic_comment:
                changTopicStatues(topicCommentPage);
                // Positions 0, 1 and 2 match the order pages were added to fragmentList.
                mViewPager.setCurrentItem(0);
                break;
            case R.id.ll_topic_top:
                changTopicStatues(topicTopPage);
                mViewPager.setCurrentItem(1);
                break;
            case R.id.ll_topic_inform:
                changTopicStatues(topicInformPage);
                mViewPager.setCurrentItem(2);
                break;
        }
        super.onClick(v);
    }

    private void changTopicStatues(TopicTextViewpage topicPage) {
        // Every label is cleared first, so only the chosen one ends up highlighted.
        for (int i = 0; i < topicList.size(); i++) {
            topicList.get(i).NotCheckedStatues();
        }
        if (!topicPage.checkTopic) {
            topicPage.checkedStatues();
        }
        // The unseen counter is hidden on the selected label whether or not it was already
        // checked.
        topicPage.tvNoSeeNumber.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化viewpager
     */
    private void initViewPager() {
        if (fragmentList == null) {
            fragmentList = new ArrayList<MeMessageComment>();
            // Each page is given its header label and a type string that sets which messages it
            // shows.
            fragmentList.add(new MeMessageComment(topicList.get(0),"comment"));
            fragmentList.add(new MeMessageComment(topicList.get(1),"opinion"));
            fragmentList.add(new MeMessageComment(topicList.get(2),"system"));
        }
        // The child fragment manager is used, so these pages belong to this fragment.
        fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        };
        mViewPager.setAdapter(fragmentPagerAdapter);
        // A limit of 5 exceeds the three pages, so once created every page stays alive while the
        // pager stays attached.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // A swipe highlights the label for the new page and clears the delete flag.
                changTopicStatues(topicList.get(i));
                IsShowDeleter=false;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
