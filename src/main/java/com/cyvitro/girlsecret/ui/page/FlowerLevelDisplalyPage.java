/*
 * Builds a flower-fairy level strip with a row of growth-stage images, a "+N" badge for images
 * beyond three, a progress text (allDew/dew) and the level number. The constructor looks up the
 * views, sizes them in setParams, and then calls init. init replaces null inputs with defaults.
 * Only for status "O" or "U" does it call changeLlLeverImageAdd to fill the row, then
 * leverShowInList to switch to the compact status-"O" look. Layout-parameter objects are kept in
 * fields so later steps can change sizes and margins already attached to views.
 */
package com.cyvitro.girlsecret.ui.page;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.FlowerFaeryModel;
import com.cyvitro.girlsecret.ui.widget.scale.ScaleCalculator;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

//花仙子级别详情页面
public class FlowerLevelDisplalyPage extends BasePage {
	private TextView tvLeverLock;// 等级锁定状态
	private TextView tvLeverWing;// 等级数
	private TextView tvLeverNext;// 等级进度
	/**
	 * Screen width from DeviceUtil; the margins below divide it with integer arithmetic, so
	 * remainders are dropped at each step.
	 */
	private int mScreemWidth;
	private LinearLayout llLeverLayout;
	private RelativeLayout rlLever;
	/**
	 * Both params objects are kept after being attached, so changeLlLeverImageAdd and
	 * leverShowInList can alter width, height and margins in place.
	 */
	private LinearLayout.LayoutParams paramsrRlLever;
	private RelativeLayout.LayoutParams paramsrLlLeverLayout;
	private String mLever;
	private String mStatus;
	private FlowerFaeryModel.LevelState mLevelState;
	private String mAllDew;
	/**
	 * 25 drawable ids, five per growth stage; stage h, step f is at index h*5 + f.
	 */
	private int[] imageIdArrays;
	private LinearLayout.LayoutParams paramsTextView;
	/**
	 * One LayoutParams object shared by every ImageView added to the row, so resizing it in
	 * leverShowInList reaches all of them at once.
	 */
	private LinearLayout.LayoutParams paramsImageView;

	public FlowerLevelDisplalyPage(Context context, String lever, String allDew, FlowerFaeryModel.LevelState levelState, String status) {
		super(context, null);
		mScreemWidth = DeviceUtil.getScreenWidth(context);
		DeviceUtil.getScreenHeight(context);
		// Must exist before init runs, because addImageInLeverLayout attaches it to each new
		// image.
		paramsImageView = new LinearLayout.LayoutParams(PosterUtil.px(context, 35), PosterUtil.px(context, 35));
		findView();
		// setParams runs before init, so mStatus is still null here and its non-"O" branch always
		// applies; for status "O", leverShowInList later clears that margin and padding.
		setParams();
		init(context, lever, allDew, levelState, status);
	}

	public void init(Context context, String lever, String allDew, FlowerFaeryModel.LevelState levelState, String status) {
		// When all four arguments are null nothing is set and the fields stay null. Otherwise each
		// null becomes a default: "0" for the numbers, a LevelState with zero dew, lastDew and
		// show and a state equal to ageNameArray's first entry, and status "L".
		if ((lever != null) || (allDew != null) || (levelState != null) || (status != null)) {
			if (allDew == null) {
				allDew = "0";
			}
			this.mAllDew = allDew;
			if (lever == null) {
				lever = "0";
			}
			this.mLever = lever;
			if (levelState == null) {
				FlowerFaeryModel tempFlowerFaeryModel = new FlowerFaeryModel();
				levelState = tempFlowerFaeryModel.new LevelState();
				levelState.dew = "0";
				levelState.lastDew = "0";
				levelState.show = "0";
				levelState.state = "\u82b1\u79cd";
			}
			this.mLevelState = levelState;
			if (status == null) {
				status = "L";
			}
			this.mStatus = status;
			// Any other status, including the default "L", leaves the row empty.
			// changeLlLeverImageAdd must come first because it creates paramsTextView, which
			// leverShowInList resizes.
			if (("O".equals(this.mStatus)) || ("U".equals(this.mStatus))) {
				changeLlLeverImageAdd();
				leverShowInList();
			}
		}
	}

	private void findView() {
		this.rlLever = (RelativeLayout) this.view.findViewById(R.id.rl_flowerfa_lever);
		this.llLeverLayout = (LinearLayout) this.view.findViewById(R.id.ll_flowerfa_lever_image);
		this.tvLeverNext = (TextView) this.view.findViewById(R.id.tv_flowerfa_lever_next);
		this.tvLeverWing = (TextView) this.view.findViewById(R.id.tv_flowerfa_lever_wing);
		this.tvLeverLock = (TextView) this.view.findViewById(R.id.tv_flowerfa_lever_lock);
	}

	private void setParams() {
		this.paramsrRlLever = new LinearLayout.LayoutParams(PosterUtil.px(this.context, 470), -1);
		this.rlLever.setPadding(PosterUtil.px(this.context, 29), 0, 0, 0);
		this.rlLever.setLayoutParams(this.paramsrRlLever);
		this.paramsrLlLeverLayout = new RelativeLayout.LayoutParams(PosterUtil.px(this.context, 118), PosterUtil.px(this.context, 42));
		// 15 is RelativeLayout.CENTER_VERTICAL, and 5 below is ALIGN_LEFT, which lines the row's
		// left edge up with the level-number view.
		this.paramsrLlLeverLayout.addRule(15);
		if (!"O".equals(this.mStatus)) {
			this.paramsrLlLeverLayout.addRule(5, R.id.tv_flowerfa_lever_wing);
			// For a width of 1080 this gives 1080/28 = 38, times 2 = 76; changeLlLeverImageAdd
			// later overwrites this margin for non-"O" status.
			this.paramsrLlLeverLayout.leftMargin = (this.mScreemWidth / 28 * 2);
			this.llLeverLayout.setPadding(PosterUtil.px(this.context, 60), 0, 0, 0);
		}
		this.llLeverLayout.setGravity(16);
		this.llLeverLayout.setLayoutParams(this.paramsrLlLeverLayout);
		LinearLayout.LayoutParams paremsrTvLock = new LinearLayout.LayoutParams(PosterUtil.px(this.context, 28), PosterUtil.px(this.context, 30));
		// For a width of 1080 this is (54 + 38)/100 = 0, so the margin stays zero until the sum
		// reaches 100.
		paremsrTvLock.leftMargin = (mScreemWidth / 20 * 1 + this.mScreemWidth / 28) / 100;
		paremsrTvLock.gravity = 16;
		this.tvLeverLock.setLayoutParams(paremsrTvLock);
		RelativeLayout.LayoutParams paremsTvWing = new RelativeLayout.LayoutParams(PosterUtil.px(this.context, 105), PosterUtil.px(this.context, 56));
		paremsTvWing.addRule(15);
		this.tvLeverWing.setLayoutParams(paremsTvWing);
	}

	private void leverShowInList() {
		// Compact status-"O" look: hides the level number (8 is View.GONE), drops padding and
		// margins, lets the strip fill its parent, and shrinks the images and badge from 35 to 30
		// PosterUtil units.
		if ("O".equals(this.mStatus)) {
			this.tvLeverWing.setVisibility(8);
			this.llLeverLayout.setBackgroundResource(R.color.white);
			this.llLeverLayout.setPadding(0, 0, 0, 0);
			this.paramsrLlLeverLayout.leftMargin = 0;
			this.paramsrLlLeverLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			this.paramsrRlLever.height = LinearLayout.LayoutParams.MATCH_PARENT;
			this.paramsrRlLever.width = LinearLayout.LayoutParams.MATCH_PARENT;
			this.rlLever.setPadding(0, 0, 0, 0);
			int heightImages = PosterUtil.px(this.context, 30);
			this.paramsImageView.width = heightImages;
			this.paramsImageView.height = heightImages;
			// paramsTextView exists only when changeLlLeverImageAdd added a "+N" badge, which
			// needs show above 3.
			if (this.paramsTextView != null) {
				this.paramsTextView.width = heightImages;
				this.paramsTextView.height = heightImages;
			}
		}
	}

	@Override
	protected void initPage() {
		this.view = View.inflate(this.context, R.layout.levershow_page, null);
	}

	private void changeLlLeverImageAdd() {
		int currentAllRain;// 用户总雨露
		int leverInt;// 用户的等级
		this.tvLeverNext.setVisibility(View.VISIBLE);
		// Clears images from any earlier call so repeated calls do not stack icons.
		this.llLeverLayout.removeAllViews();
		if (!"O".equals(this.mStatus)) {
			this.llLeverLayout.setBackgroundResource(R.drawable.flower_lever_bg);
			// Overwrites the screen-width margin that setParams set.
			this.paramsrLlLeverLayout.leftMargin = ScaleCalculator.getInstance().scaleWidthDip(20);
			this.paramsrLlLeverLayout.width = PosterUtil.px(this.context, 220);
		} else {
			this.paramsrLlLeverLayout.leftMargin = 0;
			this.paramsrLlLeverLayout.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}
		List<Integer> mLeverArray;
		int k = 0;
		int i = 0;
		mLeverArray = new ArrayList<Integer>();
		// Produces [0, 3, 7, 12, 18, 100]; for m = 1..4, k grows by m+2.
		for (int m = 0; m < 6; m++) {
			if (m == 0) {
				mLeverArray.add(Integer.valueOf(0));
			} else if (m == 5) {
				mLeverArray.add(Integer.valueOf(100));
			} else {
				k = k + m + 2;
				mLeverArray.add(Integer.valueOf(k));
			}
		}

		int j = 50;
		final List<Integer> mLeverRainArray;
		mLeverRainArray = new ArrayList<Integer>();
		// 100 cumulative entries: 0, 100, 200, 350, 550, and so on, each adding i*50 to the
		// previous value, which starts at 50.
		for (i = 0; i < 100; i++) {
			if (i == 0) {
				mLeverRainArray.add(Integer.valueOf(0));
			} else {
				j = j + i * 50;
				mLeverRainArray.add(Integer.valueOf(j));
			}
		}

		// Status "O" uses the _2 drawables; both arrays use the same stage-by-step order.
		if ("O".equals(this.mStatus)) {
			this.imageIdArrays = new int[] { R.drawable.flower_icon_lev1_1_2, R.drawable.flower_icon_lev1_2_2,
					R.drawable.flower_icon_lev1_3_2, R.drawable.flower_icon_lev1_4_2, R.drawable.flower_icon_lev1_5_2,
					R.drawable.flower_icon_lev2_1_2, R.drawable.flower_icon_lev2_2_2, R.drawable.flower_icon_lev2_3_2, 
					R.drawable.flower_icon_lev2_4_2, R.drawable.flower_icon_lev2_5_2, R.drawable.flower_icon_lev3_1_2,
					R.drawable.flower_icon_lev3_2_2, R.drawable.flower_icon_lev3_3_2, R.drawable.flower_icon_lev3_4_2, 
					R.drawable.flower_icon_lev3_5_2, R.drawable.flower_icon_lev4_1_2, R.drawable.flower_icon_lev4_2_2,
					R.drawable.flower_icon_lev4_3_2, R.drawable.flower_icon_lev4_4_2, R.drawable.flower_icon_lev4_5_2,
					R.drawable.flower_icon_lev5_1_2, R.drawable.flower_icon_lev5_2_2, R.drawable.flower_icon_lev5_3_2, 
					R.drawable.flower_icon_lev5_4_2, R.drawable.flower_icon_lev5_5_2 };
		} else {
			this.imageIdArrays = new int[] { R.drawable.flower_icon_lev1_1, R.drawable.flower_icon_lev1_2,
					R.drawable.flower_icon_lev1_3, R.drawable.flower_icon_lev1_4, R.drawable.flower_icon_lev1_5,
					R.drawable.flower_icon_lev2_1, R.drawable.flower_icon_lev2_2, R.drawable.flower_icon_lev2_3,
					R.drawable.flower_icon_lev2_4, R.drawable.flower_icon_lev2_5, R.drawable.flower_icon_lev3_1,
					R.drawable.flower_icon_lev3_2, R.drawable.flower_icon_lev3_3, R.drawable.flower_icon_lev3_4,
					R.drawable.flower_icon_lev3_5, R.drawable.flower_icon_lev4_1, R.drawable.flower_icon_lev4_2,
					R.drawable.flower_icon_lev4_3, R.drawable.flower_icon_lev4_4, R.drawable.flower_icon_lev4_5,
					R.drawable.flower_icon_lev5_1, R.drawable.flower_icon_lev5_2, R.drawable.flower_icon_lev5_3, 
					R.drawable.flower_icon_lev5_4, R.drawable.flower_icon_lev5_5 };
		}
		
		int h = 0;
		// parseInt throws NumberFormatException if show, lastDew, dew, allDew or lever is not a
		// decimal integer; init's defaults are all "0".
		int show = Integer.parseInt(this.mLevelState.show);

		String[] ageNameArray = { "\u82b1\u79cd", "\u82b1\u82bd", "\u82b1\u857e", "\u82b1\u4ed9\u2f26",
				"\u82b1\u2f25\u738b" };
		// h is the state's position in ageNameArray; an unmatched state leaves h at 0, the first
		// stage.
		for (k = 0; k < ageNameArray.length; k++) {
			if (ageNameArray[k].equals(this.mLevelState.state)) {
				h = k;
				break;
			}
		}

		// Number of full images before the progress image, capped at 2. show 1 gives 0, and show 0
		// gives -1, so the loop below is skipped.
		if (show - 1 < 2) {
			j = show - 1;
		} else {
			j = 2;
		}

		for (i = 0; i < j; i++) {
			// h*5 + 4 is the last, fully grown image of the current stage.
			int id = this.imageIdArrays[(h * 5 + 4)];
			addImageInLeverLayout(id);
		}

		currentAllRain = Integer.parseInt(this.mAllDew);
		leverInt = Integer.parseInt(this.mLever);

		int mLastDew = Integer.parseInt(this.mLevelState.lastDew);
		int mDew = Integer.parseInt(this.mLevelState.dew);

		double dewRadio;// 雨露比例
		// Fraction of the way from lastDew to dew: with lastDew 100, dew 200 and allDew 160,
		// dewRadio = 60/100 = 0.6. A span of zero or less yields 0, and totals below lastDew are
		// clamped to 0 below.
		if (mDew - mLastDew == 0) {
			dewRadio = 0;
		} else {
			if (mDew * 1.0 - mLastDew <= 0) {// 阈值异常时按0处理
				dewRadio = 0;
			} else {
				dewRadio = (currentAllRain - mLastDew) / (mDew * 1.0 - mLastDew);
			}
		}

		if (dewRadio < 0){
			dewRadio = 0;
		}
		int fType;// 图片阶段

		// 0.6 is at least 1/2 and below 2/3, so fType is 2; a ratio of 1 or more picks the final
		// image.
		if (dewRadio < 1 / 3d) {
			fType = 0;
		} else if (dewRadio < 1 / 2d) {
			fType = 1;
		} else if (dewRadio < 2 / 3d) {
			fType = 2;
		} else if (dewRadio < 1) {
			fType = 3;
		} else {
			fType = 4;
		}

		int id = this.imageIdArrays[(h * 5 + fType)];
		// show 0 leaves the row with no images; otherwise it holds min(show-1, 2) full images plus
		// this progress image, at most three.
		if (show != 0)
			addImageInLeverLayout(id);

		// Example: show 5 gives two full images, the progress image and a "+2" badge.
		if (show - 3 > 0) {// 如果显示图片总数减去3大于0的话就显示+
			TextView mTextView = new TextView(this.context);
			// Kept in a field so leverShowInList can shrink it; gravity 16 centres vertically and
			// 17 centres both ways.
			this.paramsTextView = new LinearLayout.LayoutParams(PosterUtil.px(this.context, 35),
					PosterUtil.px(this.context, 35));
			this.paramsTextView.gravity = 16;
			mTextView.setLayoutParams(this.paramsTextView);
			mTextView.setBackgroundResource(R.drawable.flower_heid_rain_bg);
			mTextView.setGravity(17);
			int hiddenCount = show - 3;
			mTextView.setText("+" + hiddenCount);
			mTextView.setTextColor(ResUtil.getColor(R.color.white));
			// Unit 1 in setTextSize is density-independent pixels.
			if ("O".equals(this.mStatus))
				mTextView.setTextSize(1, 9.0F);
			else
				mTextView.setTextSize(1, 12.0F);
			this.llLeverLayout.addView(mTextView);
		}
		// Both looks show (allDew/dew): status "O" in plain grey, others as HTML with a stronger
		// pink for the total.
		if ("O".equals(this.mStatus)) {
			this.tvLeverNext.setTextSize(1, 14.0F);
			this.tvLeverNext.setPadding(PosterUtil.px(this.context, 15), 0, 0, 0);
			this.tvLeverNext.setTextColor(Color.parseColor("#777777"));
			this.tvLeverNext.setText("(" + currentAllRain + "/" + mDew + ")");
		} else {
			String htmlString = "<font color=#FF9A8F>(</font><font color=#F95384>" + currentAllRain + "</font>"
					+ "<font color=#FF9A8F>" + "/" + mDew + "</font>" + "<font color=#FF9A8F>" + ")" + "</font>";
			this.tvLeverNext.setText(Html.fromHtml(htmlString));
			this.tvLeverNext.setPadding(PosterUtil.px(this.context, 8), 0, 0, 0);
			this.tvLeverNext.setTextSize(1, 12.0F);
		}
		// Appending "" turns the int into text, so the CharSequence overload of setText is used
		// instead of the resource-id one.
		this.tvLeverWing.setText(leverInt + "");
	}

	private void addImageInLeverLayout(int id) {
		ImageView mImageView = new ImageView(this.context);
		// All images share paramsImageView, sized 35 by 35 units until leverShowInList changes it.
		mImageView.setLayoutParams(this.paramsImageView);
		mImageView.setImageResource(id);
		this.llLeverLayout.addView(mImageView);
	}
}
