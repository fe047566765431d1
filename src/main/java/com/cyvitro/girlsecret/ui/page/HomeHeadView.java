/*
 * Fills in the header of a user's home page from a User: the avatar, level label, nickname, four
 * stat counters, similarity text and up to two rows of feature tags. The constructor inflates the
 * layout through the superclass and caches every widget in findView. initView is then called with
 * data, possibly more than once, and rebuilds the tag rows on each call. When the header is built
 * for another user's home, the first initView also shows a similarity bubble that fades out after
 * a delay. Clicks on three of the stat cards open a web page fragment through mBaseActivity.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.ui.fragment.BaseWebView;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;

public class HomeHeadView extends BasePage {

	private ImageView mHeadImage;
	private TextView mHeadLevel;
	private TextView mNickName;
	private LinearLayout mLlOne;
	private LinearLayout mLlTwo;
	private TextView mSimilar;
	private TextView mBack;

	/**
	 * Set once by the constructor; true makes initView show the similarity bubble and its fade.
	 */
	private boolean mIsOtherHome = false;

	private LinearLayout mSimlarBubble;
	private TextView mSimilarBubbleOne;
	private TextView mSimilarBubbleTwo;
	private LinearLayout mSimilarLl;
	
	private TextView tvDevelopNumber;
	private TextView tvSignNumber;
	private TextView tvTaskNumber;
	private TextView tvGoldNumber;
	
	/**
	 * Cleared on the first initView call, so the bubble text and its delayed fade run only once
	 * per view even if initView is called again.
	 */
	private boolean isFirst = true ;

	public HomeHeadView(Context context, boolean isOtherHome) {
		super(context, null);
		mIsOtherHome = isOtherHome;
		// initData reads view, so initPage must have inflated it by the time the superclass
		// constructor returns.
		initData();
	}

	@Override
	protected void initPage() {
		view = View.inflate(context, R.layout.homeheadview_page, null);
	}

	/**
	 * 初始化自定义参数
	 */
	private void initData() {
		findView();
	}

	/**
	 * 找到页面控件
	 */
	private void findView() {
		mHeadImage = (ImageView) view.findViewById(R.id.iv_head_image);
		mHeadLevel = (TextView) view.findViewById(R.id.tv_head_level);
		mNickName = (TextView) view.findViewById(R.id.tv_nickname);

		mLlOne = (LinearLayout) view.findViewById(R.id.ll_show_one);
		mLlTwo = (LinearLayout) view.findViewById(R.id.ll_show_two);

		mSimilar = (TextView) view.findViewById(R.id.tv_similar);
		mBack = (TextView) view.findViewById(R.id.tv_back);

		tvDevelopNumber = (TextView) view.findViewById(R.id.tv_develop_number);
		tvSignNumber = (TextView) view.findViewById(R.id.tv_sign_number);
		tvTaskNumber = (TextView) view.findViewById(R.id.tv_task_number);
		tvGoldNumber = (TextView) view.findViewById(R.id.tv_gold_number);

		view.findViewById(R.id.ll_develop).setOnClickListener(this);
		view.findViewById(R.id.ll_sign).setOnClickListener(this);
		view.findViewById(R.id.ll_task).setOnClickListener(this);
		view.findViewById(R.id.ll_gold).setOnClickListener(this);

		mSimlarBubble = (LinearLayout) view.findViewById(R.id.ll_similar_bubble);
		// The back label has its own listener, so onClick below does not handle it.
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBaseActivity.onBackPressed();
			}
		});
	}
	
	private void setTextView(User user){
		tvDevelopNumber.setText(user.allDew);
		tvSignNumber.setText(user.userSignCount);
		tvTaskNumber.setText(user.userTaskCount);
		tvGoldNumber.setText(user.allMoney);
	}

	@Override
	public void onClick(View view) {
		// Each card that opens a page passes its rules address under the key url; the sign card
		// only falls through to the superclass.
		Bundle bundle = new Bundle();
		switch (view.getId()) {
		case R.id.ll_develop://成长值
			 bundle.putString("url",Constants.Fairy_Rules_URL);
			 mBaseActivity.startFragment(BaseWebView.class,bundle);
			break;
		case R.id.ll_sign://签到
			break;
		case R.id.ll_task://任务
			bundle.putString("url",Constants.Task_Rules_URL);
			mBaseActivity.startFragment(BaseWebView.class,bundle);
			break;
		case R.id.ll_gold://金币
			bundle.putString("url",Constants.Money_Rules_URL);
			mBaseActivity.startFragment(BaseWebView.class,bundle);
			break;
		default:
			break;
		}
		// Runs for every click, after any fragment has been started.
		super.onClick(view);
	}

	/***
	 * 他的主页
	 * 
	 * @param user
	 */
	private void otherHome(User user) {

		// Seven messages, one for each similarity band chosen below; their order must match index
		// values 0 to 6.
		String[] similarDescriable = {"\u76f8\u4f3c\u5ea6\u4e3a0\u7684\u4e24\u4e2a\u4eba\uff0c\u4e5f\u7740\u5b9e\u662f\u4e00\u79cd\u7f18\u5206\u554a\uff01",
				"\u4e0d\u540c\u7684\u4eba\u624d\u4f1a\u6709\u4e92\u8865\u7684\u6027\u683c\uff0c\u8ba4\u8bc6\u5c31\u662f\u7f18\u5206\uff01",
				"\u4ec5\u6709\u7684\u76f8\u4f3c\u70b9\u5c31\u8db3\u591f\u8ba9\u6211\u4eec\u6210\u4e3a\u597d\u95fa\u871c\uff0c\u661f\u661f\u4e4b\u706b\u53ef\u4ee5\u71ce\u539f\uff01",
				" \u4e00\u534a\u662f\u4f60\u4e00\u534a\u662f\u6211\uff0c\u4f60\u62cd\u4e00\u6211\u62cd\u4e00\uff0c\u8ba9\u6211\u4eec\u6210\u4e3a\u597d\u95fa\u871c\uff01",
				"\u8fd9\u4e48\u9ad8\u7684\u76f8\u4f3c\u5ea6\uff0c\u770b\u5230\u4f60\u6709\u4e00\u79cd\u4f3c\u66fe\u76f8\u8bc6\u7684\u611f\u89c9\uff01",
				"\u54c7\u585e\u8fd9\u4e48\u9ad8\u7684\u76f8\u4f3c\u5ea6\uff0c\u6211\u4eec\u7b80\u76f4\u662f\u4e00\u4e2a\u6a21\u5b50\u96d5\u523b\u51fa\u6765\u7684\uff01",
				"\u4e16\u95f4\u7adf\u7136\u6709\u4e00\u6a21\u4e00\u6837\u7684\u4eba\uff0c\u4f60\u786e\u5b9a\u4e0d\u662f\u5728\u7167\u955c\u5b50\u4e48\uff01"};
		
		mSimlarBubble.setVisibility(View.VISIBLE);
		
		// Uses the same id as mSimlarBubble, so this is the same view that is faded later.
		mSimilarLl = (LinearLayout) view.findViewById(R.id.ll_similar_bubble);
		mSimilarBubbleOne = (TextView) view.findViewById(R.id.tv_similar_bubble1);
		mSimilarBubbleTwo = (TextView) view.findViewById(R.id.tv_similar_bubble2);
		
		mSimilarBubbleOne.setText(ResUtil
				.getString(R.string.tv_smilarl_descriable_one)
				+ user.getSimilarity() + "");

		int index = 0;
		// The similarity string is rounded to a whole number before banding, so 49.6 becomes 50
		// and picks index 3, and 12.4 becomes 12 and picks index 1; a string that is not a number
		// makes parseDouble throw.
		double parseDouble = Math.round(Double
				.parseDouble(user.similarity));
		// Bands after rounding: 0 or less gives 0, 1 to 12 gives 1, 13 to 49 gives 2, exactly 50
		// gives 3, 51 to 87 gives 4, 88 to 99 gives 5, and 100 or more gives 6.
		if (parseDouble <= 0) {
			index = 0;
		} else if (parseDouble <= 12) {// 相似度为区间（0，12】
			index = 1;
		} else if (parseDouble < 50) {
			index = 2;
		} else if (parseDouble == 50) {
			index = 3;
		} else if (parseDouble <= 87) {// 相似度为区间（50，87】
			index = 4;
		} else if (parseDouble < 100) {
			index = 5;
		} else if (parseDouble >= 100) {
			index = 6;
		}

		mSimilarBubbleTwo.setText(similarDescriable[index]);

		// The bubble stays fully shown for two seconds, then fades over another two seconds.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mSimilarLl.startAnimation(getAnimation(2000));
			}
		}, 2000);// 延迟两秒执行

	}

	/***
	 * 获得一个渐隐Animation
	 * 
	 * @return
	 */
	private Animation getAnimation(int time) {
		AlphaAnimation mAlphaAnim = new AlphaAnimation(1.0F, 0.0F);// 渐隐效果
		mAlphaAnim.setDuration(time);
		// Keeps the final alpha of 0 after the animation ends, so the faded view stays invisible
		// while its visibility is still VISIBLE and it keeps its layout space.
		mAlphaAnim.setFillAfter(true);
		return mAlphaAnim;
	}

	/**
	 * 设置界面数据
	 * 
	 * @param user
	 */
	public void initView(User user) {

		if ( mIsOtherHome && isFirst ) {
			isFirst = false ;
			otherHome(user);
		} 
		setTextView(user);
		ImageLoader.getInstance().displayImage(
				PosterUtil.getShortCircleImageUrl(user.getHeadImageSign()),
				mHeadImage);

		// The avatar is a square a quarter of the screen width; on a 1080 px wide screen it is 270
		// px, with padding of 1080 / 48 = 22 px after integer division.
		RelativeLayout.LayoutParams paremaslevel1 = new RelativeLayout.LayoutParams(
				DeviceUtil.getScreenWidth(context) / 4,
				DeviceUtil.getScreenWidth(context) / 4);
		// For users who are not girls the level label is hidden, the avatar background becomes
		// transparent and the avatar sits at the bottom centre; otherwise the background is opaque
		// and the avatar is centred.
		if (!user.isGirl()) {
			mHeadLevel.setVisibility(View.GONE);
			mHeadImage.getBackground().setAlpha(0);
			paremaslevel1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			paremaslevel1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			mHeadImage.getBackground().setAlpha(255);
			paremaslevel1.addRule(RelativeLayout.CENTER_IN_PARENT);
		}

		int pading = DeviceUtil.getScreenWidth(context) / 48;
		mHeadImage.setPadding(pading, pading, pading, pading);
		mHeadImage.setLayoutParams(paremaslevel1);

		RelativeLayout.LayoutParams paremaslevel2 = new RelativeLayout.LayoutParams(
				PosterUtil.px(context, 150), PosterUtil.px(context, 45));
		paremaslevel2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Places the level label directly under the avatar.
		paremaslevel2.addRule(RelativeLayout.BELOW, R.id.iv_head_image);
		mHeadLevel.setGravity(Gravity.CENTER);
		mHeadLevel.setLayoutParams(paremaslevel2);
		mHeadLevel.setText("LV." + user.level);

		RelativeLayout.LayoutParams paremaslevel3 = new RelativeLayout.LayoutParams(
				PosterUtil.px(context, 65), PosterUtil.px(context, 65));
		// The back button and the similarity text are inset from the screen edges by a twentieth
		// of the screen width, which is 54 px on a 1080 px screen.
		paremaslevel3.leftMargin = DeviceUtil.getScreenWidth(context) / 20;
		mBack.setLayoutParams(paremaslevel3);

		RelativeLayout.LayoutParams paremaslevel4 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paremaslevel4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paremaslevel4.rightMargin = DeviceUtil.getScreenWidth(context) / 20;
		paremaslevel4.topMargin = PosterUtil.px(context, 20);
		mSimilar.setText(user.getSimilarity());
		mSimilar.setLayoutParams(paremaslevel4);

		mNickName.setText(user.nickName);

		// Removes tags from any earlier call so that repeated initView calls do not stack them;
		// this also leaves both rows empty when the user has no features.
		mLlOne.removeAllViews();
		mLlTwo.removeAllViews();

		if (user.featureX == null || user.featureX.size() <= 0) {
			return;
		}

		// The first four tags go to row one and all others go to row two, so with 6 features row
		// two holds features 4 and 5.
		for (int i = 0; i < user.featureX.size(); i++) {
			if (i < 4) {
				mLlOne.addView(createFreatrueTextView(i, user));
			} else {
				mLlTwo.addView(createFreatrueTextView(i, user));
			}
		}

		// 用不可见的占位标签补齐到8个
		for (int i = user.featureX.size(); i < 8; i++) {
			// Placeholders reuse feature 0, which exists because of the early return, so they have
			// the same size as real tags; 6 features add two placeholders, and 8 or more add none.
			TextView mTextView = createFreatrueTextView(0, user);
			mTextView.setVisibility(View.INVISIBLE);
			mLlTwo.addView(mTextView);
		}
		// With four or fewer features row two holds only placeholders, so it is removed from the
		// layout.
		if (user.featureX.size() < 5) {
			mLlTwo.setVisibility(View.GONE);
		}

	}

	private Context getContext() {
		return context;
	}

	/**
	 * 创建tag
	 * 
	 * @param index
	 * @param user
	 * @return
	 */
	private TextView createFreatrueTextView(int index, User user) {
		// index must be below featureX.size(), or get throws; each tag gets a fixed width and
		// height from the PosterUtil percentage helpers, text scaled from 11 and a 2 dp right
		// margin that separates neighbouring tags.
		TextView mTextView = new TextView(getContext());
		mTextView.setText(user.featureX.get(index).feature);
		mTextView
				.setBackgroundResource(R.drawable.homepage_feature_bg);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setTextSize(ScaleCalculator.getInstance().scaleTextSize(11));
		mTextView.setTextColor(ResUtil.getColor(R.color.white));
		DeviceUtil.getScreenWidth(getContext());
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				(int) PosterUtil.widthPercentageCeil(getContext(), 100),
				(int) PosterUtil.heightPercentageCeil(getContext(), 46));
		mTextView.setTextSize(ScaleCalculator.getInstance().scaleTextSize(11));
		mLayoutParams.rightMargin = DensityUtil.dip2px(context, 2);
		mTextView.setLayoutParams(mLayoutParams);

		return mTextView;
	}

}
