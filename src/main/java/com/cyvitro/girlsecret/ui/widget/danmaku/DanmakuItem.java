/*
 * Builds, in code, the view for one flying message: a horizontal row with a fixed-size portrait
 * and a single line of text on a rounded translucent background. All sizes are given in dp and
 * scaled by the screen density.
 */
package com.cyvitro.girlsecret.ui.widget.danmaku;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;

/**
 * One flying message: the writer's portrait (R.id.iv_userportrait_danmaku) and one line of text
 * (R.id.tv_content_danmaku) on a rounded translucent bubble.
 */
public class DanmakuItem extends LinearLayout {

    public DanmakuItem(Context context) {
        super(context);
        // Sizes are in dp times density; at density 2 the padding is 8 px and the portrait 48 px.
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (4 * density);
        int portraitSize = (int) (24 * density);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(pad, pad, pad * 3, pad);
        GradientDrawable bubble = new GradientDrawable();
        // Black with alpha 0x66, so what lies behind the bubble shows through.
        bubble.setColor(0x66000000);
        bubble.setCornerRadius(portraitSize);
        setBackgroundDrawable(bubble);

        ImageView portrait = new ImageView(context);
        // The ids let callers find the portrait and the text with findViewById to fill them.
        portrait.setId(R.id.iv_userportrait_danmaku);
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(portrait, new LayoutParams(portraitSize, portraitSize));

        TextView content = new TextView(context);
        content.setId(R.id.tv_content_danmaku);
        content.setTextColor(Color.WHITE);
        content.setTextSize(14);
        content.setSingleLine(true);
        content.setEllipsize(TextUtils.TruncateAt.END);
        // Text longer than 240dp is cut at the end with an ellipsis, since the line may not wrap.
        content.setMaxWidth((int) (240 * density));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = pad * 2;
        addView(content, lp);
    }
}
