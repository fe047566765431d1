// Stand-in for the MultiActionTextView library: static helpers that make ranges of a TextView's
// text clickable, each range calling its InputObject's listener.
package com.ajra.multiactiontextview;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class MultiActionTextView {

	/**
	 * Marks start..end of the InputObject's text as clickable, drawn in the link colour without an
	 * underline. A tap calls the InputObject's listener with the InputObject.
	 */
	public static void addActionOnTextViewWithoutLink(final InputObject inputObject) {
		ClickableSpan span = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				MultiActionTextviewClickListener listener = inputObject.getMultiActionTextviewClickListener();
				if (listener != null) {
					listener.onTextClick(inputObject);
				}
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(ds.linkColor);
				ds.setUnderlineText(false);
			}
		};
		inputObject.getStringBuilder().setSpan(span, inputObject.getStartSpan(), inputObject.getEndSpan(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/** Shows the text with its clickable ranges in the given colour and makes them tappable. */
	public static void setSpannableText(TextView textView, SpannableStringBuilder text, int linkColor) {
		textView.setLinkTextColor(linkColor);
		textView.setText(text, TextView.BufferType.SPANNABLE);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
