/*
 * Shows a list of other users for one of four friend-list commands chosen by the "cmd" argument.
 * onCreate reads the arguments, and payload then uses that command to pick the request parameters,
 * the title and the cache time. parseData turns each response into UserDetail rows, and getView
 * binds them, reusing recycled rows through ViewHost. Every row it inflates adds its animated
 * bubble page to mPageList. onResume starts those animations, and onPause and onDestroy stop them
 * after a one-second delay; onDestroy's delayed task also clears the fragment's references through
 * recyle.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.helper.FillLayoutHelper;
import com.cyvitro.girlsecret.model.TrackMode;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.model.UserDetail;
import com.cyvitro.girlsecret.model.base.BaseData;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.page.FlowerFaeryTitle;
import com.cyvitro.girlsecret.ui.page.TextViewAnimationPage;
import com.cyvitro.girlsecret.ui.widget.ImageViewWithWing;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendDetail extends BaseListFragment {
    private ImageView ivEmpty;
    private View list;
    private Bundle mBundle;
    private String mUserId;
    private FlowerFaeryTitle mTilte;
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment; the delayed stop
     * tasks in onPause and onDestroy run there.
     */
    private Handler handler = new Handler();
    /**
     * Gains one page for each inflated row and never drops one, so it holds every bubble page
     * created for this list until recyle sets it to null.
     */
    private List<TextViewAnimationPage> mPageList = new ArrayList<TextViewAnimationPage>();
    private String mCurrentState;
    private String mTitleName;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pages are stopped one second after destruction rather than at once. The null check
        // matters because recyle may already have cleared the list.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mPageList != null) {
                    for (int i = 0; i < mPageList.size(); i++) {
                        mPageList.get(i).endAnimation();
                    }
                    recyle();
                }
            }
        }, 1000);
    }

    /**
     * Turns caching on with the given time; payload passes 120000 by default and 60000 for the
     * online list.
     */
    public void setCacheConfig(int cacheTime) {
        setCache(true);
        setCacheTime(cacheTime);
    }

    /**
     * Drops the fields so the pages, views and arguments are no longer held by the fragment;
     * System.gc is only a request to the collector.
     */
    protected void recyle() {
        mPageList = null;
        handler = null;
        mUserId = null;
        list = null;
        mBundle =null;
        System.gc();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Captures the logged-in user's id as a string each time the view is created, before the
        // base class builds the view.
        mUserId = String.valueOf(UserManager.getUserId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.list);
        ivEmpty = (ImageView) view.findViewById(R.id.tv_friend_detail_empty);
    }

    @Override
    public int getLayoutId() {
        return R.layout.friend_describle_fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, final BaseData data) {

        final UserDetail mUserDetail = (UserDetail) data;
        ViewHost mViewHost;
        if (convertView == null) {
            // A new row gets a ViewHost holding its views, so later binds of the recycled row skip
            // the findViewById lookups.
            convertView = View.inflate(getContext(), R.layout.frienddescrible_item, null);
            mViewHost = new ViewHost();
            mViewHost.mImageLinearLayout = (LinearLayout) convertView.findViewById(R.id.ll_headimage);
            mViewHost.mUserName = (TextView) convertView.findViewById(R.id.ib_username);
            mViewHost.mImilarity = (TextView) convertView.findViewById(R.id.ib_similarity);
            mViewHost.mLlBubble = (LinearLayout) convertView.findViewById(R.id.ll_bubble);
            mViewHost.tvFeature = (TextView) convertView.findViewById(R.id.tv_feature);
            mViewHost.mWingImag = new ImageViewWithWing(getContext(), null);

            // The head-image container is cleared so it holds only the winged avatar view created
            // for this row.
            mViewHost.mImageLinearLayout.removeAllViews();
            mViewHost.mImageLinearLayout.addView(mViewHost.mWingImag.getView());

            mViewHost.mPage = new TextViewAnimationPage(getContext(), null, null);
            mViewHost.mPage.setTextColor(getContext().getResources().getColor(R.color.little_title_color));
            mViewHost.mLlBubble.addView(mViewHost.mPage.view);
            // Registering the page here is what lets onResume, onPause and onDestroy reach the
            // animations of every row.
            mPageList.add(mViewHost.mPage);
            convertView.setTag(mViewHost);

        } else {
            mViewHost = (ViewHost) convertView.getTag();
            // A recycled row still runs the previous user's animation, so it is stopped and its
            // feature views are hidden before rebinding.
            mViewHost.mPage.endAnimation();
            for (int i = 0; i < mViewHost.mFeatureList.size(); i++) {
                mViewHost.mFeatureList.get(i).setVisibility(View.GONE);
            }
        }
        // Rows whose user has no track entries (null or empty) hide the bubble; otherwise the page
        // is fed the track list.
        if (mUserDetail.mUser.track == null || mUserDetail.mUser.track.size() == 0) {
            mViewHost.mLlBubble.setVisibility(View.GONE);
        } else {
            // a recycled row may have had its bubble hidden
            mViewHost.mLlBubble.setVisibility(View.VISIBLE);
            List<TrackMode> mTrackList = mUserDetail.mUser.track;
            mViewHost.mPage.initData(mTrackList);
        }

        // The second line depends on the list type: similarity for the feature and similarity
        // lists, distance for the distance list, and last login time for the online list. Any
        // other cmd leaves the text untouched.
        if ("Friend.getListWithCountByFeature".equals(mCurrentState)
                || "Friend.getSimilarityList".equals(mCurrentState)) {
            mViewHost.mImilarity.setText(PosterUtil.verboseSimilarity(mUserDetail.similarity));
        } else if ("Friend.getDistanceList".equals(mCurrentState)) {
            String mStr = PosterUtil.verboseDistance(mUserDetail.distance);
            mViewHost.mImilarity.setText(mStr);
        } else if ("Friend.getOnlineList".equals(mCurrentState)) {
            // loginTime must be a numeric string, because Integer.parseInt throws
            // NumberFormatException on anything else.
            String mMinute = PosterUtil.verboseTime(Integer.parseInt(mUserDetail.loginTime));
            mViewHost.mImilarity.setText(mMinute);
        }

        // Builds a minimal User with only the fields the winged avatar needs: sex, head image
        // sign, level and id.
        User user = new User();
        user.sex = mUserDetail.sex;
        user.headImageSign = mUserDetail.headImageSign;
        user.setLevel(mUserDetail.level);
        user.userId = mUserDetail.userId;

        // The listener is replaced on every bind, so a recycled row always opens OtherHome for the
        // user it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("userId", mUserDetail.userId);
                startFragment(OtherHome.class,bundle);
            }

        });
        mViewHost.mWingImag.init(user);
        mViewHost.mUserName.setText(mUserDetail.nickName);

        // featureX must be non-null. An empty list shows a fixed placeholder, and a non-empty one
        // is rendered as HTML built by FillLayoutHelper.
        if (mUserDetail.mUser.featureX.size() == 0) {
            mViewHost.tvFeature.setText("她还没有添加特征");
        } else {

            mViewHost.tvFeature.setText(Html.fromHtml(FillLayoutHelper.fillFeatureStr(mUserDetail.mUser.featureX, true)));

        }
        return convertView;
    }

    /**
     * Caches the views of one list row; it is stored as the row's tag and read back when the row
     * is recycled.
     */
    class ViewHost {

        LinearLayout mImageLinearLayout;

        TextView mUserName;

        TextView mImilarity;

        TextViewAnimationPage mPage;

        LinearLayout mLlBubble;

        TextView tvFeature;

        List<TextView> mFeatureList = new ArrayList<TextView>();

        ImageViewWithWing mWingImag;

    }
    boolean IsFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs arguments carrying a "cmd" string, and payload reads further keys
        // from the same Bundle.
        mBundle = getArguments();
        mCurrentState = (String) mBundle.get("cmd");
    }

    @Override
    public ParamBuild payload() {
        ParamBuild mParam = null;
        // Every command starts with a cache time of 120000; the online branch lowers it to 60000.
        setCacheConfig(120000);
        if ("Friend.getListWithCountByFeature".equals(mCurrentState)) {
            // The feature list uses the "feature" argument itself as the title, so that argument
            // must be non-null.
            mTitleName = mBundle.get("feature").toString();
            mParam = ParamBuild.create().add("cmd", mBundle.get("cmd"))
                    .add("feature", mBundle.get("feature"));
        } else if ("Friend.getDistanceList".equals(mCurrentState)) {
            mTitleName = ResUtil.getString(R.string.distance);
            // For example, cmd "Friend.getDistanceList" sets the title to R.string.distance and
            // sends cmd plus ownerUserId taken from the arguments.
            mParam = ParamBuild.create().add("cmd", mBundle.get("cmd"))
                    .add("ownerUserId", mBundle.get("ownerUserId"));
        } else if ("Friend.getSimilarityList".equals(mCurrentState)) {
            mTitleName = ResUtil.getString(R.string.similar);
            mParam = ParamBuild.create().add("cmd", mBundle.get("cmd"))
                    .add("ownerUserId", mBundle.get("ownerUserId"));
        } else if ("Friend.getOnlineList".equals(mCurrentState)) {
            setCacheConfig(60000);
            mTitleName = ResUtil.getString(R.string.online);
            mParam = ParamBuild.create().add("cmd", mBundle.get("cmd"));
        }
        // set title
        setTitleName(mTitleName);
        return mParam;

    }

    @Override
    public List<? extends BaseData> parseData(ApiResponse data) {
        List<UserDetail> parseList = UserDetail.parseList(data);
        // Only the distance list swaps to the empty image, when a refresh leaves it no rows (an
        // empty load-more page keeps them); other cmds rely on the base class's empty handling.
        if ("Friend.getDistanceList".equals(mCurrentState)) {
            if ((parseList == null || parseList.size() == 0) && RefreshState()) {
                getListView().setVisibility(View.GONE);
                ivEmpty.setVisibility(View.VISIBLE);
            }
        }
        return parseList;
    }

    @Override
    public boolean isLoadingShow() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // As in onDestroy, the animations stop one second after the pause, and only when mPageList
        // has not been cleared.
        handler.postDelayed(new Runnable() {
            public void run()
            {
                if (mPageList != null) {
                    for (int i = 0; i < mPageList.size(); i++) {
                        mPageList.get(i).endAnimation();
                    }
                }

            }
        }, 1000);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Restarts every registered page, including those of rows scrolled off screen, unless
        // recyle has already cleared the list.
        if (mPageList != null) {
            for (int i = 0; i < mPageList.size(); i++) {
                mPageList.get(i).StartAnimation();
            }
        }

    }




}
