/*
 * Builds its whole layout in code: a dark padded column with a progress spinner above a centred
 * white text line.
 */
package com.cyvitro.girlsecret.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small waiting box: a spinner with a line of text below it.
 */
public class LoadingDialog extends Dialog {
	private TextView mMessageView;

	public LoadingDialog(Context context) {
		super(context);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 16 dp in pixels, e.g. 32 px at density 2.0; the text gets half of it as top spacing.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(padding, padding, padding, padding);
		// Black with alpha 0xCC, about 80 percent opaque.
		content.setBackgroundColor(0xCC000000);

		content.addView(new ProgressBar(context));

		mMessageView = new TextView(context);
		mMessageView.setTextColor(Color.WHITE);
		mMessageView.setGravity(Gravity.CENTER);
		mMessageView.setPadding(0, padding / 2, 0, 0);
		// Default text until setMessage replaces it.
		mMessageView.setText("加载中...");
		content.addView(mMessageView);

		setContentView(content);
		if (getWindow() != null) {
			// A transparent window background leaves only the dark box visible.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	public void setMessage(String message) {
		mMessageView.setText(message);
	}
}
