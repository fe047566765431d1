/*
 * Shows a row of small page-indicator dots. setDotCount rebuilds the row from an inflated layout,
 * caps it at nine dots and selects the last one. setSelectedDot then moves the selection by child
 * index, so it only acts on dots already added.
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;

/**
 * 类似ViewPager中的那种点
 */
@TargetApi(11)
public class CCPDotView extends LinearLayout {

    private static final String TAG = "CCPDotView";

    /**
     * Upper limit for setDotCount; getDotCount returns this cap, not the number of dots currently
     * shown.
     */
    private int defaultCount = 9;

    public CCPDotView(Context context) {
        super(context);
    }

    public CCPDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCPDotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置点的数量，最后一个点为选中状态
     *
     * @param count 数量，超过上限时按上限处理
     */
    public void setDotCount(int count) {
        if (count < 0) {
            return;
        }
        if (count > defaultCount) {
            Log4Util.e(TAG, "setDotCount large than max count :" + defaultCount);
            count = defaultCount;
        }
        removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                CCPUtil.dip2px(getContext(), 5), CCPUtil.dip2px(getContext(), 5));
        params.leftMargin = CCPUtil.dip2px(getContext(), 10);
        // The selection is set after the decrement, so only the last added dot is selected: for 3,
        // the dots see counts 2, 1 and 0. A count of 0 leaves the row empty.
        while (count != 0) {
            ImageView imageControl = (ImageView) View.inflate(getContext(),
                    R.layout.ccp_page_control_image, null);
            addView(imageControl, params);
            count -= 1;
            imageControl.setSelected(count == 0);
        }
    }

    /**
     * 请选择当前的dot
     *
     * @param selecteDot 索引
     */
    public void setSelectedDot(int selecteDot) {
        Log4Util.d(TAG, "setSelectedDot:target index is : " + selecteDot);

        // Out-of-range indexes are clamped: with 4 dots, 7 becomes 3 and -2 becomes 0; with no
        // dots the index ends at 0 and the loop does nothing.
        if (selecteDot >= getChildCount()) {
            selecteDot = getChildCount() - 1;
        }
        if (selecteDot < 0) {
            selecteDot = 0;
        }
        Log4Util.e(TAG, "setSelectedDot:after adjust index is : " + selecteDot);
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            getChildAt(index).setSelected(index == selecteDot);
        }
    }

    public int getDotCount() {
        return defaultCount;
    }

}
