/*
 * Draws a circular avatar at the view's centre with coloured satellite circles spaced evenly
 * around it, each carrying a feature label, and plays an exit-then-enter orbit animation when
 * touched. The setters store radii, flags, the bitmap and the label list. onMeasure places the
 * centre and satellite Points, and onDraw paints from that shared points array. A touch on the
 * centre square opens OtherHome for mUserId unless guide mode is on, and every other touch starts
 * the animation. mHandler steps an offset between 0 and 1, passes it to refreshLocation,
 * recomputes the satellite points and posts a redraw at each step.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.Feature;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.utils.DensityUtil;
import com.cyvitro.girlsecret.utils.DeviceUtil;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.PosterUtil;
import com.cyvitro.girlsecret.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class CoolLabelView extends View {
	/**
	 * Message codes for mHandler; a FLAG_EXIT run hands off to a FLAG_ENTER run once its offset
	 * passes 1.
	 */
	private static final int FLAG_ENTER = 4;
	private static final int FLAG_PLAY = 2;
	private static final int FLAG_EXIT = 8;

	private static final int DEFAULT_REFLECTION_COLOR = -1;
	/**
	 * Packed ARGB colours written as signed ints; COLOR_INDEX cycles through these six.
	 */
	private int[] BACKGROUND_COLORS = { -296826, -11676537, -22206,
			-5713342, -13316390, -5205288 };
	/**
	 * Ten-entry palette resolved at class load; onDraw paints satellite i with colors[i % 10], so
	 * satellites 7, 8 and 9 all use feature_one_color.
	 */
	public static final Integer colors[] = {
			ResUtil.getColor(R.color.feature_one_color),
			ResUtil.getColor(R.color.feature_two_color),
			ResUtil.getColor(R.color.feature_three_color),
			ResUtil.getColor(R.color.feature_four_color),
			ResUtil.getColor(R.color.feature_five_color),
			ResUtil.getColor(R.color.feature_six_color),
			ResUtil.getColor(R.color.feature_seven_color),
			ResUtil.getColor(R.color.feature_one_color),
			ResUtil.getColor(R.color.feature_one_color),
			ResUtil.getColor(R.color.feature_one_color)
	};
	private Bitmap mBitmap;
	private BaseActivity mBaseActivity;

	/**
	 * Feature texts for the satellites, where entry k labels satellite k+1.
	 */
	private List<Feature> mLableName = new ArrayList<Feature>();

	private float LABEL_RADIUS;
	private float TEXT_SIZE;
	public float OUT_RADIUS;

	private float Out_Anim;
	/**
	 * Count of drawn points including the centre at index 0, so the satellites are 1..labelSize-1.
	 * Through getLabelWithLimit's use of the 10-slot lableNumber and lableVersion arrays, it must
	 * stay at 11 or below.
	 */
	private int labelSize = 8;
	private int[] lableNumber = new int[10];

	private int[] lableVersion = new int[10];

	private int[] cirlceColors = new int[10];

	{
		// Slots 1..9 get fixed values while slot 0 stays 0; label i+1 receives lableNumber[i] and
		// lableVersion[i], so the first satellite gets 0.
		lableNumber[1] = 111;
		lableNumber[2] = 222;
		lableNumber[3] = 333;
		lableNumber[4] = 444;
		lableNumber[5] = 555;
		lableNumber[6] = 666;
		lableNumber[7] = 777;
		lableNumber[8] = 888;
		lableNumber[9] = 999;

		lableVersion[1] = 111;
		lableVersion[2] = 222;
		lableVersion[3] = 333;
		lableVersion[4] = 444;
		lableVersion[5] = 555;
		lableVersion[6] = 666;
		lableVersion[7] = 777;
		lableVersion[8] = 888;
		lableVersion[9] = 999;

		cirlceColors[1] = 111;
		cirlceColors[2] = 222;
		cirlceColors[3] = 333;
		cirlceColors[4] = 444;
		cirlceColors[5] = 555;
		cirlceColors[6] = 666;
		cirlceColors[7] = 777;
		cirlceColors[8] = 888;
		cirlceColors[9] = 999;
	}

	private String mainName = " ";// MainLable中文字

	private float OUT_LABEL_RADIUS;
	private double OUT_PERIMETER;
	private float PROMPT_TEXT_SIZE;
	private String mUserId;
	private String mUserGrade = "lv.12";
	private Paint defaultPaint;
	private float width, height;
	private OnLabelClickListener listener;
	protected Context ctx;
	private int mColor = 0;
	private boolean IsGril = false;
	/**
	 * Side length in pixels of the square avatar in non-guide mode, fixed in the constructor from
	 * the screen aspect ratio.
	 */
	private double headWidth;
	private boolean IsGuide = false;
	private float startAngle = 0;
	private int ALPHA_VALUE = 255;
	private float PROMPT_PADDING = 13f;
	private boolean IsTalent = false;
	private int OFFSET_ALPHA = ALPHA_VALUE;
	private Paint promptPaint;
	private Point promptPoints[] = new Point[6];
	private String promptText;
	private Rect bounds = new Rect();
	/**
	 * Milliseconds between animation steps posted to mHandler.
	 */
	private long delayTime = 2;
	/**
	 * Animation progress: offset_exit climbs from 0 to 1 during FLAG_EXIT and offset_enter falls
	 * from 1 to 0 during FLAG_ENTER; each is reset for the next run.
	 */
	private float offset_enter = 1;
	private float offset_exit = 0;
	/**
	 * True from the first FLAG_EXIT step until FLAG_ENTER finishes; while set, onTouchEvent defers
	 * to View and startAnimation does nothing.
	 */
	private boolean isPlaying = false;
	/**
	 * Reused by getLabelWithLimit, which clears and refills it on every draw.
	 */
	private List<Label> list = new ArrayList<Label>();

	private Paint textPaint, gradeTextPaint;
	private boolean IsNoShake = false;
	private float centerX, centerY;
	private float downX, downY;
	private boolean isClicking = false;
	/**
	 * Baseline for the shake prompt text, assigned only in the non-guide avatar branch of onDraw.
	 */
	private double ShakeChangeintX, ShakeChangeintY;

	private int screenWidth;

	public CoolLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The avatar shrinks as the width/height ratio rises above 0.562. For a ratio of 0.6,
		// xDime is 0.038 and the percentage becomes 164 - 328 × 0.038 ≈ 151.5 instead of 164.
		double screenXDip = DeviceUtil.getScreenWidth(context) * 1.0
				/ DeviceUtil.getScreenHeight(context);
		double xDime = screenXDip - 0.562;
		if (xDime > 0) {
			headWidth = PosterUtil.widthPercentageCeil(getContext(),
					(164 - 328 * xDime));
		} else {
			headWidth = PosterUtil.widthPercentageCeil(getContext(), 164);
		}
		textPaint = new Paint();
		gradeTextPaint = new Paint();
		screenWidth = DeviceUtil.getScreenWidth(context);

		ctx = context;

		// Fifteen placeholder features let getLabelWithLimit read mLableName.get(0..labelSize-2)
		// before setLableName is called, given the default labelSize of 8.
		List<Feature> mFeatureLisst = new ArrayList<Feature>();
		Feature mFeature = null;
		for (int i = 0; i < 15; i++) {
			mFeature = new Feature();
			mFeature.feature = "未知";
			mFeatureLisst.add(mFeature);
		}
		mLableName = mFeatureLisst;

		// Placeholder Points in slots 1..49 let postRedraw assign x and y in place even before
		// onMeasure; slot 0 is created in initializePoint.
		for (int i = 1; i < 50; i++) {
			points[i] = new Point(i, i);
		}

		// Must follow the Paint creation above, because initialize configures textPaint.
		initialize();
	}

	public void setBaseActivity(BaseActivity baseActivity) {
		this.mBaseActivity = baseActivity;
	}

	public void setIsGuide(boolean boole) {
		this.IsGuide = boole;

	}

	/**
	 * Stores raw pixel values, replacing what initialize converted. A radius of 40 gives Out_Anim
	 * 120, TEXT_SIZE 20 and satellite circles of radius 40. Call this before setOutRadiu, which
	 * scales by LABEL_RADIUS.
	 */
	public void setRadius(float radius) {
		LABEL_RADIUS = radius;
		Out_Anim = radius * 3;
		OUT_LABEL_RADIUS = radius;
		TEXT_SIZE = radius / 2;
		PROMPT_TEXT_SIZE = PROMPT_TEXT_SIZE;
		textPaint.setTextSize(TEXT_SIZE);
		gradeTextPaint.setTextSize(TEXT_SIZE);
	}

	public void setOutRadius(float radius) {
		OUT_RADIUS = radius;
	}

	public void setUserGrade(String usergrade) {
		mUserGrade = usergrade;
	}

	/**
	 * The argument is a multiple of LABEL_RADIUS: 3 with a radius of 40 puts satellite centres 120
	 * px from the centre, so setRadius must run first.
	 */
	public void setOutRadiu(float outradius) {
		OUT_RADIUS = LABEL_RADIUS * outradius;
	}

	public void setIsGril(boolean boole) {
		this.IsGril = boole;

	}

	public void setIsTalent(boolean boole) {
		this.IsTalent = boole;

	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public void setNoShcake(boolean boole) {
		IsNoShake = boole;
	}

	/**
	 * labelSize becomes list size plus one to count the centre, so a list of 6 yields six
	 * satellites 60 degrees apart; an empty list leaves only the centre.
	 */
	public void setLableName(List<Feature> list) {
		mLableName = list;
		labelSize = list.size() + 1;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setMainName(String mainName) {
		this.mainName = mainName;
	}

	public void setOnLabelClickListener(OnLabelClickListener l) {
		listener = l;
	}

	/**
	 * Runs from the constructor while the radius and text-size fields still hold their defaults,
	 * so only PROMPT_PADDING (13) is converted from a nonzero value.
	 */
	private void initialize() {
		LABEL_RADIUS = DensityUtil.dip2px(ctx, LABEL_RADIUS);
		TEXT_SIZE = DensityUtil.sp2px(ctx, TEXT_SIZE);
		OUT_RADIUS = DensityUtil.sp2px(ctx, OUT_RADIUS);
		OUT_LABEL_RADIUS = DensityUtil.sp2px(ctx, OUT_LABEL_RADIUS);
		PROMPT_TEXT_SIZE = DensityUtil.sp2px(ctx, PROMPT_TEXT_SIZE);
		PROMPT_PADDING = DensityUtil.sp2px(ctx, PROMPT_PADDING);

		promptText = ctx.getString(R.string.app_name);

		textPaint.setAntiAlias(true);
		textPaint.setColor(TEXT_COLOR);

		defaultPaint = new Paint();
		defaultPaint.setAntiAlias(true);
		defaultPaint.setColor(BACKGROUND_COLORS[COLOR_INDEX]);

		promptPaint = new Paint();
		promptPaint.setAntiAlias(true);
		promptPaint.setColor(PROMPT_COLOR);
		promptPaint.setTextSize(PROMPT_TEXT_SIZE);
		promptPaint.setStrokeWidth(1.2f);
	}

	/**
	 * Takes the spec sizes as they are, whatever the mode, then lays out again; initializePoint
	 * must run before initializePrompt, which reads centerY.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		initializePoint();
		initializePrompt();
	}

	/**
	 * Lays out a padded box for promptText starting 4.3 label radii below the centre. Indices 0–3
	 * are its corners across the width minus padding, index 4 is the box centre, and index 5 stays
	 * null.
	 */
	private void initializePrompt() {
		promptY = centerY + 4.3f * LABEL_RADIUS;

		promptPoints[0] = new Point(PROMPT_PADDING, promptY);
		promptPoints[1] = new Point(width - PROMPT_PADDING, promptY);
		promptPoints[2] = new Point(width - PROMPT_PADDING,
				(promptY + getTextHeight(promptText, promptPaint) + PROMPT_PADDING * 2));
		promptPoints[3] = new Point(PROMPT_PADDING, (promptY
				+ getTextHeight(promptText, promptPaint) + PROMPT_PADDING * 2));
		promptPoints[4] = new Point(width / 2, promptY
				+ getTextHeight(promptText, promptPaint) / 2 + PROMPT_PADDING);
	}

	/**
	 * Puts the centre in points[0] and satellite i at angle index i-1 on the orbit; MAX_RADIUS is
	 * half the larger side.
	 */
	private void initializePoint() {
		centerX = width / 2;
		centerY = height / 2;
		MAX_RADIUS = width > height ? width / 2 : height / 2;
		points[0] = new Point(centerX, centerY);
		for (int i = 1; i < labelSize; i++) {
			points[i] = new Point(getCircleX(i - 1), getCircleY(i - 1));

		}
	}

	/**
	 * Maps progress 0..1 onto the layout: at 1 the orbit widens by Out_Anim, rotates 90 degrees,
	 * and satellite radius shrinks to zero. OFFSET_ALPHA falls from 255 at 0 to 0 at 1, e.g. 127
	 * at 0.5.
	 */
	private void refreshLocation(float value) {
		OFFSET_RADIUS = Out_Anim * value;
		startAngle = 90 * value;
		OFFSET_OUT_RADIUS = OUT_LABEL_RADIUS * value;
		OFFSET_ALPHA = (int) (ALPHA_VALUE - ALPHA_VALUE * value);
	}

	/**
	 * Paints points in index order: index 0 is the avatar with optional wing, crown, grade and
	 * shake prompt, and each other index is a filled circle with its label.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt every frame; entry 0 is a placeholder so labels.get(i) lines up with points[i].
		List<Label> labels = getLabelWithLimit(curLimit);

		/* 绘制标签 */
		for (int i = 0; i < labelSize; i++) {
			if (i == 0) {
				double leftMargin = points[i].x;
				double heightPoint = points[i].y;
				if (mBitmap == null) {
					LogCat.d("2222222222222222mBitmap==null");
				}
				if (IsGuide) {// 专属测算的头像小图标

					// A supplied bitmap is centred on the point. Without one, the dealer drawable
					// is decoded and cached in mBitmap, and this first draw places its top-left
					// corner at the centre.
					if (mBitmap != null) {
						canvas.drawBitmap(mBitmap,
								(float) (leftMargin - mBitmap.getWidth() / 2),
								(float) heightPoint - mBitmap.getHeight() / 2,
								defaultPaint);
					} else {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.outHeight = (int) PosterUtil.widthPercentageCeil(
								getContext(), 80);
						opts.outWidth = (int) PosterUtil.widthPercentageCeil(
								getContext(), 80);
						mBitmap = BitmapFactory.decodeResource(getContext()
								.getResources(), R.drawable.dealer, opts);
						canvas.drawBitmap(mBitmap, (float) leftMargin,
								(float) heightPoint, defaultPaint);
					}

					gradeTextPaint.setAntiAlias(true);
				} else {// 测算结果页的头像
					// Non-guide avatar: a headWidth square centred on the point, filled from the
					// bitmap's top-left headWidth × headWidth pixels. The shake prompt sits
					// PosterUtil.px(8) right of its left edge and 0.3 headWidth below its bottom.
					leftMargin = points[i].x - headWidth / 2;
					heightPoint = points[i].y - headWidth / 2;
					ShakeChangeintX = PosterUtil.px(getContext(), 8)
							+ leftMargin;
					ShakeChangeintY = points[i].y + headWidth / 2.0
							+ headWidth / 10 * 3;
					Rect src = new Rect(),dst = new Rect();
					src.left = 0;
					src.top = 0;
					src.right = (int) headWidth;
					src.bottom = (int) headWidth;
					dst.left = (int) leftMargin;
					dst.top = (int) heightPoint;
					dst.right = (int) (headWidth + leftMargin);
					dst.bottom = (int) (headWidth + heightPoint);

					if (mBitmap == null) {
						LogCat.d("333333333333333333mBitmap==null");
					}
					if (mBitmap != null) {
						canvas.drawBitmap(mBitmap, src, dst, defaultPaint);
					} else {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.outHeight = (int) PosterUtil.widthPercentageCeil(
								getContext(), 80);
						opts.outWidth = (int) PosterUtil.widthPercentageCeil(
								getContext(), 80);
						mBitmap = BitmapFactory.decodeResource(getContext()
								.getResources(), R.drawable.dealer, opts);
						canvas.drawBitmap(mBitmap, src, dst, defaultPaint);
					}

					gradeTextPaint.setAntiAlias(true);
				}
				/**
				 * 绘制等级
				 */
				if (IsGril) {
					// Wing size follows the same aspect-ratio rule as headWidth, and a size under
					// 134 by 40 falls back to the drawable's own size. The wing is centred
					// horizontally with its bottom on the avatar's bottom.
					Bitmap decodeResource = BitmapFactory.decodeResource(
							getResources(), R.drawable.big_wing);
					int wingWidth = (int) PosterUtil.widthPercentageCeil(
							getContext(), 134);
					int wingHeight = (int) PosterUtil.widthPercentageCeil(
							getContext(), 20 * 2);
					double screenXDip = DeviceUtil
							.getScreenWidth(getContext())
							* 1.0
							/ DeviceUtil.getScreenHeight(getContext());
					double xDime = screenXDip - 0.562;
					if (xDime > 0) {
						wingWidth = (int) PosterUtil.widthPercentageCeil(
								getContext(), (134 - 268 * xDime));
						wingHeight = (int) PosterUtil.widthPercentageCeil(
								getContext(), (20 * 2 - 4 * 20 * xDime));
					}
					if (wingWidth < 134) {
						wingWidth = decodeResource.getWidth();
					}
					if (wingHeight < 40) {
						wingHeight = decodeResource.getHeight();
					}
					float width1 = (float) points[i].x - wingWidth / 2;
					float height1 = (float) (points[i].y + headWidth / 2.0 - wingHeight);
					float width2 = (float) (points[i].x - PosterUtil
							.widthPercentageCeil(getContext(), 15));
					// wingHeight / 10 * 2 uses integer division, so both a 40 px and a 45 px wing
					// give an offset of 8.
					float height2 = (float) (points[i].y + headWidth / 2
							- wingHeight / 10 * 2);
					Rect src = new Rect(),dst = new Rect();
					src.left = 0;
					src.top = 0;
					src.right = wingWidth;
					src.bottom = wingHeight;
					dst.left = (int) width1;
					dst.top = (int) height1;
					dst.right = (int) width1 + wingWidth;
					dst.bottom = (int) height1 + wingHeight;
					canvas.drawBitmap(decodeResource, src, dst, defaultPaint);
					/**
					 * 绘制金色皇冠
					 */
					if (IsTalent) {
						// With KingHeight 22 the box runs from 33 above to 11 below the avatar's
						// bottom edge, and both edges are then lifted by wingHeight so the crown
						// sits above the wing.
						Rect srcKing = new Rect(),dstKing = new Rect();
						Bitmap decodeResourceKing = BitmapFactory
								.decodeResource(getResources(),
										R.drawable.me_master_king);
						int KingWidth = (int) PosterUtil.widthPercentageCeil(
								getContext(), 36);
						int KingHeight = (int) PosterUtil
								.widthPercentageCeil(getContext(), 22);
						float KingLeft = (float) points[i].x - KingWidth / 2;
						float KingTop = (float) (points[i].y + headWidth / 2.0
								- KingHeight - KingHeight / 2);
						float KingRight = (float) points[i].x + KingWidth / 2;
						float KingBottom = (float) (points[i].y + headWidth
								/ 2.0 + KingHeight - KingHeight / 2);
						srcKing.left = 0;
						srcKing.top = 0;
						srcKing.right = KingWidth;
						srcKing.bottom = KingHeight;
						dstKing.left = (int) KingLeft;
						dstKing.top = (int) KingTop - wingHeight;
						dstKing.right = (int) KingRight;
						dstKing.bottom = (int) KingBottom - wingHeight;
						canvas.drawBitmap(decodeResourceKing, srcKing, dstKing,
								defaultPaint);
					}
					// 绘制lv.XX文字
					gradeTextPaint.setColor(getResources().getColor(
							R.color.usergrade_color));
					gradeTextPaint.setTextSize(DensityUtil.dip2px(getContext(),
							11));
					canvas.drawText("Lv." + mUserGrade, width2, height2,
							gradeTextPaint);
				}
				/**
				 * 绘制等级结束
				 */

				gradeTextPaint.setColor(getResources().getColor(
						R.color.usergrade_color));
				// The shake prompt uses its own colour, and the paint returns to usergrade_color
				// afterwards.
				if (!IsNoShake) {

					gradeTextPaint.setTextSize(TEXT_SIZE);

					gradeTextPaint.setColor(Color.parseColor("#FF9A8F"));
					canvas.drawText("摇一摇换个", (float) ShakeChangeintX,
							(float) ShakeChangeintY, gradeTextPaint);
					gradeTextPaint.setColor(getResources().getColor(
							R.color.usergrade_color));
				}

			} else {
				// Satellite radius is OUT_LABEL_RADIUS minus the animation offset, reaching zero
				// at the exit peak.
				defaultPaint.setColor(colors[i % colors.length]);
				canvas.drawCircle((float) points[i].x, (float) points[i].y,
						OUT_LABEL_RADIUS - OFFSET_OUT_RADIUS, defaultPaint);
			}

			if (labels != null) {
				if (i == 0) {
					// Truncation writes back into mainName; the 7-character result is truncated
					// again to the same string on later frames, so "ABCDEF" becomes "ABCD...".
					if (mainName.length() > 5) {
						mainName = mainName.substring(0, 4) + "...";
					}
					canvas.drawText(mainName,
							(float) (points[i].x - getTextWidth(mainName,
									textPaint) / 2f),
							(float) (points[i].y - headWidth / 10 * 6),
							textPaint);
				} else {// 绘制次标签的文字
					Label label = labels.get(i);
					// This size stays on the shared textPaint, so from the second frame on the
					// main name is also measured and drawn at it.
					textPaint.setTextSize((int) PosterUtil.widthPercentageCeil(
							getContext(), 24));
					// Text is centred horizontally and its baseline sits LABEL_RADIUS/6 below the
					// circle centre.
					canvas.drawText(
							label.name,
							(float) (points[i].x - getTextWidth(label.name,textPaint) / 2f),
							(float) (points[i].y + LABEL_RADIUS / 30 * 5), textPaint);
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Only ACTION_DOWN is handled; returning true keeps the rest of the gesture coming here.
	 * mColor counts every event and feeds changePaintColor.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mColor++;
		if (isClicking || isPlaying) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Hit test on a square of ±LABEL_RADIUS around the centre, not a circle; outside guide
			// mode, setBaseActivity must have been called.
			if (downX > points[0].x - LABEL_RADIUS
					&& downX < points[0].x + LABEL_RADIUS
					&& downY > points[0].y - LABEL_RADIUS
					&& downY < points[0].y + LABEL_RADIUS) {
				Bundle bundle = new Bundle();
				bundle.putString("userId", mUserId);
				if (!IsGuide) {
					mBaseActivity.startFragment(OtherHome.class, bundle);
				} else {
					startAnimation();
				}
			} else {
				startAnimation();
			}
			break;

		}
		return true;
	}

	// 进入轮盘动画
	public void startAnimation() {
		// isPlaying turns true only when the first FLAG_EXIT message is handled, delayTime ms
		// later.
		if (!isPlaying) {
			mHandler.sendEmptyMessageDelayed(FLAG_EXIT, delayTime);
		}
	}

	/** 刷新点 */
	private void postRedraw() {
		// Recomputes satellite positions in place from the current startAngle and OFFSET_RADIUS;
		// postInvalidate schedules onDraw.
		for (int i = 1; i < labelSize; i++) {
			points[i].x = getCircleX(i - 1);
			points[i].y = getCircleY(i - 1);
		}
		postInvalidate();
	}

	/** 获取文字的宽度 */
	private float getTextWidth(String s, Paint p) {
		return p.measureText(s);
	}

	/** 动画hander */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_ENTER:
				refreshLocation(offset_enter);
				postRedraw();
				offset_enter -= 0.04;
				if (offset_enter > 0) {
					mHandler.sendEmptyMessageDelayed(FLAG_ENTER, delayTime);
				} else {
					offset_enter = 1;
					isPlaying = false;

				}
				break;

			case FLAG_EXIT:
				isPlaying = true;
				refreshLocation(offset_exit);
				postRedraw();
				offset_exit += 0.04;
				if (offset_exit <= 1) {
					mHandler.sendEmptyMessageDelayed(FLAG_EXIT, delayTime);
				} else {
					offset_exit = 0;
					COLOR_INDEX = (COLOR_INDEX + 1) % BACKGROUND_COLORS.length;
					mHandler.sendEmptyMessageDelayed(FLAG_ENTER, delayTime);
				}
				break;
			}
		}
	};

	/** 获取文字的高度 */
	private float getTextHeight(String s, Paint p) {
		p.getTextBounds(s, 0, s.length(), bounds);
		// Returns |bottom + height| of the text bounds; bounds with top -30 and bottom 8 give 8 +
		// 38 = 46.
		return Math.abs(bounds.bottom + bounds.height());
	}

	/** 获得标签数据 */
	private List<Label> getLabelWithLimit(int limit) {
		// Builds labelSize entries: index 0 is the centre placeholder, and index i takes
		// mLableName.get(i-1).feature with lableNumber[i-1] and lableVersion[i-1], so mLableName
		// needs at least labelSize-1 items.
		list.clear();
		list.add(new Label(1, "未知", 0, 0));
		for (int i = 0; i < labelSize - 1; i++) {
			list.add(new Label(i + 1, mLableName.get(i).feature,
					lableNumber[i], lableVersion[i]));
		}
		return list;
	}

	/**
	 * Callback type stored by setOnLabelClickListener.
	 */
	public interface OnLabelClickListener {
		public void onLaelClicked(View v, int status, Label labe);
	}

	/**
	 * 计算出圆心x坐标
	 **/
	private double getCircleX(int index) {
		// Orbit radius is OUT_RADIUS + OFFSET_RADIUS: with 120 and angle 0, the point lies 120 px
		// right of centerX.
		return (OUT_RADIUS + OFFSET_RADIUS)
				* Math.cos(getAngle((index))) + centerX;
	}

	/**
	 * 计算出圆心y坐标
	 **/
	private double getCircleY(int index) {
		// Screen y grows downward, so rising angles move a satellite clockwise.
		return (OUT_RADIUS + OFFSET_RADIUS)
				* Math.sin(getAngle((index))) + centerY;
	}

	/**
	 * 角度公式: 周角/等分 ;
	 **/
	private double getAngle(int index) {
		// Spaces satellites evenly from startAngle in degrees, then converts to radians. With
		// labelSize 8 the step is 360/7 ≈ 51.43°, so index 2 at startAngle 0 sits at 102.86° ≈
		// 1.795 rad.
		return ((startAngle + index * (360f / (labelSize - 1))) % 360f)
				* Math.PI / 180;
	}

	/**
	 * 变换画笔颜色
	 */
	private void changePaintColor() {
		// Picks the palette entry one past the touch count: mColor 7 gives 8 % 6 = 2. OFFSET_ALPHA
		// is then applied to all three paints.
		COLOR_INDEX = (mColor + 1) % BACKGROUND_COLORS.length;
		defaultPaint.setColor(BACKGROUND_COLORS[COLOR_INDEX]);
		defaultPaint.setAlpha(OFFSET_ALPHA);
		textPaint.setAlpha(OFFSET_ALPHA);
		gradeTextPaint.setAlpha(OFFSET_ALPHA);
	}

	/** 设置动画轨道上面的标签 */
	private Point[] points = new Point[50];
	private int COLOR_INDEX = 0;
	private int curLimit = 0;
	private float MAX_RADIUS = 0;
	/**
	 * Animation offsets written by refreshLocation and read by getCircleX, getCircleY and onDraw.
	 */
	private float OFFSET_RADIUS = 0;
	private float OFFSET_OUT_RADIUS = 0;
	private int PROMPT_COLOR = 0xFFA8A8A8;
	private int TEXT_COLOR = Color.WHITE;
	/** 底部提示文字Y坐标 */
	private float promptY;

	/** 由点（几何元素）组成的类 */
	private class Point {
		/**
		 * Mutable pair of double coordinates; postRedraw updates existing instances rather than
		 * replacing them.
		 */
		public Point(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public Point() {
		}

		public double x;
		public double y;
	}

}
