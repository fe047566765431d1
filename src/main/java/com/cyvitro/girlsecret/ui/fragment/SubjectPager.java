/*
 * Shows one tag's list of subjects in a pull-to-refresh list, with a tag-dependent header above
 * it, and switches the sort order on request. The index argument picks the tag. The header request
 * runs first and then calls loadListView(): a carousel plus today's topic for the tag at index 0,
 * and a topic header with four topic links for the tags not at index 0, 1 or 12. payload() builds
 * the list request from tag and currentOrder. parseData() returns subjects mixed with
 * recommended-topic rows, which getItemType() and getTypeView() tell apart. Scroll callbacks
 * notify an outside listener and slide a go-top button in and out, with mShowGoTop recording its
 * state.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.Global;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.adapter.RecyclingPagerAdapter;
import com.cyvitro.girlsecret.event.RefreshEvent;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.helper.ActionHelper;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.helper.ViewHolder;
import com.cyvitro.girlsecret.model.Carousel;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.model.SubjectTopicModel;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.widget.ObservableListView;
import com.cyvitro.girlsecret.ui.widget.ObservableScrollViewCallbacks;
import com.cyvitro.girlsecret.ui.widget.ScrollState;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.StatisticsUtil;
import com.cyvitro.girlsecret.utils.StringUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SubjectPager extends BaseListFragment implements ObservableScrollViewCallbacks {
    /**
     * Replaced in initConfig() by the Constants.tags entry at the index argument; tagShowName
     * comes from Constants.tagsShow at the same index.
     */
    public String tag = "最新";
    public String tagShowName = "";
    /**
     * Set after the first full onViewCreated() pass, so later calls skip all of the setup there.
     */
    private boolean isFirst = false;
    /**
     * Sent as orderBy by payload(). The values are "commentLatest" or "hottest" (the default,
     * chosen in onCreate) and "subjectLatest", which the order button toggles.
     */
    private String currentOrder = "commentLatest";
    private onListViewScrollListener mListener;
    /**
     * Once the carousel header is in the list, later carousel responses only replace the pager
     * adapter.
     */
    private boolean isAddCarousels = false;
    private boolean mShowGoTop = false;//true：go top是显示的 false：go top是隐藏的;
    private View headerView;
    /**
     * Handles the today-topic request. Only the first subject is used: it is flagged isTodayTopic,
     * its id is stored in Global.AppIntMap under key 1, and it is handed to addItem2Header().
     */
    private BaseGirlListener todayTopicListener = new BaseGirlListener() {
        @Override
        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
            List<Subject> subjectList = Subject.parseList(data.jsonString());
            if (subjectList != null && subjectList.size() > 0) {
                subjectList.get(0).isTodayTopic = true;
                Global.AppIntMap.put(1, String.valueOf(subjectList.get(0).subjectId));
                addItem2Header(subjectList.get(0));
            }
        }
    };
    /**
     * True only when the screen measures exactly 1080x1800; the go-top animations then move the
     * button three heights instead of two.
     */
    private boolean isMX;
    private ImageView ivOrder;
    /**
     * The carousel response drives the first page load. The today-topic request and loadListView()
     * run when at least one carousel came back; a failed or refused request loads the list alone.
     * On a refresh, isAddCarousels makes this swap the adapter instead of adding a second header.
     */
    private BaseGirlListener viewPagerListener = new BaseGirlListener() {
        @Override
        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
            List<Carousel> carousels = Carousel.parseList(data.getDatas());
            if (carousels != null && carousels.size() > 0) {
                if (isAddCarousels) {
                    viewPager.setAdapter(new ImagePagerAdapter(getContext(), carousels));
                } else {
                    View autoHeader = View.inflate(getContext(), R.layout.subject_auto_header, null);
                    viewPager = (AutoScrollViewPager) autoHeader.findViewById(R.id.view_pager);
                    viewPager.setAdapter(new ImagePagerAdapter(getContext(), carousels));
                    viewPager.setInterval(5000);
                    viewPager.startAutoScroll();
                    // Starts near the middle of the Integer.MAX_VALUE page range so the user can
                    // swipe either way for a very long time. The first carousel shown is
                    // 1073741820 % size; with 3 or 4 carousels that is 0, the first one.
                    viewPager.setCurrentItem(1073741820);
                    // The header view holds the pager, so the carousel scrolls with the list as
                    // its first row.
                    getListView().addHeaderView(autoHeader);
                    isAddCarousels = true;
                }
                //查询今日话题
                getTodayTopic();
                //加载数据
                loadListView();
            }
        }

        @Override
        public void onError(Request<ApiResponse> request, DescribableException error) {
            super.onError(request, error);
            loadListView();
        }

        @Override
        protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
            super.onResponseError(request, data);
            loadListView();
        }
    };
    /**
     * getItemType() returns the literals 0 and 1, which match SUBJECT_TYPE and TOPIC_TYPE;
     * getTypeCount() reports the two types.
     */
    private final int TOPIC_TYPE = 1;
    private final int SUBJECT_TYPE = 0;
    private final int TYPE_COUNT = 2;
    private AutoScrollViewPager viewPager;
    private ImageView mIvGotoTop;
    private View parent;
    /**
     * Runs only for the tag at index 0. It fetches one subject (offset 0, limit 1) under the
     * "今日话题" tag for todayTopicListener.
     */
    private void getTodayTopic() {
        if (Constants.tags[0].equals(tag)) {
            BaseApi.requestApi(ParamBuild.create()
                            .add("cmd", "Secret.getSubjectListWithCount")
                            .add("tagName", "今日话题")
                            .add("offset", 0)
                            .add("limit", 1)
                    , todayTopicListener, 600000L);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause(), so RefreshEvent reaches
        // this fragment only while it is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Puts the pull-to-refresh list into its refreshing state when a RefreshEvent is posted on the
     * main thread.
     */
    public void onEventMainThread(RefreshEvent event) {
        getPullToRefreshListView().setRefreshing(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /**************************************************有几个传入参数，解析出来****************************************************/
        initConfig();
        LogCat.e(tag + ":onCreate()");
        // initConfig() has already run, so tag and the cache settings are in place when the base
        // class's onCreate runs.
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setBackgroundDrawable(null);
        // The tag at index 1 defaults to newest-comment order; every other tag defaults to
        // hottest.
        if (Constants.tags[1].equals(tag)) {
            currentOrder = "commentLatest";
        } else {
            currentOrder = "hottest";
        }
    }

    private void initConfig() {
        // Bundle.getInt yields 0 when the key is missing. An index at or past the end of
        // Constants.tags also falls back to 0.
        Integer index = getArguments().getInt("index");
        if (index == null || index >= Constants.tags.length) {
            index = 0;
        }
        tag = Constants.tags[index];
        tagShowName = Constants.tagsShow[index];

        setLoad(false);
        setCache(true);
        // The "最新" tag gets a 20000 cache time; all others get 60000.
        if ("最新".equals(tag)) {
            setCacheTime(20000L);
        } else {
            setCacheTime(60000L);
        }
        // Builds "widthxheight", e.g. "1080x1800", and compares it as a string.
        if ((DeviceUtil.getScreenWidth(SecretApplication.getInstance()) + "x" + DeviceUtil.getScreenHeight(SecretApplication.getInstance())).equals("1080x1800")) {
            isMX = true;
        } else {
            isMX = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in parent; the base class builds the view.
        parent = super.onCreateView(inflater, container, savedInstanceState);
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!isFirst) {/*刷新界面时不用在初始化*/
            super.onViewCreated(view, savedInstanceState);
            // Makes this fragment the scroll callback, which is how onUpOrCancelMotionEvent() gets
            // called.
            ObservableListView listView = (ObservableListView) getListView();
            listView.setScrollViewCallbacks(this);
            // The header is built only once; refreshes come in through onRefreshStart() instead.
            if (headerView == null) {
                initHeaderView(listView);
            }
            isFirst = true;
            /*初始化头部控件*/
            ivOrder = (ImageView) view.findViewById(R.id.iv_order);
            // The tags at index 0 and 12 get no order button; payload() sends no orderBy for them
            // either. The tag at index 1 keeps the layout's own icon, and the others start on the
            // hot icon. A view tag of true means the default order is active.
            if (Constants.tags[0].equals(tag) || Constants.tags[12].equals(tag)) {
                ivOrder.setVisibility(View.GONE);
            } else {
                if (!Constants.tags[1].equals(tag)) {
                    ivOrder.setImageResource(R.drawable.subject_hot);
                }
                ivOrder.setVisibility(View.VISIBLE);
                ivOrder.setTag(true);
                ivOrder.setOnClickListener(this);
            }
            mIvGotoTop = (ImageView) view.findViewById(R.id.iv_goto_top);
            // Clicks go to onClick(); the button starts hidden and is slid in by showGoTopView().
            mIvGotoTop.setOnClickListener(this);
        }
    }

    /**
     * Called with the list view on first creation, which adds the header, and with null from
     * onRefreshStart(), which only reloads. Every branch ends in loadListView(), either directly
     * or from a response callback, so the list always loads after the header request.
     */
    private void initHeaderView(ObservableListView listView) {
        if (Constants.tags[0].equals(tag) || Constants.tags[1].equals(tag) || Constants.tags[12].equals(tag)) {
            getCarousel();
        } else {
            // A null listView means a refresh: no new header is added, and an existing headerView
            // is refilled from a new request.
            if (listView != null) {
                headerView = View.inflate(getContext(), R.layout.subject_header, null);
                headerView.setOnClickListener(this);
                listView.addHeaderView(headerView);
            }
            if (headerView != null) {
                final ImageView ivHead = (ImageView) headerView.findViewById(R.id.iv_img);
                final TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_title);
                final TextView tvCount = (TextView) headerView.findViewById(R.id.topicCount);
                final TextView tvTopicPhotoCount = (TextView) headerView.findViewById(R.id.topicPhotoCount);
                // The header image opens the tag's photo list in onClick(); this is turned off
                // below when the photo count is 0.
                ivHead.setOnClickListener(this);
                // Asks for the tag's topics with counts. The list load waits for this response,
                // and onError loads the list anyway.
                BaseApi.requestApi(ParamBuild.create()
                                .add("cmd", "Secret.getSimpleTopicListWithCountByTagName")
                                .add("tagName", tag)
                        , new BaseGirlListener() {
                            @Override
                            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                                JsonObject res = data.res.getAsJsonObject();
                                if (res != null) {
                                    List<SubjectTopicModel> list = SubjectTopicModel.parseList(res.get("datas"));
                                    // Four topics are needed to fill the four slots. With fewer,
                                    // headerView is set to null, so later refreshes skip the
                                    // header request and load the list directly.
                                    if (list != null && list.size() > 3) {
                                        TextView one = (TextView) headerView.findViewById(R.id.tv_topic_one);
                                        TextView two = (TextView) headerView.findViewById(R.id.tv_topic_two);
                                        TextView three = (TextView) headerView.findViewById(R.id.tv_topic_three);
                                        TextView four = (TextView) headerView.findViewById(R.id.tv_topic_four);
                                        one.setText(list.get(0).topicName);
                                        two.setText(list.get(1).topicName);
                                        three.setText(list.get(2).topicName);
                                        four.setText(list.get(3).topicName);
                                        one.setTag(list.get(0));
                                        two.setTag(list.get(1));
                                        three.setTag(list.get(2));
                                        four.setTag(list.get(3));
                                        headerView.findViewById(R.id.lin_all_topic).setOnClickListener(SubjectPager.this);
                                        one.setOnClickListener(SubjectPager.this);
                                        two.setOnClickListener(SubjectPager.this);
                                        three.setOnClickListener(SubjectPager.this);
                                        four.setOnClickListener(SubjectPager.this);
                                        loadListView();
                                    } else {
                                        headerView = null;
                                        loadListView();
                                    }
                                    // Each header field is updated only if its key is present, so
                                    // a partial response leaves the other texts as they were.
                                    if (res.has("tagSlogan")) {
                                        tvTitle.setText(res.get("tagSlogan").getAsString());
                                    }
                                    if (res.has("count")) {
                                        tvCount.setText(res.get("count").getAsString());
                                    }
                                    if (res.has("imageSign")) {
                                        ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(res.get("imageSign").getAsString()), ivHead);
                                    }
                                    if (res.has("topicPhotoCount")) {
                                        String topicPhotoCount = res.get("topicPhotoCount").getAsString();
                                        tvTopicPhotoCount.setText(topicPhotoCount);
                                        // A count of "0" disables the header image, so onClick()
                                        // never opens an empty photo list.
                                        if (Integer.parseInt(topicPhotoCount) == 0) {
                                            ivHead.setFocusable(false);
                                            ivHead.setEnabled(false);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(Request<ApiResponse> request, DescribableException error) {
                                super.onError(request, error);
                                // A network failure still loads the list, just without header
                                // content.
                                loadListView();
                            }
                        }, 60000L);
            } else {
                loadListView();
            }
        }
    }

    /**
     * Of the three carousel tags, only the tag at index 0 actually requests carousels; the tags at
     * index 1 and 12 go straight to the list with no header.
     */
    private void getCarousel() {
        if (Constants.tags[0].equals(tag)) {
            BaseApi.requestApi(ParamBuild.create()
                            .add("cmd", "CMSHead.getList")
                            .add("tagName", tag)
                            .add("system", "android")
                    , viewPagerListener, 60000L);
        } else {
            loadListView();
        }
    }

    @Override
    public void onRefreshStart() {
        // A refresh repeats the header step without a list view, so nothing is added twice. For
        // example, on the tag at index 0 it requests the carousel again, and viewPagerListener
        // swaps in the new adapter.
        initHeaderView(null);
    }

    @Override
    public String getTagName() {
        return tag;
    }

    /**
     * Sets the listener notified of list scroll direction.
     *
     * @param listener
     */
    public void setOnListViewScrollListener(onListViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, BaseData data) {
        Subject subject = (Subject) data;
        // Used for single-type rows; every row is treated as a Subject.
        return FillLayoutHelper.fillSubjectLayout(this, convertView, subject);
    }

    @Override
    public View getTypeView(int position, View convertView, ViewGroup parent, Object data, int type) {
        View view;
        /**如果Type为TOPIC_TYPE的话说明这是推荐话题,否则就是一行Subject*/
        if (type == SUBJECT_TYPE) {
            Subject subject = (Subject) data;
            view = FillLayoutHelper.fillSubjectLayout(this, convertView, subject);
        } else {
            /**填充推荐话题view*/
            ViewHolder holder = ViewHolder.get(getActivity(), convertView, parent, R.layout.recommend_topic_item, position);
            List<SubjectTopicModel> topics = (List<SubjectTopicModel>) data;
            TextView tvOneTopicName = (TextView) holder.getView(R.id.tv_topic_name);
            ImageView tvOneImg = (ImageView) holder.getView(R.id.iv_one_img);
            TextView tvOneGroup = (TextView) holder.getView(R.id.tv_group_num);
            TextView view1 = (TextView) holder.getView(R.id.tv_enter_topic);
            TextView tvTwoTopicName = (TextView) holder.getView(R.id.tv_two_topic_name);
            ImageView tvTwoImg = (ImageView) holder.getView(R.id.iv_two_img);
            TextView view2 = (TextView) holder.getView(R.id.tv__two_enter_topic);
            TextView tvTwoGroup = (TextView) holder.getView(R.id.tv_two_group_num);
            View rlOneItem = holder.getView(R.id.rl_one_item);
            View rlTwoItem = holder.getView(R.id.rl_two_item);
            // Both cards are filled only when there are at least two topics; otherwise the
            // recycled row keeps whatever it showed before.
            if (topics != null && topics.size() > 1) {
                fillRecommendTopicItem(tvOneTopicName, tvOneImg, tvOneGroup, rlOneItem, topics.get(0));
                fillRecommendTopicItem(tvTwoTopicName, tvTwoImg, tvTwoGroup, rlTwoItem, topics.get(1));
            }
            view = holder.getConvertView();
        }
        return view;
    }

    /**
     * Fills one recommended-topic card. The image loads only if a photo sign exists, and the model
     * is stored as the card's tag so onClick() can open that topic.
     */
    public void fillRecommendTopicItem(TextView tvTopicName, ImageView ivImg, TextView tvGroup, View item, SubjectTopicModel topicModel) {
        tvTopicName.setText("# " + topicModel.name + " #");
        if (!StringUtil.isEmpty(topicModel.topicPhotoSign)) {
            ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(topicModel.topicPhotoSign), ivImg);
        }
        item.setTag(topicModel);
        item.setOnClickListener(this);
        tvGroup.setText(topicModel.subjectCount + "人 正在讨论此话题");
    }

    @Override
    public ParamBuild payload() {
        ParamBuild build = ParamBuild.create();
        // Any exception while adding parameters drops all of them and returns a new, empty
        // ParamBuild.
        try {
            build.add("cmd", "Secret.getSubjectListWithCount");
            build.add("tagName", tag);
            build.add("ownerUserId", UserManager.getUserId());
            // Only tags that show the order button send orderBy, so toggling currentOrder has no
            // effect on the tags at index 0 and 12.
            if (!Constants.tags[0].equals(tag) && !Constants.tags[12].equals(tag)) {
                build.add("orderBy", currentOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            build = ParamBuild.create();
        }
        return build;
    }

    @Override
    public List<? extends BaseData> parseData(ApiResponse data) {
        /**解析出所有的subject*/
        List subjects = Subject.parseList(data.jsonString());
        /**获取返回的Ext字段，里面有recommend字段*/
        JsonObject jsonObject = data.getExt();
        /**提取出recommend字段*/
        if (jsonObject.has("recommend")) {
            // A recommend array whose first entry has recType "topic" is inserted whole, as one
            // element, at the first entry's recPos. For example, with 20 subjects and recPos 5,
            // index 5 becomes the topic list and the old index 5 moves to index 6.
            JsonElement recommend = jsonObject.get("recommend");
            if (recommend.isJsonArray()) {
                /**如果是数组，就解析这个数组*/
                List<SubjectTopicModel> subjectTopicModels = SubjectTopicModel.parseList(recommend);
                /**是否有这个字段，有，且为topic的话*/
                if (subjectTopicModels.size() > 0 && "topic".equals(subjectTopicModels.get(0).recType)) {
                    /**插入这个字段，一起返回。也就是说解析数据的时候就考虑了recomename字段*/
                    subjects.add(subjectTopicModels.get(0).recPos, subjectTopicModels);
                }
            }
        }
        // The list mixes Subject objects and topic lists, which is why getItemType() checks
        // instanceof.
        return subjects;
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_layout;
    }

    /**
     * 监听ListView的上下滑动
     *
     * @param scrollY
     * @param firstScroll
     * @param dragging
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * The callback of ON_CLICK.
     */
    @Override
    public void onClick(View v) {
        // The base class's click handling runs first; the switch below adds this page's targets.
        super.onClick(v);
        // Shared by the header-image and four-topic cases; the other cases build their own Bundle.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            //点击头图
            case R.id.iv_img:
                // Opens the tag's photo list in topic mode and logs the click with the tag.
                bundle.putString("tagName", tag);
                bundle.putString("tagShowName", tagShowName);
                bundle.putBoolean("isTopic", true);
                startFragment(TopicImageList.class, bundle);
                StatisticsUtil.onEvent(getActivity(), "mainTagPhotoClick", tag);
                break;
            //viewPager的onClick事件
            case R.id.image:
                // The Carousel comes from the tag ImagePagerAdapter set on the image; its action
                // and params are dispatched through ActionHelper.
                Carousel carousel = (Carousel) v.getTag();
                StatisticsUtil.onEvent(getContext(), "mainBannerClick", carousel.id + "," + carousel.title);
                BaseActivity activity = ((BaseActivity) getContext());
                ActionHelper.handleAction(activity, carousel.action, carousel.params);
            case R.id.iv_goto_top:
                // Jumps to the first row and slides the go-top button away.
                getListView().setSelection(0);
                HideGoTopView();
                break;
            case R.id.iv_order:
                // True means the default order (hottest, or newest comment for the tag at index 1)
                // is active, so this click switches to newest subject.
                boolean isLast = (boolean) v.getTag();
                // Rotates the button back from 20 degrees to 0 around its center over 300 ms,
                // speeding up.
                Animation rotateAnimation = new RotateAnimation(20, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                rotateAnimation.setDuration(300);
                rotateAnimation.setInterpolator(new AccelerateInterpolator());
                v.setAnimation(rotateAnimation);
                // The refresh starts when the animation ends. By then currentOrder has already
                // changed below, so payload() sends the new order.
                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        SubjectPager.this.refresh();
                    }
                });
                v.startAnimation(rotateAnimation);
                // Example: on the tag at index 1, the first click sets "subjectLatest", tag false
                // and the new-subject icon; the next click restores "commentLatest", tag true and
                // the new-comment icon.
                if (isLast) {
                    ToastUtil.shortToast(getActivity(), R.string.order_by_subject);
                    currentOrder = "subjectLatest";
                    v.setTag(false);
                    if (Constants.tags[1].equals(tag)) {
                        ivOrder.setImageResource(R.drawable.sort_new_subject);
                        StatisticsUtil.onEvent(getContext(), "mainNewSubjOrCommClick", tag + ":" + "新帖");
                    } else {
                        ivOrder.setImageResource(R.drawable.subject_new);
                        StatisticsUtil.onEvent(getContext(), "mainHotOrNewClick", tag + ":" + "最新");
                    }
                } else {
                    int strRes;
                    if (Constants.tags[1].equals(tag)) {
                        currentOrder = "commentLatest";
                        strRes = R.string.order_by_comment;
                    } else {
                        currentOrder = "hottest";
                        strRes = R.string.order_by_hot;
                    }
                    v.setTag(true);
                    if (Constants.tags[1].equals(tag)) {
                        ivOrder.setImageResource(R.drawable.sort_new_comment);
                        StatisticsUtil.onEvent(getContext(), "mainNewSubjOrCommClick", tag + ":" + "新评");
                    } else {
                        ivOrder.setImageResource(R.drawable.subject_hot);
                        StatisticsUtil.onEvent(getContext(), "mainHotOrNewClick", tag + ":" + "最热");
                    }
                    ToastUtil.shortToast(getActivity(), strRes);
                }
                break;
            case R.id.rl_one_item:
            case R.id.rl_two_item:
                Bundle b = new Bundle();
                // Recommended-topic cards carry the SubjectTopicModel set in
                // fillRecommendTopicItem().
                SubjectTopicModel topicModel = (SubjectTopicModel) v.getTag();
                b.putString("topicId", topicModel.topicId);
                b.putString("topicName", topicModel.topicName);
                startFragment(TopicTheme.class, b);
                break;
            case R.id.tv_topic_one:
            case R.id.tv_topic_two:
            case R.id.tv_topic_three:
            case R.id.tv_topic_four:
                // The four header links carry the models set by the header response in
                // initHeaderView().
                SubjectTopicModel subjectTopicModel = (SubjectTopicModel) v.getTag();
                bundle.putString("topicId", subjectTopicModel.topicId);
                bundle.putString("topicName", subjectTopicModel.topicName);
                startFragment(TopicTheme.class, bundle);
                break;
            case R.id.lin_all_topic:
                Bundle bd = new Bundle();
                // "All topics" opens the tag's full topic list under its display name.
                bd.putString("tagName", tag);
                bd.putString("tagShowName", tagShowName);
                startFragment(TopicList.class, bd);
                break;
        }

    }

    /**
     * Called when a scroll gesture ends.
     *
     * @param scrollState the finished scroll direction, UP or DOWN
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Swiping up hides the go-top button and notifies the listener; both happen only when a
        // listener is set.
        if (scrollState == ScrollState.UP) {
            if (mListener != null) {
                mListener.onScrollUp();
                HideGoTopView();
            }
        } else if (scrollState == ScrollState.DOWN) {
            // Swiping down near the top (first visible row 0 to 4) hides the button and tells the
            // listener.
            if (getListView().getFirstVisiblePosition() <= 4 && mListener != null) {
                HideGoTopView();
                mListener.onScrollDown();
            }
        }
        //向下滑动且第一个可见项位置大于19时显示gotop
        if (scrollState == ScrollState.DOWN) {
            // Swiping down past row 19 shows the button. Between rows 5 and 19 its state is left
            // unchanged.
            int firstVisibleItem = getListView().getFirstVisiblePosition();
            if (firstVisibleItem > 19) {
                showGoTopView();
            }
        }

    }

    /**
     * 显示go top
     */
    private void showGoTopView() {
        // Multiplier for how far the button rises: 2 heights, or 3 on the 1080x1800 screen.
        int i = 2;
        if (isMX) {
            i = 3;
        }
        if (!mShowGoTop) {
            // mShowGoTop prevents re-animating. For example, with a 120 px button and i = 2, it
            // moves from translationY 100 to -240 over 300 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mIvGotoTop, "translationY", 100, -mIvGotoTop.getHeight() * i);
            animator.setDuration(300);
            animator.start();
            mShowGoTop = true;
        }
    }

    /**
     * 隐藏go top
     */
    private void HideGoTopView() {
        int i = 2;
        if (isMX) {
            i = 3;
        }
        if (mShowGoTop) {
            // Runs only while the button is shown. With the same numbers it goes from -240 back to
            // 0.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mIvGotoTop, "translationY", -mIvGotoTop.getHeight() * i, 0);
            animator.setDuration(300);
            animator.start();
            mShowGoTop = false;
        }
    }

    /**
     * Listener for the list's scroll direction.
     */
    public interface onListViewScrollListener {
        /**
         * ScrollView has been scrolling up
         */
        void onScrollUp();

        /**
         * ScrollView has been scrolling down
         */
        void onScrollDown();
    }

    @Override
    public int getTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemType(int position) {
        // Anything that is not a Subject is a recommended-topic list from parseData().
        return getDatas().get(position) instanceof Subject ? 0 : 1;
    }

    /**
     * viewPager适配器
     */
    class ImagePagerAdapter extends RecyclingPagerAdapter {
        private Context context;
        private int size;
        private boolean isInfiniteLoop;
        List<Carousel> carousels;

        public ImagePagerAdapter(Context context, List<Carousel> carousels) {
            this.context = context;
            // Cached for the position % size mapping; the list is never re-read for its length
            // while looping.
            this.size = carousels.size();
            this.carousels = carousels;
            isInfiniteLoop = true;
        }

        @Override
        public int getCount() {
            // Infinite loop
            return isInfiniteLoop ? Integer.MAX_VALUE : carousels.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            // A new holder is made on every call, even for recycled views, so nothing is reused
            // through it.
            ViewHolder holder = new ViewHolder();
            if (view == null) {
                view = new ImageView(context);
            }
            holder.imageView = (ImageView) view;

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(layoutParams);
            }
            holder.imageView.setBackgroundColor(ResUtil.getColor(R.color.white));
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setTag(holder);

            int imgWidthSize = DeviceUtil.getScreenWidth(context);
            // Keeps a 640:338 aspect ratio; a 1080 px wide screen asks for 1080*338/640 = 570 px,
            // so the request is "1080*570".
            int imgHeightSize = (imgWidthSize * 338) / 640;
            ImageLoader.getInstance().displayImage(
                    PosterUtil.genImageUrl(carousels.get(position % size).coverImageSign, "simple", imgWidthSize + "*" + imgHeightSize),
                    holder.imageView,
                    FillLayoutHelper.bannerOptions);
            // The fixed id routes clicks to the image case in onClick().
            holder.imageView.setId(R.id.image);
            holder.imageView.setOnClickListener(SubjectPager.this);
            // holder.imageView is the same view, so this Carousel replaces the holder tag set
            // above; onClick() reads the Carousel back.
            holder.imageView.setTag(carousels.get(position % size));
            return view;
        }

        private class ViewHolder {
            ImageView imageView;
        }

        public boolean isInfiniteLoop() {
            return isInfiniteLoop;
        }

        /**
         * Returns this so the call can be chained. With false, getCount() is the real carousel
         * count.
         */
        public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
            this.isInfiniteLoop = isInfiniteLoop;
            return this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Logs the tag at destroy, matching the onCreate log.
        LogCat.e(tag + ":onDestroy()");
    }
}
