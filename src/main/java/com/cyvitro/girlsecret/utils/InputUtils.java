package com.cyvitro.girlsecret.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard show/hide for an EditText.
 */
public class InputUtils {

    /** Delay of TimerHideKeyboard, so a screen change started right after still sees it go. */
    private static final long HIDE_DELAY = 100;

    private static InputMethodManager imm(EditText editText) {
        return (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void HideKeyboard(EditText editText) {
        InputMethodManager imm = imm(editText);
        if (imm != null) {
            // Flags 0 hide the keyboard however it was opened.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard shortly after the call.
     */
    public static void TimerHideKeyboard(final EditText editText) {
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The window token is read when the delay ends, not when the call is made.
                HideKeyboard(editText);
            }
        }, HIDE_DELAY);
    }

    /** Posted to the view's thread, as callers may be on another (MsgBoardFragment's Timer). */
    public static void ShowKeyboard(final EditText editText) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                // Focus is requested first because showSoftInput acts only on the focused view.
                editText.requestFocus();
                InputMethodManager imm = imm(editText);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * action "open" shows the keyboard, anything else hides it.
     */
    public static void KeyBoard(EditText editText, String action) {
        // The match is case-sensitive. A null or any other action hides the keyboard.
        if ("open".equals(action)) {
            ShowKeyboard(editText);
        } else {
            HideKeyboard(editText);
        }
    }
}
