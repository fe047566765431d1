/*
 * Shows feature categories for finding friends. After the activity is created, it requests the
 * Friend.getFeatures command with this fragment as the callback. On success it parses the
 * response's datas array into the model list and attaches a fresh adapter to the list view. Each
 * category becomes a row with a header image, a title built from its type, and up to four
 * horizontal strips of feature icons. Tapping an icon opens FriendDetail with the
 * Friend.getListWithCountByFeature command and that icon's feature value.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.model.FeatureFindFriendModel;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;

import java.util.List;

public class FeatureFindFriend extends BaseFragment {
    /**
     * Root view inflated on the first onCreateView call and kept for the fragment's lifetime, so
     * later calls return the same hierarchy instead of inflating a new one.
     */
    private View parent;
    private ListView mMainlistview;
    /**
     * Stays null until the first successful response, and the adapter reads it in getCount, so the
     * adapter is only attached after this is assigned.
     */
    private List<FeatureFindFriendModel> featureFindFriendModelList;
    private String  mQuestionCount = "8";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (parent == null) {
            parent = inflater.inflate(R.layout.friend_featurefind_fragment, container, false);
        }
        // 缓存的rootView需要判断是否已经被加过parent
        // 如果有parent需要从parent删除
        ViewGroup parent = (ViewGroup) this.parent.getParent();
        // Without this detach, a view that is still a child of its previous container would make
        // the framework's addView throw IllegalStateException when it is returned again.
        if (parent != null) {
            parent.removeView(this.parent);
        }
        return this.parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleName("特征找闺蜜");

        mMainlistview = (ListView)view.findViewById(R.id.mainlistview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sent after onViewCreated has run, so mMainlistview is already found when the response
        // arrives and inintList uses it.
        BaseApi.requestApi(ParamBuild.create().add("cmd","Friend.getFeatures"), this, 3600000);
    }

    @Override
    public void onError(Request<ApiResponse> request, DescribableException error) {
        super.onError(request, error);
    }

    @Override
    protected void onResponseSucceed(Request<ApiResponse> mApiRequest, ApiResponse response) {
        super.onResponseSucceed(mApiRequest, response);
        hideLoading();
        // Expects res to be a JSON object with a datas member, since Gson's getAsJsonObject throws
        // IllegalStateException if res is not an object.
        featureFindFriendModelList = FeatureFindFriendModel.parseList(response.res.getAsJsonObject().get("datas"));

        inintList();
    }

    /**
     * Every successful response creates a new adapter, which replaces any adapter already set, so
     * the list shows the latest parsed models.
     */
    private void inintList() {
        MyListViewAdapter myListViewAdapter = new MyListViewAdapter();
        mMainlistview.setAdapter(myListViewAdapter);
    }

    private void fillFeatureData(LinearLayout ll, String feature, String color, int number, int counter) {
        LinearLayout.LayoutParams layoutParams = null;

        int mOneFifthScreenWidth = DeviceUtil.getScreenWidth(getContext())/5;
        int leftMargin = mOneFifthScreenWidth/3 - PosterUtil.px(getContext(), 10);

        layoutParams = new LinearLayout.LayoutParams(DeviceUtil.getScreenWidth(getContext())/5 - leftMargin,
                mOneFifthScreenWidth - leftMargin);

        layoutParams.rightMargin = leftMargin;

        TextView featureTV = (TextView) View.inflate(getContext(),R.layout.featurefindfriend_tv, null);
        featureTV.setText(feature);
        featureTV.setLayoutParams(layoutParams);
        GradientDrawable myGrad = (GradientDrawable)featureTV.getBackground().mutate();

        if(color.length() == 7 )
            color = "#CC"+color.substring(1);

        myGrad.setColor(Color.parseColor(TextUtils.isEmpty(color) ? "#000000":color));

        featureTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle mBundle = new Bundle();
                mBundle.putString("cmd","Friend.getListWithCountByFeature");
                mBundle.putString("feature", feature);
                startFragment(FriendDetail.class, mBundle);
            }
        });

        ll.addView(featureTV);
    }

    /**
     * Appends one square icon to the given strip. Its side and right margin come from
     * PosterUtil.widthPercentageFloor with 110 and 34, and the image is loaded asynchronously by
     * Universal Image Loader from a URL built from iconSign.
     */
    private void fillFeatureData(LinearLayout ll, Feature mFeature) {
        ImageView mImageView = new ImageView(getContext());
        int mWidth = (int) PosterUtil.widthPercentageFloor(getContext(), 110);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mWidth,mWidth);
        mImageView.setLayoutParams(layoutParams);
        // The margin still takes effect although it is set after setLayoutParams, because the view
        // keeps this same params object and is laid out only after addView.
        layoutParams.rightMargin = (int) PosterUtil.widthPercentageFloor(getContext(), 34);

        mImageView.setBackgroundResource(R.color.transparent);
        ImageLoader.getInstance().displayImage(PosterUtil.genImageUrl(mFeature.iconSign, "", ""), mImageView);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle mBundle = new Bundle();
                mBundle.putString("cmd","Friend.getListWithCountByFeature");
                mBundle.putString("feature", mFeature.feature);
                startFragment(FriendDetail.class, mBundle);
            }
        });

        ll.addView(mImageView);
    }

    class MyListViewAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return featureFindFriendModelList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            ViewHost mViewHost ;

            // A new row is inflated and its six child views are cached in a ViewHost tag, while a
            // recycled row reuses the cached views.
            if(convertView==null){
                convertView = View.inflate(getContext(), R.layout.featurefindfriend_listview_item, null);
                mViewHost = new ViewHost();
                mViewHost.titleImage = (ImageView)convertView.findViewById(R.id.iv_title_image);
                mViewHost.mFeatureDescrible = (TextView)convertView.findViewById(R.id.tv_title);
                mViewHost.llOne = (LinearLayout) convertView.findViewById(R.id.ly_show_one);
                mViewHost.llTwo = (LinearLayout) convertView.findViewById(R.id.ly_show_two);
                mViewHost.llThree = (LinearLayout) convertView.findViewById(R.id.ly_show_three);
                mViewHost.llFour = (LinearLayout) convertView.findViewById(R.id.ly_show_four);
                convertView.setTag(mViewHost);
            }
            else{
                mViewHost = (ViewHost) convertView.getTag();
                // fillFeatureData only appends, so a recycled row must be emptied first or the
                // previous category's icons would stay next to the new ones.
                mViewHost.llOne.removeAllViews();
                mViewHost.llTwo.removeAllViews();
                mViewHost.llThree.removeAllViews();
                mViewHost.llFour.removeAllViews();
                // An earlier binding may have hidden strips three and four when they were empty,
                // so both are shown again here and re-hidden below if they stay empty.
                mViewHost.llThree.setVisibility(View.VISIBLE);
                mViewHost.llFour.setVisibility(View.VISIBLE);
            }

            String iconSign = featureFindFriendModelList.get(position).iconSign;

            // Header images are picked by position, cycling through the array when there are more
            // categories than images.
            int []imageRes={R.drawable.age, R.drawable.constellation, R.drawable.style, R.drawable.motion, R.drawable.boyfriend, R.drawable.interest, R.drawable.topic, R.drawable.dream, R.drawable.age};

            // The array holds nine entries, with age both first and last. Position 10 picks index
            // 10 % 9 = 1, the constellation image, and position 8 shows age again.
            mViewHost.titleImage.setImageResource(imageRes[position % imageRes.length]);
            mViewHost.mFeatureDescrible.setText("根据"+featureFindFriendModelList.get(position).type +"找闺蜜");

            // Icons go five per strip by index: 0–4 to strip one, 5–9 to two, 10–14 to three, and
            // every index from 15 up to strip four, which has no limit. With 12 features the
            // strips get 5, 5, 2 and 0, so strip four ends up hidden.
            for (int i = 0; i < featureFindFriendModelList.get(position).feature.size(); i++) {
                if (i < 5) {
                    fillFeatureData(mViewHost.llOne, featureFindFriendModelList.get(position).featureX.get(i));
                } else if (i < 10) {
                    fillFeatureData(mViewHost.llTwo, featureFindFriendModelList.get(position).featureX.get(i));
                } else if (i < 15) {
                    fillFeatureData(mViewHost.llThree, featureFindFriendModelList.get(position).featureX.get(i));
                } else {
                    fillFeatureData(mViewHost.llFour, featureFindFriendModelList.get(position).featureX.get(i));
                }
            }

            // Only strips three and four are hidden when empty; strips one and two stay visible
            // even for a category with no features.
            if (mViewHost.llThree.getChildCount() == 0) {
                mViewHost.llThree.setVisibility(View.GONE);
            }
            if (mViewHost.llFour.getChildCount() == 0) {
                mViewHost.llFour.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    class ViewHost{
        ImageView titleImage;
        TextView  mFeatureDescrible;
        LinearLayout llOne;
        LinearLayout llTwo;
        LinearLayout llThree;
        LinearLayout llFour;
    }

    @Override
    public boolean isLoadingShow() {
        return true;
    }
}
