/*
 * Shows three popups (a similar-friend list, a shake screen and a feature-tag screen), each kept
 * as one cached dialog and page in static fields that share a single cached activity. Each show
 * method rebuilds its dialog when that activity is missing or finishing, when its dialog or page
 * is null, or when the dialog's owner activity is gone. On a rebuild, an existing page is kept,
 * and its view is detached from any old parent before it becomes the new dialog's content. The
 * page is then re-initialised with the caller's arguments. The dialog is shown only if the
 * activity is not finishing; otherwise Friend.startmShakeListener is called. initSimilar drops all
 * of this cached state.
 */
package com.cyvitro.girlsecret.ui.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.UserDetail;
import com.cyvitro.girlsecret.ui.fragment.Friend;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.Pref;

public class PageUtils {

	/**
	 * Cached per popup and reused across calls; together with mActivity these decide whether a
	 * dialog must be rebuilt.
	 */
	private static Dialog mSimilarFriendDialog = null;
	private static SimilarFriendPage mSimilarFriendPage = null;
	/**
	 * Shared by all three popups, so a rebuild of one replaces the activity the other two check,
	 * though each also checks its own dialog's owner.
	 */
	private static Activity mActivity = null;

	/** A dialog whose own activity is gone or finishing can't be shown again. */
	private static boolean isStale(Dialog dialog) {
		return dialog.getOwnerActivity() == null || dialog.getOwnerActivity().isFinishing();
	}

	public static Dialog getSimilarFriendDialog() {
		return mSimilarFriendDialog;
	}
	
	/**
	 * Clears every cached dialog, page and the activity, plus the singletons held inside
	 * SimilarFriendPage and ShakePage, so the next show call builds everything anew.
	 */
	public static void initSimilar() {
		mSimilarFriendDialog = null;
		mSimilarFriendPage = null;
		mShakeDialog = null;
		mShakePage = null;
		mShowFeaturePage=null;
		ShowFeatureDiaLog=null;
		mActivity=null;
		SimilarFriendPage.initmSimilarFriendPage();
		ShakePage.initmmShakePage();
	}
	/**
	 * 弹出相似列表的Dialog
	 */
	static void similarDiaLog(Activity activity, UserDetail mUserDetail, String mUserId, boolean IsRandom) {
		// The dialog is rebuilt when the cached activity or the dialog's own activity is gone or
		// finishing, since a dialog tied to a dead window cannot be shown.
		if (mActivity == null || mActivity.isFinishing()
				|| mSimilarFriendDialog == null || mSimilarFriendPage == null
				|| isStale(mSimilarFriendDialog)) {
			mActivity = activity;

			mSimilarFriendDialog = new Dialog(mActivity, R.style.dialog);
			mSimilarFriendDialog.setOwnerActivity(mActivity);

			// An existing page is reused, so only the dialog is recreated.
			if (PageUtils.mSimilarFriendPage == null) {
				PageUtils.mSimilarFriendPage = SimilarFriendPage.getInstance(activity, mSimilarFriendDialog);
			}
			// A view can have only one parent; adding it to the new dialog while still attached to
			// the old one would throw IllegalStateException.
			ViewGroup vg = (ViewGroup) PageUtils.mSimilarFriendPage.view
					.getParent();
			if (vg != null) {
				vg.removeView(PageUtils.mSimilarFriendPage.view);
			}

			mSimilarFriendDialog
					.setContentView(PageUtils.mSimilarFriendPage.view);
			// Set only on a rebuild, so the page is recycled whenever this dialog closes.
			mSimilarFriendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					mSimilarFriendPage.recycle();
				}
			});
		}
		// Runs on every call, so a reused dialog still shows the user passed in now.
		mSimilarFriendPage.init(mUserDetail, IsRandom);

		if (!mActivity.isFinishing()) {
			try {
				mSimilarFriendDialog.show();
			} catch (Exception e) {
				Friend.startmShakeListener();
				LogCat.d("   mSimilarFriendDialog.show();    Activity  Exception没有消失"
						+ e.getMessage());
			}
		} else {
			Friend.startmShakeListener();
			LogCat.d("   mSimilarFriendDialog.show();    Activity  Exception  activity消失");
		}

	}

	private static Dialog mShakeDialog = null;
	private static ShakePage mShakePage = null;

	public static ShakePage getShakePage() {
		return mShakePage;
	}

	/**
	 * 弹出摇一摇的Dialog
	 */
	public static void shakeDiaLog(Activity activity, String p_mUserID,
			boolean IsHaveShakeListener, boolean IsRandom) {
		if (mActivity == null || mActivity.isFinishing()
				|| mShakeDialog == null || mShakePage == null
				|| isStale(mShakeDialog)) {
			mActivity = activity;

			mShakeDialog = new Dialog(mActivity, R.style.dialog);
			mShakeDialog.setOwnerActivity(mActivity);

			if (mShakePage == null) {
				mShakePage = ShakePage.getInstance(mActivity, mShakeDialog);
			}
			mShakePage.setActivity(mActivity);
			ViewGroup vg = (ViewGroup) mShakePage.view.getParent();
			if (vg != null) {
				vg.removeView(mShakePage.view);
			}
			mShakeDialog.setContentView(mShakePage.view);
		}

		mShakePage.init(p_mUserID, IsHaveShakeListener, IsRandom);

		// In auto-start mode (no tap listener), back cannot close the dialog; it closes only
		// through the page.
		if (IsHaveShakeListener) {
			mShakeDialog.setCancelable(true);
		} else {
			mShakeDialog.setCancelable(false);// 点不了返回键
		}

		if (!mActivity.isFinishing()) {
			mShakeDialog.show();
		} else {
			Friend.startmShakeListener();
		}

		// Set on every call, replacing the previous listener; it clears the IsMiYuanShakeListener
		// flag that ShakePage.init sets in tap mode, then recycles the page.
		mShakeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (Pref.getUserFriend().getBoolean(
						"IsMiYuanShakeListener", false)) {
					Pref.getUserFriend().put(
							"IsMiYuanShakeListener",
							false);
				}
				mShakePage.recycle();

			}
		});

	}

	private static Dialog ShowFeatureDiaLog;
	private static ShowFeaturePage mShowFeaturePage;

	public static ShowFeaturePage getShowFeaturePage() {
		return mShowFeaturePage;
	}

	/**
	 * 弹出标记Dialog
	 */
	public static void showFeatureDiaLog(Activity activity,
			String p_mTagFriendUserId) {

		// Same rebuild rule as the other two popups.
		if (mActivity == null || mActivity.isFinishing()
				|| ShowFeatureDiaLog == null || mShowFeaturePage == null
				|| isStale(ShowFeatureDiaLog)) {
			mActivity = activity;
			ShowFeatureDiaLog = new Dialog(mActivity, R.style.dialog);
			ShowFeatureDiaLog.setOwnerActivity(mActivity);
			if (mShowFeaturePage == null) {
				mShowFeaturePage = new ShowFeaturePage(mActivity,
						ShowFeatureDiaLog, null, null);
			}
			mShowFeaturePage.setActivity(mActivity);
			ViewGroup vg = (ViewGroup) mShowFeaturePage.view.getParent();
			if (vg != null) {
				vg.removeView(mShowFeaturePage.view);
			}
			ShowFeatureDiaLog.setContentView(mShowFeaturePage.view);
		}

		mShowFeaturePage.init(p_mTagFriendUserId);

		ShowFeatureDiaLog.setCancelable(true);

		if (!mActivity.isFinishing()) {
			ShowFeatureDiaLog.show();
		} else {
			Friend.startmShakeListener();
		}

		// On close, resets FromShowFeatureIsShow and calls Friend.startmShakeListener.
		ShowFeatureDiaLog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				Pref.getUserFriend().put("FromShowFeatureIsShow"
						, false);
				Friend.startmShakeListener();
			}

		});
	}

}
