package com.selrelio.locus;

import android.content.Context;
import android.util.AttributeSet;

import com.cyvitro.girlsecret.ui.lock.LockPatternView;
import com.cyvitro.girlsecret.utils.MD5Util;
import com.cyvitro.girlsecret.utils.Pref;

import java.util.List;

/**
 * The 3x3 gesture pad of UsePasswordActivity (drawing and touch come from LockPatternView). A
 * finished gesture is reported as its dot numbers (row * 3 + column, e.g. "0125"), or "" when it
 * joins fewer than 4 dots. The saved gesture lives in the user's prefs as an MD5.
 */
public class LocusPassWordView extends LockPatternView {
    private static final int MIN_LENGTH = 4;
    private static final String KEY_PASSWORD = "locusPassword";

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompleteListener(final OnCompleteListener listener) {
        setOnPatternListener(new OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<Cell> pattern) {
                StringBuilder password = new StringBuilder();
                if (pattern.size() >= MIN_LENGTH) {
                    for (Cell cell : pattern) {
                        password.append(cell.getRow() * 3 + cell.getColumn());
                    }
                }
                listener.onComplete(password.toString());
            }
        });
    }

    public void clearPassword() {
        clearPattern();
    }

    /** True when the gesture matches the saved one. */
    public boolean verifyPassword(String password) {
        String saved = Pref.getUser().getString(KEY_PASSWORD, "");
        return saved.length() > 0 && saved.equals(MD5Util.MD5(password));
    }

    /** Saves the gesture as the new one. */
    public void resetPassWord(String password) {
        Pref.getUser().put(KEY_PASSWORD, MD5Util.MD5(password));
    }
}
