package com.cyvitro.girlsecret.ui.widget.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout base of the sliding rows (ScrollyLinearLayout); their offsets are scaled by
 * ScaleCalculator where they are set.
 */
public class ScaleLinearLayout extends LinearLayout {

    /**
     * The two-argument constructor is the one layout inflation calls when this view appears in
     * XML.
     */
    public ScaleLinearLayout(Context context) {
        super(context);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
