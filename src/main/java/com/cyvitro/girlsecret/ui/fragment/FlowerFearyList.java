/*
 * Shows one of three ranking boards, chosen by the status argument and set to TaskList when that
 * argument is missing or unknown. The status picks the screen title, the request command in
 * payload, how parseData turns the response into rows, and which detail each row shows: a task
 * count, a flower level display or a gold amount. Every row also shows rank, avatar, level and
 * nickname, plus an animated bubble of the user's track, and tapping it opens OtherHome. Bubble
 * pages are collected as rows are inflated, so onResume can restart them all and onPause can stop
 * them a second later.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.DewRankModel;
import com.cyvitro.girlsecret.model.TaskModer;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.FlowerLevelDisplalyPage;
import com.cyvitro.girlsecret.ui.page.TextViewAnimationPage;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 花仙子养成---排行榜
 *
 */
public class FlowerFearyList extends BaseListFragment {
    /**
     * Accepted status values. getTagName also returns the chosen one.
     */
    public final static String TASK = "TaskList";
    public final static String FLOWERFEARY = "FlowerFearyList";
    public final static String GOLD = "GoldList";
    private BitmapUtils bitmapUtils;
    private Handler handler = new Handler();
    /**
     * Gains one page per newly inflated row (recycled rows add none), so it holds every bubble
     * animation the list has created.
     */
    private List<TextViewAnimationPage> mPageList = new ArrayList<TextViewAnimationPage>();
    /**
     * Avatar side in pixels, computed once in onCreate. It is also passed as the "W*H" size string
     * when building avatar URLs.
     */
    private int imageWidth = 0;
    private String status;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onCreate runs before onViewCreated and has already set status to one of the three
        // values, so one of these branches always replaces the default title.
        String name = "任务达人榜";
        if(TASK.equals(status))
            name = "任务达人榜";
        else if(FLOWERFEARY.equals(status))
            name = "花仙子养成排行榜";
        else if(GOLD.equals(status))
            name = "金币财富榜";

        setTitleName(name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmapUtils = new BitmapUtils(getContext());
        imageWidth = (int) PosterUtil.widthPercentageCeil(getContext(), 152);

        // getArguments() must not be null here, because the result is dereferenced directly.
        status= getArguments().getString("status");
        if(status == null || (!status.equals(GOLD) && !status.equals(TASK) && !status.equals(FLOWERFEARY))) {
            // 未传入有效的status时默认为任务榜
            status = TASK;
        }
    }

    @Override
    public String getTagName() {
        return status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2, BaseData orgData) {
        // The row data type follows the status: parseData builds User objects for the task and
        // gold boards, and DewRankModel objects that carry their user for the flower board.
        User t = null;
        if(TASK.equals(status) || GOLD.equals(status)) {
            t = (User) orgData;
        } else if(FLOWERFEARY.equals(status)) {
            DewRankModel mDewRankModel = (DewRankModel) orgData;
            t = mDewRankModel.user;
        } else {
            t = (User) orgData;
        }

        ViewHost mHost;
        // Board-specific views are set up only when a row is inflated, because the status is fixed
        // for the fragment's lifetime. tvGold is looked up only for the gold board and mLeverShow
        // is created only for the flower board, and binding below relies on the same status.
        if (convertView == null) {
            mHost = new ViewHost();
            convertView = View.inflate(getContext(), R.layout.flowerfearylist_item_page, null);
            mHost.tvRanking = (TextView) convertView.findViewById(R.id.tv_ranking);
            mHost.ivHead = (ImageView) convertView.findViewById(R.id.iv_talent_head);
            mHost.tvWing = (TextView) convertView.findViewById(R.id.tv_wing);
            mHost.tvName = (TextView) convertView.findViewById(R.id.tv_talsent_namenick);
            mHost.llBubble = (LinearLayout) convertView.findViewById(R.id.ll_flower_bubble);
            mHost.mTextAnim = new TextViewAnimationPage(getContext(), null, null);
            mHost.mTextAnim.mTraslateHeight = 50;
            mHost.llBubble.addView(mHost.mTextAnim.view);
            mHost.tvTask = (TextView) convertView.findViewById(R.id.tv_talsent_task);
            mHost.llLeverShow = (LinearLayout) convertView.findViewById(R.id.ll_talent_levershow);

            mPageList.add(mHost.mTextAnim);

            if(TASK.equals(status)) {
                mHost.llLeverShow.setVisibility(View.GONE);
                mHost.tvTask.setVisibility(View.VISIBLE);
            } else if(FLOWERFEARY.equals(status)) {
                mHost.tvTask.setVisibility(View.GONE);
                mHost.llLeverShow.setVisibility(View.VISIBLE);
                mHost.mLeverShow = new FlowerLevelDisplalyPage(getContext(), null, null, null, null);
                mHost.llLeverShow.addView(mHost.mLeverShow.view);
            } else if(GOLD.equals(status)) {
                mHost.llLeverShow.setVisibility(View.GONE);
                mHost.tvTask.setVisibility(View.GONE);

                mHost.tvGold = (TextView)convertView.findViewById(R.id.tv_list_gold);
                mHost.tvGold.setVisibility(View.VISIBLE);
            } else {
                mHost.llLeverShow.setVisibility(View.GONE);
                mHost.tvTask.setVisibility(View.VISIBLE);
            }
            convertView.setTag(mHost);

        } else {
            mHost = (ViewHost) convertView.getTag();
            // Stops the animation left from the row's previous user before the new track is bound.
            mHost.mTextAnim.endAnimation();
            // 复用时先恢复气泡的显示状态
            mHost.llBubble.setVisibility(View.VISIBLE);
            mHost.mTextAnim.view.setVisibility(View.VISIBLE);
        }

        if(TASK.equals(status)) {
            if (t.count != null) {
                mHost.tvTask.setText("已完成" + t.count + "个任务");
            }
        } else if(FLOWERFEARY.equals(status)) {
            mHost.mLeverShow.init(getContext(), t.getLevel(), t.allReward.allDew, t.levelState, "O");
        } else if(GOLD.equals(status)) {
            // For the gold board, count holds the value copied from the parsed TaskModer in
            // parseData, shown without any prefix.
            mHost.tvGold.setText(t.count);
        } else {
            if (t.count != null) {
                mHost.tvTask.setText("已完成" + t.count + "个任务");
            }
        }

        // INVISIBLE rather than GONE keeps the bubble's space, so rows with and without a track
        // keep the same layout.
        if (t.track != null && t.track.size()!= 0) {
            mHost.mTextAnim.initData(t.track);
        } else {
            // 轨迹为空，默认为气泡不显示
            mHost.mTextAnim.view.setVisibility(View.INVISIBLE);
        }

        // With imageWidth of 120 the size string is "120*120", passed with "circle" to build the
        // avatar URL.
        bitmapUtils.display(mHost.ivHead, PosterUtil.genImageUrl(t.getHeadImageSign(), "circle",
                imageWidth+"*"+imageWidth));
        // position is zero-based, so the first row shows rank "1".
        mHost.tvRanking.setText((position + 1) + "");

        // The first two ranks get their own badges, and every later rank shares the third one.
        if (position == 0) {
            mHost.tvRanking.setBackgroundResource(R.drawable.talentlist_one);
        } else if (position == 1) {
            mHost.tvRanking.setBackgroundResource(R.drawable.talentlist_two);
        } else {
            mHost.tvRanking.setBackgroundResource(R.drawable.talentlist_three);
        }
        mHost.tvWing.setText(t.getLevel());
        mHost.tvName.setText(t.nickName);

         // A final copy is needed because t is reassigned above and so cannot be captured by the
         // anonymous listener.
         final User t1 = t;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle mBundle = new Bundle();
                mBundle.putString("userId", t1.userId);
                startFragment(OtherHome.class, mBundle);
            }
        });
        return convertView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The animations stop one second after the pause rather than immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mPageList.size(); i++) {
                    mPageList.get(i).endAnimation();
                }
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPageList != null) {
            for (int i = 0; i < mPageList.size(); i++) {
                mPageList.get(i).StartAnimation();
            }
        }
    }

    /**
     * Within this class it is called only from payload's fallback branch, with 300000.
     */
    public void setCacheConfig(int time){
        setCache(true);
        setCacheTime(time);
    }

    @Override
    public ParamBuild payload() {
        ParamBuild build = null;
        if(FLOWERFEARY.equals(status)) {
            build = ParamBuild.create().add("cmd", "DewRank.getList").add("timeType", "total");

        } else if(TASK.equals(status)) {
            build = ParamBuild.create().add("cmd", "UserTask.getRankList").add("timeType", "total");

        }else if(GOLD.equals(status)) {
            build = ParamBuild.create().add("cmd", "MoneyRank.getList").add("timeType", "total");
        } else {
            setCacheConfig(300000);
            build = ParamBuild.create().add("cmd","DewRank.getList" ).add("timeType", "total");
        }
        return build;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List<? extends BaseData> parseData(ApiResponse data) {
        List list_user = null;

        if (FLOWERFEARY.equals(status)) {
            // For the flower board a null parse becomes an empty list. Each entry gets its user
            // from the response's extra users by ownerUserId, and the rank entry's id is copied
            // onto that user.
            List<DewRankModel> list = DewRankModel.parseList(data.res.getAsJsonObject().get("datas"));
            if (list == null) {
                list = new ArrayList<DewRankModel>();
            }
            for (int i = 0;i<list.size();i++) {
                list.get(i).user = data.getExtUser(list.get(i).ownerUserId);
                list.get(i).user.id = list.get(i).id;
            }

            return list;
        } else if(TASK.equals(status) || GOLD.equals(status)) {
            // The task and gold boards both parse TaskModer entries, and a null list leaves
            // list_user empty through the loop guard. count is copied onto each user, and getView
            // shows it as a task count or a gold amount.
            List<TaskModer> mlist = TaskModer.parseList(data.res.getAsJsonObject().get("datas"));
            list_user = new ArrayList<User>();
            for (int i = 0; mlist != null && i < mlist.size(); i++) {
                User user = data.getExtUser(mlist.get(i).ownerUserId);
                user.count = mlist.get(i).count;
                user.id = mlist.get(i).id;
                list_user.add(user);
            }

            return list_user;
        }

        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.talentlist_fragment;
    }

    /**
     * tvGold and mLeverShow are set only for their own boards and stay null otherwise.
     */
    class ViewHost {
        TextView tvRanking;
        ImageView ivHead;
        TextView tvWing;
        TextView tvName;
        TextView tvTask;
        LinearLayout llBubble;
        LinearLayout llLeverShow;
        FlowerLevelDisplalyPage mLeverShow;
        TextViewAnimationPage mTextAnim;
        TextView tvGold;
    }
}
