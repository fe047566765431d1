/*
 * A TextView whose one-argument setTextSize rounds the given pixels and scales them with
 * ScaleCalculator, then applies the result in raw pixels. ScaleCalculator.init must have run
 * first. Calls to setTextSize that pass a unit go through unscaled.
 */
package com.cyvitro.girlsecret.ui.widget.scale;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose setTextSize(float) takes the pixels of a design size on this screen (dip2px)
 * and scales them to its share of the screen's width with ScaleCalculator.
 */
public class ScaleTextView extends TextView {

    public ScaleTextView(Context context) {
        super(context);
    }

    @Override
    public void setTextSize(float size) {
        // Applied in COMPLEX_UNIT_PX, so no further density scaling happens. For example, 42 on a
        // 1080 px wide screen at density 2.625 becomes 48.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleCalculator.getInstance().scaleWidth(Math.round(size)));
    }
}
