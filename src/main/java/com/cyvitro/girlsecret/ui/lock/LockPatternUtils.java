/*
 * Starts the lock screen, passes its result to one static listener, and converts 3x3 pattern cell
 * lists to and from strings. startLockActivity stores the listener before launching LockActivity,
 * so onSuccess and onCanceled reach the listener of the latest launch. onSuccess also records the
 * current time under LAST_PAUSED_TIME. A pattern is encoded as one byte per cell, row*3+column.
 * patternToString hashes that byte string twice with MD5, while stringToPattern decodes only the
 * unhashed form.
 */
package com.cyvitro.girlsecret.ui.lock;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.utils.MD5Util;
import com.cyvitro.girlsecret.utils.Pref;

import java.util.ArrayList;
import java.util.List;

/**
 * The utility class used to write & read the pattern string.
 **/
public final class LockPatternUtils {
    /**
     * Grid width shared by encoding and decoding, so a cell's index is row*COLUMN+column and runs
     * 0 to 8 on a 3x3 grid.
     */
    private static final int COLUMN = 3;
    private static LockPatternListener mLockListener;

    private LockPatternUtils() {
    }

    /**
     * Start Lock Activity
     *
     * @param context
     * @param lockType the lock type passed to {@link LockActivity}
     */
    public static void startLockActivity(Context context, int lockType) {
        startLockActivity(context, lockType, null);
    }

    public static void startLockActivity(Context context, int lockType, LockPatternListener listener) {
        // Held in a static field, so each launch replaces the previous listener; the two-argument
        // overload passes null and so clears it.
        mLockListener = listener;
        Intent intent = new Intent(context, LockActivity.class);
        intent.putExtra("extra_lock_type", lockType);
        // Needed when the context is not an activity, since starting an activity outside a task
        // otherwise fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void onSuccess() {
        // Written before the listener runs, so the callback already sees the new timestamp.
        Pref.getUser().put(Constants.Key.LAST_PAUSED_TIME, System.currentTimeMillis());
        if (mLockListener != null) {
            mLockListener.onSuccess();
        }
    }

    public static void onCanceled() {
        if (mLockListener != null) {
            mLockListener.onCancel();
        }
    }

    /**
     * Turn string to pattern array
     *
     * @param string the string which should not be null
     * @return the pattern array
     */
    public static List<LockPatternView.Cell> stringToPattern(String string) {
        List<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();
        // Meant for strings from patternToStringUsedForLockViewRestore, where each char 0 to 8
        // comes back as one byte.
        final byte[] bytes = string.getBytes();
        LockPatternView.Cell cell;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // Division gives the row and the remainder gives the column, e.g. byte 5 gives row 1,
            // column 2.
            cell = LockPatternView.Cell.of(b / COLUMN, b % COLUMN);
            result.add(cell);
        }
        return result;
    }

    /**
     * Turn pattern array into string
     *
     * @param pattern the pattern array which should not be null
     * @return the pattern string
     */
    public static String patternToStringUsedForLockViewRestore(List<LockPatternView.Cell> pattern) {
        // Null or empty patterns give "" rather than a zero-length byte string.
        if (pattern == null || pattern.size() == 0) {
            return "";
        }
        int patternSize = pattern.size();
        byte[] res = new byte[patternSize];
        LockPatternView.Cell cell;
        byte row, column, number;
        for (int i = 0; i < patternSize; i++) {
            cell = pattern.get(i);
            row = (byte) cell.getRow();
            column = (byte) cell.getColumn();
            // Example: row 2, column 1 gives 2*3+1 = 7.
            number = (byte) (row * COLUMN + column);
            res[i] = number;
        }
        return new String(res);
    }

    public static String patternToString(List<LockPatternView.Cell> mPattern) {
        if (mPattern==null||mPattern.isEmpty()){
            return "";
        }
        String pass= patternToStringUsedForLockViewRestore(mPattern);
        if (TextUtils.isEmpty(pass)){
            return "";
        }
        // An empty pattern returns "" instead of a hash, so callers can tell "no pattern" from a
        // stored one.
        return MD5Util.MD5(MD5Util.MD5(pass));
    }

    public interface LockPatternListener {
        void onSuccess();

        void onCancel();
    }
}
