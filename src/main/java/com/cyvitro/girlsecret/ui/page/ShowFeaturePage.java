/*
 * Shows the current user's saved feature labels around a fixed avatar in a dialog page, and
 * fetches one similar user to offer from a button. Construction with a non-null id sends the
 * similar-user request and then fills the view from preferences. The request callbacks store the
 * list and set a flag once the first user's bitmap load finishes, whether it succeeded or failed.
 * The friend button reads that flag. When it is set, the button fills in a missing bitmap or
 * missing features on the first entry and opens the similar-user dialog. Otherwise it shows a
 * network-error toast.
 */
package com.cyvitro.girlsecret.ui.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.exception.DescribableException;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.model.UserDetail;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.fragment.AnswerQuestion;
import com.cyvitro.girlsecret.ui.widget.CoolLabelView;
import com.cyvitro.girlsecret.ui.widget.ShakeListener;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.utils.ResUtil;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ShowFeaturePage extends BasePage{

    private CoolLabelView mCoolLable;

    private List<UserDetail> mUserDetailList;

    private Activity mActivity;
    private String mUserId;
    private ShakePage mShakepage;
    private Button buttFriend, buttRequest;
    private int screenWidth, screenHeight;
    /**
     * Set to true only by the bitmap callbacks for the first similar user; the friend button tests
     * this instead of testing mUserDetailList directly.
     */
    private boolean isGetFriendUser = false;
    public ShowFeaturePage(Context context, Dialog mAlertDialog,
                             ShakeListener shakeListener, String userid) {
        super(context, mAlertDialog);
        init(userid);
    }

    /**
     * With a null id nothing happens: no request is sent and the view is not filled.
     */
    public void init(String userid) {
        if (userid != null) {
            mUserId = userid;
            getDataFromNet(mUserId);
            initDdata();

        }
    }

    @Override
    protected void initPage() {
        if (view == null) {
            view = View.inflate(context, R.layout.guide_page, null);
        }
    }

    private void initDdata() {
        screenWidth = DeviceUtil.getScreenWidth(context);
        screenHeight = DeviceUtil.getScreenHeight(context);
        List<Feature> mFeatureList =  new ArrayList<Feature>();;
        // Preferences hold a count under "AnswerResultListSize" and one string per index. A
        // missing count reads as -1, so the loop runs zero times and the label view gets an empty
        // list.
        int size = Pref.getUserFriend().getInt("AnswerResultListSize", -1);
        for(int i=0; i<size; i++){
            Feature mFeature = new Feature();
            String str = Pref.getUserFriend().getString("AnswerResultListItem" +i, "");
            // Example: "kind:red" splits into feature "kind" and color "red". An entry with no
            // colon, or with more than one colon, sets only the feature from the first piece.
            String[] strs = str.split(":");
            mFeature.feature = strs[0];
            if(strs.length == 2)
                mFeature.color = strs[1];
            mFeatureList.add(mFeature);

        }
        // The lookup runs only on the first call; later calls reuse the found view.
        if(mCoolLable == null){
            mCoolLable = (CoolLabelView) view.findViewById(R.id.clv_coollalbel);
        }
        mCoolLable.setIsGuide(true);
        mCoolLable.setBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.people2));
        mCoolLable.setLableName(mFeatureList);
        // Inner and outer radii come from PosterUtil.widthPercentageCeil with 62 and 214,
        // truncated to int.
        mCoolLable.setRadius((int) PosterUtil
                .widthPercentageCeil(context, 62));
        mCoolLable.setOutRadius((int) PosterUtil
                .widthPercentageCeil(context, 214));
        mCoolLable.setIsGuide(true);
        mCoolLable.setIsGril(false);
        mCoolLable.setNoShcake(true);
        mCoolLable.setUserId(mUserId);
        mCoolLable.setIsGril(false);
        mCoolLable.setBaseActivity(mBaseActivity);
        mCoolLable.startAnimation();
        // Division comes before multiplication, so the sizes are truncated first. On a 1080x1920
        // screen this gives 864x1152, with a top margin of 192. The left margin is also derived
        // from the height: 1920/30 = 64.
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                screenWidth/5*4, screenHeight / 5*3);
        relParams.topMargin = screenHeight / 10;
        relParams.leftMargin= screenHeight / 30;
        mCoolLable.setLayoutParams(relParams);
        TextView mDismis = (TextView) view.findViewById(R.id.tv_dismis);
        mDismis.setOnClickListener(this);
        RelativeLayout mainRela = (RelativeLayout) view
                .findViewById(R.id.rel_guid_friend);

        // On 1080x1920 the outer layout becomes 972x1728.
        LinearLayout.LayoutParams mParmas = new LinearLayout.LayoutParams(screenWidth/10*9,
                screenHeight /10*9);
        mainRela.setLayoutParams(mParmas);
        buttRequest = (Button) view.findViewById(R.id.but_request);
        buttFriend = (Button) view.findViewById(R.id.but_friend);
        buttRequest.setOnClickListener(this);
        buttFriend.setOnClickListener(this);

    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            // Opens the answer fragment for this user, with the flag marking that it was reached
            // from the friend path.
            case R.id.but_request:
                Bundle bundle = new Bundle();
                bundle.putString("userId", mUserId);
                bundle.putBoolean("IsFromeToFriend", true);
                mBaseActivity.startFragment(AnswerQuestion.class, bundle);
                break;
            case R.id.but_friend:
                if(isGetFriendUser){
                    // Only the first similar user is ever shown. A bitmap that failed to load is
                    // replaced by the bundled default drawable.
                    if(mUserDetailList.get(0).bitmap == null){
                        mUserDetailList.get(0).bitmap  = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.dealer);
                    }
                    // When the user has no features, eight placeholder features with the same text
                    // are added, so the dialog always has labels to draw.
                    if(mUserDetailList.get(0).feature == null || mUserDetailList.get(0).feature.size() == 0){
                        if(mUserDetailList.get(0).feature == null){
                            mUserDetailList.get(0).feature = new ArrayList<Feature>();
                        }
                        for(int i=0; i<8; i++){
                            Feature feature = new Feature();
                            feature.feature = "女妹子";
                            mUserDetailList.get(0).feature.add(feature);
                        }
                    }
                    // Uses mActivity, which comes only from setActivity. This page's dialog is
                    // dismissed after the similar-user dialog is opened.
                    PageUtils.similarDiaLog(mActivity, mUserDetailList.get(0),
                            mUserId, false);
                    dismisAlertDialog();
                }else{
                    ToastUtil.shortToast(mBaseActivity, ResUtil.getString(R.string.bad_net));
                }
                break;
            case R.id.tv_dismis:
                dismisAlertDialog();
                break;
            default:
                break;
        }
    }


    /** 获取相似的好友  **/
    public void getDataFromNet(String UserId) {
        // Asks the server for users similar to the given owner id; the response fills
        // mUserDetailList.
        ParamBuild param = ParamBuild.create()
                .add("cmd", "Friend.getSimilarityList")
                .add("ownerUserId", UserId);
        BaseApi.requestApi(param,
                new BaseGirlListener() {
                    @Override
                    protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                        mUserDetailList = UserDetail.parseList(data);
                        // A null or empty result replaces any earlier list and keeps the friend
                        // button on its error path.
                        if(mUserDetailList == null || mUserDetailList.size() == 0){
                            isGetFriendUser = false;
                            return;
                        }
                        // The size is sent as "W*H", e.g. a computed 300 gives "300*300". Only
                        // index 0 is loaded.
                        int ImageSize = (int) PosterUtil
                                .widthPercentageCeil(context, 100);
                        UserDetail.getBitmap(mUserDetailList, 0, context, ImageSize+"*"+ImageSize, new UserDetail.OnGetBitmapListener() {

                            @Override
                            public void onGetBitmapSucceed() {
                                // Success and failure both enable the button; on failure onClick
                                // supplies the default bitmap.
                                isGetFriendUser = true;
                            }

                            @Override
                            public void onGetBitmapError() {
                                isGetFriendUser = true;
                            }
                        });



                    }
                    @Override
                    public void onError(
                            Request<ApiResponse> request,
                            DescribableException error) {
                        // The base listener handles the error first; then the friend button is
                        // disabled.
                        super.onError(request, error);
                        isGetFriendUser = false;
                    }

                });

    }


    /**
     * This must be called before the friend button is used, because the similar-user dialog is
     * opened on this activity.
     */
    public void setActivity(Activity activity){
        this.mActivity = activity;
    }

}
