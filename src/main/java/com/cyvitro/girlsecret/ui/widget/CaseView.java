/*
 * Draws a rounded bar whose pink fill grows leftward from the right edge until it covers the given
 * fraction of the width, with a caption on the left and the count and its percentage on the right.
 * setProgress stores the fraction, and startAnimation starts a handler loop in which drawProgress
 * keeps invalidating until the fill's left edge reaches its target. Each later onDraw moves that
 * edge 5 px and raises the shown percentage by one.
 */
package com.cyvitro.girlsecret.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.DensityUtil;

public class CaseView extends View {

	/**
	 * Divisor for setProgress; a value of 0 would make the fraction infinite or NaN.
	 */
	private float mMaxProgress = 100f;
	private Paint mPaint;
	private Paint mTextPaint;
	private float mPercentage;
	/**
	 * Target fill width in pixels, the width times mPercentage.
	 */
	private float spare = 0;
	private String text;
	private boolean isFirstDraw=true;
	/**
	 * Current x of the fill's left edge; the target is getWidth() - spare.
	 */
	private float animationProgress = 0;
	/**
	 * Percentage shown during the animation, counted up one per frame.
	 */
	private int i = 0;
	private Context context;
	/**
	 * Because dispatchMessage is overridden, every message goes to drawProgress whatever its what
	 * value.
	 */
	private Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			drawProgress();
		};
	};

	public CaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initPaint();
	}

	public CaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	public CaseView(Context context) {
		super(context);
		this.context = context;
		initPaint();
	}
	
	private void initPaint(){
		this.mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mTextPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The first pass draws the full target fill with the text and its count, then sets
		// animationProgress to the width so later passes animate from empty.
		if(isFirstDraw){
			mPaint.setColor(context.getResources().getColor(R.color.lily_white));
			// 绘制背景
			RectF outerRect = new RectF(0, 0, getWidth(), getHeight());
			canvas.drawRoundRect(outerRect, 10, 10, mPaint);
			spare=getWidth()*mPercentage;
			animationProgress = getWidth();
			RectF outerRectProgress = new RectF(getWidth()-spare,0, getWidth(), getHeight());
		    mPaint.setColor(context.getResources().getColor(R.color.flamingo_pink));
			canvas.drawRoundRect(outerRectProgress, 10, 10, mPaint);
			mTextPaint.setAntiAlias(true);// 抗锯齿
			mTextPaint.setTextSize(DensityUtil.dip2px(getContext(), 16));// 设置字体大小

			mTextPaint.setColor(context.getResources().getColor(R.color.content_text_color));
			mTextPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(text, 20,getHeight() * 0.8f, mTextPaint);
			// The first pass shows the final percentage at once instead of the counter.
			canvas.drawText(mProgress + " (%" + (int) (mPercentage * 100) + ")", getWidth()-
		             getTextWidth("1126 (%62)",
						mTextPaint)-20, getHeight() * 0.8f, mTextPaint);
			isFirstDraw=false;
		}
		else{
			mPaint.setColor(context.getResources().getColor(R.color.lily_white));
			// 绘制背景
			RectF outerRect = new RectF(0, 0, getWidth(), getHeight());
			canvas.drawRoundRect(outerRect, 10, 10, mPaint);
			RectF outerRectProgress = new RectF(animationProgress,0, getWidth(), getHeight());
			// Each frame moves the fill's left edge 5 px leftward until it reaches the target.
			if (animationProgress > getWidth()-spare) {
				// For example, a width of 500 and progress 62 of 100 give spare 310 and a target
				// of 190, which takes 62 frames to reach from 500.
				animationProgress=Math.max(animationProgress-5, getWidth()-spare);
			}
		    mPaint.setColor(context.getResources().getColor(R.color.flamingo_pink));
			canvas.drawRoundRect(outerRectProgress, 10, 10, mPaint);
			mTextPaint.setAntiAlias(true);// 抗锯齿
			mTextPaint.setTextSize(DensityUtil.dip2px(getContext(), 16));// 设置字体大小

			mTextPaint.setColor(context.getResources().getColor(R.color.content_text_color));
			mTextPaint.setTextAlign(Paint.Align.LEFT);
			// text must be set through setCaseText before the view is drawn, or drawText receives
			// null.
			canvas.drawText(text, 20,getHeight() * 0.8f, mTextPaint);
			// The count's x position is measured from a fixed sample string, so it does not move
			// as the digits change.
			canvas.drawText(mProgress + " (%" +i + ")", getWidth()-
		             getTextWidth("1126 (%62)",
						mTextPaint)-20, getHeight() * 0.8f, mTextPaint);
			if (i < (int) (mPercentage*100)) {
				i++;
			}
		}
		super.onDraw(canvas);
	}

	private float getTextWidth(String s, Paint p) {
		return p.measureText(s);
	}

	private void drawProgress() {
		// Recomputed each time, so progress set or a width changed after the first draw is taken
		// into account.
		spare=getWidth()*mPercentage;
		// 进度条未到目标位置时继续重绘
		if (isFirstDraw || animationProgress > getWidth()-spare) {
			
			invalidate();
			// The next step is queued at once rather than tied to frame timing, so the loop runs
			// until the edge reaches its target.
			handler.sendEmptyMessage(0);
		} else{
			 // Once the edge is in place, the counter jumps to the final percentage in case fewer
			 // frames were drawn than it needed.
			 i=(int) (mPercentage*100);
			invalidate();
		}
	}

	/**
	 * setCaseText and setProgress should be called first, since the loop reads text and the
	 * fraction.
	 */
	public void startAnimation() {
		handler.sendEmptyMessage(0);
	}
	
	public void setCaseText(String text){
		this.text=text;
	}
	
	private int mProgress=0;

	/**
	 * 数据进度刷新
	 */
	public void setProgress(float progress) {
		// The count label shows the progress truncated to an int, while the fraction keeps the
		// full float.
		mProgress=(int)progress;
		mPercentage = progress / mMaxProgress;
		postInvalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * 设置最大进度
	 */
	public void setMaxProgress(float maxProgress){
		// mPercentage is not recomputed here, so this must be called before setProgress to take
		// effect.
		this.mMaxProgress=maxProgress;
	}

}
