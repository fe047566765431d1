/*
 * Opens a CustomShareBoard popup anchored to the bottom of the activity's window. The doOpenShare
 * pair passes no share URL but fills the board's last two arguments from sobj and st. The
 * postShare pair passes shareUrl and leaves those two null. Each overload without a listener
 * forwards null for it.
 */
package com.cyvitro.girlsecret.utils;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;

import com.cyvitro.girlsecret.ui.widget.CustomShareBoard;

public class ShareUtils {

	public static void doOpenShare(final FragmentActivity activity, String sobj, String st, String content, String imageUrl, String title,
			CustomShareBoard.OnShareListener sharelistener) {

		CustomShareBoard shareBoard = null;

		shareBoard = new CustomShareBoard(activity, sharelistener, null, content, imageUrl, title, sobj, st);
		// Any exception from showing the popup is printed and swallowed. The caller then gets no
		// sign that no board appeared.
		try {
			shareBoard.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void doOpenShare(final FragmentActivity activity, String sobj, String st, String content, String imageUrl, String title) {
		doOpenShare(activity, sobj, st, content, imageUrl, title, null);
	}



	public static void postShare(final FragmentActivity activity,
								 String shareUrl, String content, String imageUrl, String title, CustomShareBoard.OnShareListener sharelistener) {

		CustomShareBoard shareBoard = null;

		shareBoard = new CustomShareBoard(activity,sharelistener,shareUrl,content,imageUrl ,title,null,null);
		try {
			shareBoard.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void postShare(final FragmentActivity activity, String shareUrl, String content, String imageUrl, String title) {
		postShare(activity, shareUrl, content, imageUrl, title, null);
	}


}
