package com.cyvitro.girlsecret.ccp.group.baseui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvitro.girlsecret.ccp.group.utils.EmotionUtil;

/**
 * A TextView that draws the emoji characters of its text as the emoji pictures.
 */
public class CCPTextView extends TextView {

    public CCPTextView(Context context) {
        super(context);
    }

    public CCPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pictures take the current text size, so set the text size before calling this.
     */
    public void setEmojiText(String text) {
        setText(EmotionUtil.emoji2CharSequence(getContext(), text, (int) getTextSize(), false));
    }
}
