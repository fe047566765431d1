/*
 * Converts sizes from a 360 x 640 dp design into pixels or sp for the current screen. The width
 * and height ratios (screen pixels per design dp) and the density are read once from the display
 * metrics when init runs. Later display changes are not seen until init is called again.
 * getInstance returns null until init has run, so callers fail before then.
 */
package com.cyvitro.girlsecret.ui.widget.scale;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales sizes taken from the 360 x 640 dp design to the screen, so layouts keep their proportions.
 * init() must run first (SecretApplication does it at start).
 */
public class ScaleCalculator {

    private static final float DESIGN_WIDTH_DP = 360f;
    private static final float DESIGN_HEIGHT_DP = 640f;

    private static ScaleCalculator sInstance;

    private final float mWidthRatio;
    private final float mHeightRatio;
    private final float mDensity;

    private ScaleCalculator(DisplayMetrics metrics) {
        // Pixels per design dp across the width. For example, 1080 px gives 3.0.
        mWidthRatio = metrics.widthPixels / DESIGN_WIDTH_DP;
        // Uses the height the metrics report at init, so the ratio depends on the orientation at
        // that moment.
        mHeightRatio = metrics.heightPixels / DESIGN_HEIGHT_DP;
        mDensity = metrics.density;
    }

    public static void init(Context context) {
        sInstance = new ScaleCalculator(context.getResources().getDisplayMetrics());
    }

    public static ScaleCalculator getInstance() {
        return sInstance;
    }

    /** Design width in dp to screen pixels, e.g. 80 gives 240 on a 1080 px wide screen. */
    public int scaleWidthDip(int dip) {
        return Math.round(dip * mWidthRatio);
    }

    /** Design height in dp to screen pixels. */
    public int scaleHeightDip(int dip) {
        return Math.round(dip * mHeightRatio);
    }

    /**
     * Pixels of a design size on this screen (its dp through dip2px) to the pixels that keep its
     * share of the 360 dp design width, e.g. 144 dp on a 1080 px wide screen gives 432.
     */
    public int scaleWidth(int px) {
        // Dividing by density turns the pixels back into dp before the width ratio is applied. On
        // a 1080 px wide screen at density 2.625, 144 dp is 378 px, and 378 * 3 / 2.625 gives 432,
        // which is 40% of the width, as 144 is of 360.
        return Math.round(px * mWidthRatio / mDensity);
    }

    /** Design text size in sp to the sp that keeps its proportion on this screen. */
    public float scaleTextSize(int sp) {
        // On a 1080 px wide screen at density 2.625, 16 gives 16 * 3 / 2.625, about 18.3.
        return sp * mWidthRatio / mDensity;
    }
}
