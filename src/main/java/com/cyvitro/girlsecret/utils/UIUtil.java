package com.cyvitro.girlsecret.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Small view helpers.
 */
public class UIUtil {

    /**
     * Sets the compound drawables by resource id (0 = none) at their own size.
     */
    public static void setTextViewDrawable(TextView tv, int left, int top, int right, int bottom) {
        tv.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    /**
     * Drops the image of an ImageView so its bitmap can be freed.
     */
    public static void releaseImageViewSrcResouce(ImageView iv) {
        if (iv == null) {
            return;
        }
        Drawable drawable = iv.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        iv.setImageDrawable(null);
    }

    /**
     * Drops both the image and the background of an ImageView.
     */
    public static void releaseImageViewResouce(ImageView iv) {
        releaseImageViewSrcResouce(iv);
        releaseViewBgResouce(iv);
    }

    /**
     * Drops the background of a view.
     */
    public static void releaseViewBgResouce(View view) {
        if (view == null) {
            return;
        }
        Drawable bg = view.getBackground();
        if (bg != null) {
            bg.setCallback(null);
        }
        view.setBackgroundDrawable(null);
    }
}
