package com.cyvitro.girlsecret.ui.widget.emojicon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.EditText;

/**
 * An EditText that draws emoji characters with the app's emoji pictures (drawables named
 * "emoji_" + the code point in hex, e.g. emoji_1f604), and reports cursor moves.
 */
public class EmojiconEditText extends EditText {

    /** Only pictures from here up are used, so digits, '#' and the like stay plain text. */
    static final int FIRST_EMOJI = 0x1f000;

    private static final SparseIntArray DRAWABLES = new SparseIntArray();

    public interface onSelectionChangeListener {
        void onSelectionChange(int selStart);
    }

    private onSelectionChangeListener selectionListener;

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectionListener(onSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selectionListener != null) {
            selectionListener.onSelectionChange(selStart);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (text instanceof Spannable) {
            addEmojiSpans(getContext(), (Spannable) text, start, start + lengthAfter, (int) getTextSize());
        }
    }

    /** Puts a picture span over each emoji in [start, end) that has a picture. */
    static void addEmojiSpans(Context context, Spannable text, int start, int end, int size) {
        int i = Math.max(0, start);
        end = Math.min(end, text.length());
        while (i < end) {
            int codePoint = Character.codePointAt(text, i);
            int length = Character.charCount(codePoint);
            int resId = drawableFor(context, codePoint);
            if (resId != 0 && text.getSpans(i, i + length, ImageSpan.class).length == 0) {
                Drawable d = context.getResources().getDrawable(resId);
                d.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += length;
        }
    }

    /** The picture for a code point, or 0. */
    static int drawableFor(Context context, int codePoint) {
        if (codePoint < FIRST_EMOJI) {
            return 0;
        }
        int resId = DRAWABLES.get(codePoint, -1);
        if (resId == -1) {
            resId = context.getResources().getIdentifier("emoji_" + Integer.toHexString(codePoint),
                    "drawable", context.getPackageName());
            DRAWABLES.put(codePoint, resId);
        }
        return resId;
    }
}
