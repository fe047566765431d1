/*
 * Static factories that build, but do not show, dialogs: a loading dialog, a two-button message
 * dialog, an item list, and a test dialog that saves typed text under a preference key and then
 * ends the process. Callers must call show() on the returned dialog.
 */
package com.cyvitro.girlsecret.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.hisun.phone.core.voice.util.Log4Util;
import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.ui.dialog.LoadingDialog;

public class DialogHelper {
	public static Dialog getLoadingDialog(Context context) {
		return getLoadingDialog(context, null);
	}

	public static Dialog getLoadingDialog(Context context, String msg) {
		LoadingDialog dlg = new LoadingDialog(context);
		// Not cancelable, so the back key cannot close it; the caller must dismiss it.
		dlg.setCancelable(false);
		// With a null message the dialog keeps whatever text LoadingDialog sets itself.
		if (msg != null) {
			dlg.setMessage(msg);
		}

		return dlg;
	}

	public static Dialog getDialog(Context context, String title,
			String message, String myStringOk,
			DialogInterface.OnClickListener listener, String myStringNo,
			DialogInterface.OnClickListener listener2) {
		Dialog dlg = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message).setPositiveButton(myStringOk, listener)
				.setNegativeButton(myStringNo, listener2).create();

		return dlg;
	}

	public static Dialog getDialog(Context context, String title,
			String[] items, DialogInterface.OnClickListener listener) {
		Dialog dlg = new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, listener).create();

		return dlg;
	}

	public static Dialog getTestDialog(final Context context) {
		final EditText content = new EditText(context);
		content.setText("test");
		// The title shows the current account's uid, read once when the dialog is built.
		String msg = "UID：" + Account.getInstance(context).getUid();

		AlertDialog.Builder bd = new AlertDialog.Builder(context)
				.setTitle(msg)
				.setView(content)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int position) {
						Log4Util.d("onClick. server type = " + content.getText().toString());

						// The edited text, which starts as "test", is stored under
						// "key_server_type".
						PreferenceManager.getInstance(context)
								.putSharedString("key_server_type",
										content.getText().toString());
						dialogInterface.dismiss();
						
						// The 500 ms delay lets the dismiss run on the current looper before the
						// process is killed.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
					            android.os.Process.killProcess(android.os.Process.myPid());
							}
						}, 500);

					}
				});

		return bd.create();
	}

}
