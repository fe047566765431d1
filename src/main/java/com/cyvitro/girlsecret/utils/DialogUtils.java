package com.cyvitro.girlsecret.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.Reward;
import com.cyvitro.girlsecret.ui.dialog.LoadingDialog;
import com.cyvitro.girlsecret.ui.dialog.PromptDialog;
import com.cyvitro.girlsecret.ui.fragment.RightWebView;
import com.cyvitro.girlsecret.ui.page.PromptDialogPage;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivityHelper;

/**
 * The app's dialogs, built from ui.dialog.PromptDialog, LoadingDialog and PromptDialogPage.
 */
public class DialogUtils {

    /**
     * A loading dialog that the back key does not close; the caller shows and dismisses it.
     */
    public static LoadingDialog getLoadingDialog(Context context) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Like the one-argument form, except that back-key cancel and outside-touch cancel are the
     * caller's choice.
     */
    public static Dialog getLoadingDialog(Context context, boolean cancelable,
                                          boolean canceledOnTouchOutside) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    /**
     * A prompt with the message, not shown yet; null when the activity is gone or finishing.
     */
    public static PromptDialog getPromptDialog(Activity activity, int msgId) {
        // Showing a dialog for a finishing activity can fail for want of a valid window, so
        // nothing is built. Every caller must handle null.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        PromptDialog dialog = new PromptDialog(activity);
        dialog.setMessage(msgId);
        return dialog;
    }

    /**
     * Same null rule as the message-id form.
     */
    public static PromptDialog getPromptDialog(Activity activity, String msg) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        PromptDialog dialog = new PromptDialog(activity);
        dialog.setMessage(msg);
        return dialog;
    }

    /**
     * As getPromptDialog(activity, msg), with positiveListener run after the positive button
     * closes the dialog.
     */
    public static PromptDialog getPromptDialog(Activity activity, String msg,
                                               View.OnClickListener positiveListener) {
        // A null from getPromptDialog is handed back unchanged.
        PromptDialog dialog = getPromptDialog(activity, msg);
        if (dialog != null) {
            dialog.setPositiveBtn(positiveListener);
        }
        return dialog;
    }

    /**
     * Shows a prompt; positiveListener runs after the positive button, the other button just
     * closes it.
     */
    public static void showPromptDialog(Activity activity, int msgId,
                                        View.OnClickListener positiveListener) {
        PromptDialog dialog = getPromptDialog(activity, msgId);
        if (dialog != null) {
            dialog.setPositiveBtn(positiveListener);
            dialog.show();
        }
    }

    /**
     * The String-message form. Nothing is shown when the activity is null or finishing.
     */
    public static void showPromptDialog(Activity activity, String msg,
                                        View.OnClickListener positiveListener) {
        PromptDialog dialog = getPromptDialog(activity, msg, positiveListener);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Shows a prompt with its own button texts; a null listener just closes the dialog.
     */
    public static void showPromptDialog(Activity activity, String msg, String positiveText,
                                        String negativeText,
                                        View.OnClickListener positiveListener,
                                        View.OnClickListener negativeListener) {
        PromptDialog dialog = getPromptDialog(activity, msg);
        if (dialog != null) {
            dialog.setPositiveBtn(positiveText, positiveListener);
            dialog.setNegativeBtn(negativeText, negativeListener);
            dialog.show();
        }
    }

    /**
     * Button texts given as string resources, otherwise the same as the String form.
     */
    public static void showPromptDialog(Activity activity, String msg, int positiveTextId,
                                        int negativeTextId,
                                        View.OnClickListener positiveListener,
                                        View.OnClickListener negativeListener) {
        PromptDialog dialog = getPromptDialog(activity, msg);
        if (dialog != null) {
            dialog.setPositiveBtn(positiveTextId, positiveListener);
            dialog.setNegativeBtn(negativeTextId, negativeListener);
            dialog.show();
        }
    }

    /**
     * The full-screen prompt page (PromptDialogPage) with a left and a right button; each button
     * runs its listener, if any, and closes the dialog.
     */
    public static void showPromptDialog(Context context, String msg, String leftText,
                                        String rightText,
                                        PromptDialogPage.PromptDialogListener leftListener,
                                        PromptDialogPage.PromptDialogListener rightListener) {
        // Only an Activity context is checked for finishing. Any other context goes straight on to
        // showing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // The dialog is handed to PromptDialogPage so that the page's buttons can close it.
        Dialog dialog = new Dialog(context, R.style.dialog);
        PromptDialogPage page = new PromptDialogPage(context, dialog, msg, leftText, rightText,
                leftListener, rightListener);
        dialog.setContentView(page.view);
        dialog.show();
    }

    /**
     * Offers the girl privilege application; "apply" opens the application page.
     */
    public static void showApplyGirlRight(Activity activity) {
        // The button texts read "cancel" and "go apply". activity must be non-null here, because
        // getString is called before any null check.
        showApplyGirlRight(activity, "取消", "去申请",
                activity.getString(R.string.apply_girl_right_tip));
    }

    public static void showApplyGirlRight(final Activity activity, String cancelText,
                                          String applyText, String msg) {
        PromptDialog dialog = getPromptDialog(activity, msg);
        if (dialog == null) {
            return;
        }
        // The apply button opens Constants.Right_URL in RightWebView through the reusing activity.
        dialog.setPositiveBtn(applyText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", Constants.Right_URL);
                activity.startActivity(ReusingActivityHelper.builder(activity)
                        .setFragment(RightWebView.class, bundle).build());
            }
        });
        // With a null listener the cancel button only closes the dialog.
        dialog.setNegativeBtn(cancelText, null);
        dialog.show();
    }

    /**
     * Tells the user what a server reward brought (gold and/or dew, with its text). Returns
     * false, showing nothing, when the reward holds neither.
     */
    public static boolean showGainRainOrGoldDialog(Activity activity, Reward reward) {
        // Only positive amounts count. Zero or negative gold and dew both give false with nothing
        // shown.
        if (reward == null || (reward.getGainMoney() <= 0 && reward.getGainDew() <= 0)) {
            return false;
        }
        // Also returns false when the activity is null or finishing, so the caller can tell that
        // nothing was shown.
        PromptDialog dialog = getPromptDialog(activity, rewardText(reward));
        if (dialog == null) {
            return false;
        }
        // A single button remains, since this notice asks for no choice.
        dialog.hideNegativeButton();
        dialog.show();
        return true;
    }

    /**
     * E.g. describe "Daily" with 5 gold and 3 dew gives "Daily\n获得 5金币 3雨露". An empty describe
     * drops the first line and its line break. An amount of zero is left out.
     */
    private static String rewardText(Reward reward) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(reward.getDescribe())) {
            sb.append(reward.getDescribe()).append('\n');
        }
        sb.append("获得");
        if (reward.getGainMoney() > 0) {
            sb.append(' ').append(reward.getGainMoney()).append("金币");
        }
        if (reward.getGainDew() > 0) {
            sb.append(' ').append(reward.getGainDew()).append("雨露");
        }
        return sb.toString();
    }

    /**
     * A list of choices; listener gets the index of the chosen item.
     */
    public static void showSelectDialog(Context context, String title, String[] items,
                                        DialogInterface.OnClickListener listener) {
        // DialogHelper builds the list and it is shown at once. listener receives the position in
        // items.
        DialogHelper.getDialog(context, title, items, listener).show();
    }
}
