/*
 * Shows Android toasts with a shared vertical offset. The short and long variants resolve string
 * resources through the application instance and funnel into the gravity-aware overload. That
 * overload falls back to the application context when given null, reads the offset dimension on
 * first use and passes it to the final overload, which builds and shows the toast. getToast builds
 * a toast without setting gravity or showing it.
 */
package com.cyvitro.girlsecret.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;

public final class ToastUtil {

    /**
     * Cached pixel offset. Zero means not yet loaded, so a dimension that resolves to 0 is re-read
     * on every call.
     */
    private static int DELTA_Y;

    private ToastUtil() {
    }

    public static void shortToast(Context context, int strId) {
        // The string is resolved through the application instance, not the passed context.
        String str = SecretApplication.getInstance().getString(strId);
        toast(context, str, Toast.LENGTH_SHORT);
    }

    public static void shortToast(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void longToast(Context context, int strId) {
        String str = SecretApplication.getInstance().getString(strId);
        toast(context, str, Toast.LENGTH_LONG);
    }

    public static void longToast(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * A short toast at the bottom.
     */
    public static void toast(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void toast(Context context, CharSequence text, int duration) {
        toast(context, text, duration, Gravity.BOTTOM);
    }

    public static void toast(Context context, CharSequence text, int duration, int gravity) {
        context = (context == null) ? SecretApplication.getInstance() : context;
        if (DELTA_Y == 0) {
            DELTA_Y = context.getResources().getDimensionPixelSize(R.dimen.toast_delta_y);
        }
        toast(context, text, duration, gravity, DELTA_Y);
    }

    /**
     * The horizontal offset is always 0, and deltaY is the vertical offset from the gravity edge.
     */
    public static void toast(Context context, CharSequence text, int duration, int gravity, int deltaY) {
        context = (context == null) ? SecretApplication.getInstance() : context;
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, 0, deltaY);
        toast.show();
    }

    /**
     * The returned toast keeps default gravity and offset, and the caller must call show.
     */
    public static Toast getToast(Context context, CharSequence text, int duration) {
        context = (context == null) ? SecretApplication.getInstance() : context;
        Toast toast = Toast.makeText(context, text, duration);
        return toast;
    }
}
