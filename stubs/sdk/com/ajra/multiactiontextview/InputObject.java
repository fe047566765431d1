// Stand-in for the MultiActionTextView library's InputObject: one clickable range (start..end) of a
// SpannableStringBuilder and the listener it calls.
package com.ajra.multiactiontextview;

import android.text.SpannableStringBuilder;

public class InputObject {

	private int startSpan;
	private int endSpan;
	private SpannableStringBuilder stringBuilder;
	private MultiActionTextviewClickListener multiActionTextviewClickListener;

	public int getStartSpan() {
		return startSpan;
	}

	public void setStartSpan(int startSpan) {
		this.startSpan = startSpan;
	}

	public int getEndSpan() {
		return endSpan;
	}

	public void setEndSpan(int endSpan) {
		this.endSpan = endSpan;
	}

	public SpannableStringBuilder getStringBuilder() {
		return stringBuilder;
	}

	public void setStringBuilder(SpannableStringBuilder stringBuilder) {
		this.stringBuilder = stringBuilder;
	}

	public MultiActionTextviewClickListener getMultiActionTextviewClickListener() {
		return multiActionTextviewClickListener;
	}

	public void setMultiActionTextviewClickListener(MultiActionTextviewClickListener listener) {
		this.multiActionTextviewClickListener = listener;
	}

	/** A caller-chosen tag telling the listener what kind of range this is; no listener reads it. */
	public void setOperationType(int operationType) {
	}
}
