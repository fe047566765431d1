/*
 * Builds one row of a ranking list from a DewRankModel: a rank badge, a circular avatar with a
 * level label under it, the nickname, a level display and an animated text bubble. The constructor
 * stores the model, then runs findView, setParams and initData in that order. Sizing and filling
 * both need the views that findView looks up in the layout inflated by initPage. All sizes are
 * fractions of mScreemWidth and mScreemHeight.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.DewRankModel;
import com.cyvitro.girlsecret.utils.PosterUtil;

public class FlowerFearyListItemPage extends BasePage {

	private DewRankModel mDewRankModel;
	private LinearLayout llMain;
	private LinearLayout llRanking;
	private TextView tvRanking;
	private RelativeLayout rlHead;
	private ImageView ivHead;
	private TextView tvWing;
	private TextView tvName;
	private LinearLayout llLeverShow;
	private LinearLayout llBubble;
	public TextViewAnimationPage textViewAnim; 
	public FlowerFearyListItemPage(Context context, DewRankModel dewRankModel) {
		super(context, null);
		mDewRankModel = dewRankModel;
		init();
	}

	@Override
	protected void initPage() {
		view = View.inflate(context, R.layout.flowerfearylist_item_page, null);
	}
	
	private void init(){
		findView();
		setParams();
		initData();
	}
	
	private void findView(){
		llMain = (LinearLayout) view.findViewById(R.id.ll_flower_main);
		llRanking = (LinearLayout) view.findViewById(R.id.ll_ranking);
		tvRanking = (TextView) view.findViewById(R.id.tv_ranking);
		rlHead = (RelativeLayout) view.findViewById(R.id.re_head);
		ivHead = (ImageView) view.findViewById(R.id.iv_talent_head);
		tvWing = (TextView) view.findViewById(R.id.tv_wing);
		tvName = (TextView) view.findViewById(R.id.tv_talsent_namenick);
		llLeverShow = (LinearLayout) view.findViewById(R.id.ll_talent_levershow);
		llBubble = (LinearLayout) view.findViewById(R.id.ll_flower_bubble);
	}
	
	/**
	 * Worked for a 1080x1920 screen: the row is 1080 by 274. The rank column is 108 wide with an
	 * 18 left margin and a 90-square badge. The avatar column is 216 by 274 with 34 padding at top
	 * and bottom.
	 */
	private void setParams(){
		//主条目
		int mMianWith = mScreemWidth;
		int mMianHeight = mScreemHeight/7;
		LinearLayout.LayoutParams paramsrLlMain = new LinearLayout.LayoutParams(mMianWith, mMianHeight);
		llMain.setLayoutParams(paramsrLlMain);
		
		//排名
		LinearLayout.LayoutParams paramsrLlRanking = new LinearLayout.LayoutParams(mMianWith/10, mMianHeight);
		paramsrLlRanking.leftMargin = mMianWith/60;
		llRanking.setGravity(Gravity.CENTER);
		llRanking.setLayoutParams(paramsrLlRanking);
		LinearLayout.LayoutParams paramsrTvRanking = new LinearLayout.LayoutParams(mMianWith/12, mMianWith/12);
		tvRanking.setLayoutParams(paramsrTvRanking);
		
		//头像
		int mHeadWidth = mScreemWidth/5;
		int mHeadHeight = mScreemHeight/7;
		LinearLayout.LayoutParams paramsrRlHead = new LinearLayout.LayoutParams(mHeadWidth, mHeadHeight);
		rlHead.setPadding(0, mHeadHeight/8, 0, mHeadHeight/8);
		rlHead.setLayoutParams(paramsrRlHead);
		// Dividing before multiplying drops remainders: 274/10*7 gives 27*7 = 189, not 191. A
		// 216-wide column gives 14 padding on each side of the avatar.
		int mRadiue = mHeadHeight/10*7;
		RelativeLayout.LayoutParams paramsrTvHead = new RelativeLayout.LayoutParams(mRadiue, mRadiue);
		ivHead.setPadding(mHeadWidth/15, mHeadWidth/15, mHeadWidth/15, mHeadWidth/15);
		paramsrTvHead.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ivHead.setLayoutParams(paramsrTvHead);
		
		// The level label is centred along the bottom of the avatar column. On that screen it is
		// 216/10*7 = 147 wide and 274/10*3 = 81 high.
		RelativeLayout.LayoutParams paramsrTvWing = new RelativeLayout.LayoutParams(mHeadWidth/10*7, mMianHeight/10*3);
		paramsrTvWing.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsrTvWing.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tvWing.setGravity(Gravity.CENTER);
		tvWing.setLayoutParams(paramsrTvWing);
		
		
	}
	
	private void initData(){
		// Reads user from the model with no null check, so the model passed in must have user set.
		FlowerLevelDisplalyPage leverShow = new FlowerLevelDisplalyPage(context, mDewRankModel.user.level, mDewRankModel.user.allDew, mDewRankModel.user.levelState, "O");
		llLeverShow.addView(leverShow.view);
		textViewAnim = new TextViewAnimationPage(context, null, mDewRankModel.user.track);
		textViewAnim.mTraslateHeight = 50;
		llBubble.addView(textViewAnim.view);
		BitmapUtils bitmapUtils = new BitmapUtils(context);
		// Requests a circular avatar that is a tenth of the screen width on each side, for example
		// "108*108" on a 1080px screen, and displays it in ivHead.
		bitmapUtils.display(ivHead, PosterUtil.genImageUrl(mDewRankModel.user.getHeadImageSign(), "circle", mScreemWidth/10+"*"+mScreemWidth/10));
		initTextView();
	}
	
	private void initTextView(){
		tvRanking.setText(mDewRankModel.ranking);
		// Rankings "1" and "2" get their own badge backgrounds. Any other value, null included,
		// gets the third background.
		if("1".equals(mDewRankModel.ranking)){
			tvRanking.setBackgroundResource(R.drawable.talentlist_one);
		}else if("2".equals(mDewRankModel.ranking)){
			tvRanking.setBackgroundResource(R.drawable.talentlist_two);
		}else{
			tvRanking.setBackgroundResource(R.drawable.talentlist_three);
		}
		tvWing.setText(mDewRankModel.user.level);
		tvName.setText(mDewRankModel.user.nickName);
	}
}
