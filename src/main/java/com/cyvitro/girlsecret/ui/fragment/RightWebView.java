/*
 * Web page screen that adds a full-width button below the page's content, and the button opens
 * RightApply. The button is built in code and appended to the LinearLayout that must be the first
 * child of the root view.
 */
package com.cyvitro.girlsecret.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.DensityUtil;

public class RightWebView extends BaseWebView {

    private TextView stvApply;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stvApply = new TextView(getContext());
        // -1 is MATCH_PARENT for the width; the 40dp height and the margins are converted to
        // pixels for the screen's density.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,DensityUtil.dip2px(getContext(),40));
        lp.topMargin = DensityUtil.dip2px(getContext(),8);
        lp.bottomMargin = DensityUtil.dip2px(getContext(),8);
        lp.rightMargin = DensityUtil.dip2px(getContext(),10);
        lp.leftMargin = DensityUtil.dip2px(getContext(),10);
        lp.gravity= Gravity.CENTER_HORIZONTAL;
        stvApply.setLayoutParams(lp);
        stvApply.setBackgroundResource(R.drawable.apply_bt_bg);
        stvApply.setGravity(Gravity.CENTER);
        stvApply.setClickable(true);
        stvApply.setText("申请女生特权");
        stvApply.setTextColor(Color.parseColor("#FFFFFF"));
        stvApply.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        stvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragment(RightApply.class);
            }
        });
        ViewGroup vp = (ViewGroup) view;
        // The cast requires the root to be a ViewGroup whose first child is a LinearLayout; the
        // button is added after that layout's existing children.
        LinearLayout ll = (LinearLayout) vp.getChildAt(0);
        stvApply.setVisibility(View.VISIBLE);
        ll.addView(stvApply);

    }
}
