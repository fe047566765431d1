package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fan menu: a tap on the main button opens it, and the sub-buttons fly out from the main button's
 * centre to points spread evenly over the half circle above it; a second tap flies them back and
 * closes it. Sub-buttons are numbered from 0 in the order they were added.
 */
public class AnimationMenu extends ViewGroup {

    public interface OnMenuShowListener {
        /** isShow is true when the menu opens, false when it has closed. */
        void onMenuShow(boolean isShow);
    }

    private static final int DURATION = 300;

    private final List<ImageView> mSubBtns = new ArrayList<ImageView>();
    private View mMainBtn;
    private int mDistance;
    private boolean mOpened;
    private OnMenuShowListener mShowListener;
    private AnimationMenuOnClickListener mClickListener;

    public AnimationMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Distance in pixels from the main button's centre to the sub-buttons' centres when open. */
    public void setDirection(int distance) {
        mDistance = distance;
    }

    /** The main button may be a child of this menu (placed at its bottom centre) or any view above it. */
    public void setMainBtn(View mainBtn) {
        mMainBtn = mainBtn;
        mMainBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOpened) {
                    close();
                } else {
                    open();
                }
                if (mClickListener != null) {
                    mClickListener.onMainBtnClick(AnimationMenu.this);
                }
            }
        });
    }

    /** Adds a sub-button showing imageRes, width x height pixels (0 x 0 keeps a slot with nothing to see). */
    public void addSubBtn(int imageRes, int width, int height) {
        // The index is fixed when the button is added, and it is the number onSubBtnClick reports.
        final int index = mSubBtns.size();
        ImageView btn = new ImageView(getContext());
        btn.setImageResource(imageRes);
        // Sub-buttons stay hidden until the menu opens.
        btn.setVisibility(View.INVISIBLE);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onSubBtnClick(AnimationMenu.this, index);
                }
            }
        });
        mSubBtns.add(btn);
        addView(btn, new LayoutParams(width, height));
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOnMenuShowListener(OnMenuShowListener listener) {
        mShowListener = listener;
    }

    public void setAnimationMenuOnClickListener(AnimationMenuOnClickListener listener) {
        mClickListener = listener;
    }

    private void open() {
        mOpened = true;
        float[] centre = mainBtnCentre();
        int count = mSubBtns.size();
        for (int i = 0; i < count; i++) {
            ImageView btn = mSubBtns.get(i);
            // Angles run evenly from π for the first button to 0 for the last, and a single button
            // goes straight up. Example: three buttons at 180°, 90° and 0° land left of, above and
            // right of the centre.
            double angle = count == 1 ? Math.PI / 2 : Math.PI - Math.PI * i / (count - 1);
            // Sub-buttons are laid out at 0,0, so their translation is their top-left corner.
            // Subtracting half the size puts their centre on the main button's centre.
            float startX = centre[0] - btn.getWidth() / 2f;
            float startY = centre[1] - btn.getHeight() / 2f;
            btn.setTranslationX(startX);
            btn.setTranslationY(startY);
            btn.setAlpha(0f);
            btn.setVisibility(View.VISIBLE);
            // y is subtracted because screen y grows downwards, which puts the arc above the
            // centre.
            btn.animate().translationX(startX + (float) (mDistance * Math.cos(angle)))
                    .translationY(startY - (float) (mDistance * Math.sin(angle)))
                    .alpha(1f).setDuration(DURATION);
        }
        if (mShowListener != null) {
            mShowListener.onMenuShow(true);
        }
    }

    private void close() {
        mOpened = false;
        float[] centre = mainBtnCentre();
        for (final ImageView btn : mSubBtns) {
            btn.animate().translationX(centre[0] - btn.getWidth() / 2f)
                    .translationY(centre[1] - btn.getHeight() / 2f)
                    .alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            btn.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        // The closed callback waits for the animation's length and is skipped if the menu was
        // opened again in the meantime.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mOpened && mShowListener != null) {
                    mShowListener.onMenuShow(false);
                }
            }
        }, DURATION);
    }

    /** Centre of the main button in this view's coordinates. */
    private float[] mainBtnCentre() {
        int[] menu = new int[2];
        int[] main = new int[2];
        // Using window positions lets the main button sit outside this view, as long as both are
        // in the same window.
        getLocationInWindow(menu);
        mMainBtn.getLocationInWindow(main);
        return new float[] {main[0] - menu[0] + mMainBtn.getWidth() / 2f,
                main[1] - menu[1] + mMainBtn.getHeight() / 2f};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mSubBtns.contains(child)) {
                LayoutParams lp = child.getLayoutParams();
                // Sub-buttons are measured at exactly the size given to addSubBtn, whatever the
                // menu's own spec.
                child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Sub-buttons sit at 0,0 and are moved by their translation; other children go to the bottom centre. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = mSubBtns.contains(child) ? 0 : (r - l - w) / 2;
            int top = mSubBtns.contains(child) ? 0 : b - t - h;
            child.layout(left, top, left + w, top + h);
        }
    }
}
