/*
 * Builds a title bar with a back button on the left, a wide main title in the middle, and a
 * TopicTextViewpage on the right. The right-hand page's name and unseen-count views are exposed
 * for text, background and badge. BasePage's constructor inflates the layout through initPage.
 * init then resets the screen size, finds views, applies sizes, builds and styles the right-hand
 * page and wires the back click. Sizes come from PosterUtil-scaled pixels.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;

public class FlowerFaeryTitle extends BasePage{
    private LinearLayout llRight;
    private TopicTextViewpage topicTextPage;

    /**
     * Public, along with the layout params below, so callers can restyle the bar after
     * construction.
     */
    public LinearLayout llTitle;
    public TextView tvLeft,tvMain;

    public LinearLayout.LayoutParams paramsLlTitle;
    public LinearLayout.LayoutParams paramsTvLeft;
    public LinearLayout.LayoutParams paramsTvMain;
    public LinearLayout.LayoutParams paramsTvRight;

    public FlowerFaeryTitle(Context context) {
        // No dialog is passed, so dismisAlertDialog does nothing for this title.
        super(context, null);
        init();
    }

    @Override
    protected void initPage() {
        view= View.inflate(context,R.layout.flowerfaery_title,null);
    }
    private void init(){
        // Overrides BasePage's values, which for an activity context are the content view size and
        // may be 0 before layout.
        mScreemWidth= DeviceUtil.getScreenWidth(context);
        mScreemHeight= DeviceUtil.getScreenHeight(context);
        findView();
        setParams();
        initData();
        setTextView();
        addOnClick();
    }
    private void findView(){
        llTitle= (LinearLayout) view.findViewById(R.id.ll_flowerfae_title);
        tvLeft= (TextView) view.findViewById(R.id.tv_flowerfae_tilte_left);
        tvMain= (TextView) view.findViewById(R.id.tv_flowerfae_title_main);

        llRight= (LinearLayout) view.findViewById(R.id.ll_flowerfae_title_right);

    }
    private void setParams(){
        // Full screen width and 100 scaled px tall, centring the three parts vertically.
        paramsLlTitle=new LinearLayout.LayoutParams(mScreemWidth, PosterUtil.px(context,100));
        llTitle.setGravity(Gravity.CENTER);
        llTitle.setLayoutParams(paramsLlTitle);

        paramsTvLeft=new LinearLayout.LayoutParams(PosterUtil.px(context,72),PosterUtil.px(context,72));
        paramsTvLeft.leftMargin=PosterUtil.px(context,18);
        tvLeft.setLayoutParams(paramsTvLeft);

        // The main title takes the screen width minus 200 scaled px, leaving that room for the
        // left and right items.
        paramsTvMain=new LinearLayout.LayoutParams(mScreemWidth-PosterUtil.px(context,200),PosterUtil.px(context,100));

        tvMain.setLayoutParams(paramsTvMain);

    }
    private void initData() {
        topicTextPage = new TopicTextViewpage(context);
        llRight.addView(topicTextPage.view);

        // Padding is cleared by default; setNoSeeNumber restores 5dp when the badge is shown.
        topicTextPage.llName.setPadding(0,0,0,0);
        // Square right-hand label sized with widthPercentageCeil rather than px, unlike the left
        // button.
        paramsTvRight=new LinearLayout.LayoutParams((int)PosterUtil.widthPercentageCeil(context, 72.0),
                (int)PosterUtil.widthPercentageCeil(context,72.0));
        paramsTvRight.rightMargin=PosterUtil.px(context,18);
        topicTextPage.tvName.setLayoutParams(paramsTvRight);



    }
    private void setTextView(){
        topicTextPage.tvName.setTextColor(ResUtil.getColor(R.color.white));
    }
    public void setRightText(String name){
        topicTextPage.tvName.setText(name);
    }
    public void setRightBackGround(int id){topicTextPage.tvName.setBackgroundResource(id);}
    /**
     * Shows the unseen-count badge and pads the name container by 5dp so the badge fits around it.
     */
    public void setNoSeeNumber(String number){
        int pad=DensityUtil.dip2px(context,5);
        topicTextPage.llName.setPadding(pad,pad,pad,pad);
        topicTextPage.tvNoSeeNumber.setTextSize(DensityUtil.dip2px(context,6));
        topicTextPage.tvNoSeeNumber.setVisibility(View.VISIBLE);
        topicTextPage.tvNoSeeNumber.setText(number);
    }

    public TextView getRightText(){
        return topicTextPage.tvName;
    }
    /**
     * Exposes the badge so callers can hide it or change it directly.
     */
    public TextView getNoSeeNumber(){return topicTextPage.tvNoSeeNumber;}
    // 点击事件
    private void addOnClick(){
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on mBaseActivity, which is null unless the context given to the
                // constructor was a BaseActivity.
                mBaseActivity.onBackPressed();
            }
        });
    }
}
