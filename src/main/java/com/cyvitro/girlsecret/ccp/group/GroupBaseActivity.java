/*
 * Gives chat screens access to the chat SDK Device, which is read from the CCPHelper singleton on
 * each call, so it is null until the chat service has stored one. A single ToneGenerator is
 * created on the first playTone, reused by later calls, and released in onDestroy. The tips dialog
 * takes no decisions itself: each of its outcomes calls one of two empty hooks with the caller's
 * requestCode, and subclasses override those hooks to act on the answer.
 */
package com.cyvitro.girlsecret.ccp.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.hisun.phone.core.voice.Device;
import com.cyvitro.girlsecret.ccp.CCPHelper;
import com.cyvitro.girlsecret.ui.activity.CCPBaseActivity;

/**
 * Base of the chat screen: on top of CCPBaseActivity it hands out the SDK Device, hides the soft
 * keyboard, plays the recording tone, vibrates, and shows the OK/cancel tips dialog whose answer
 * comes back through handleDialogOkEvent / handleDialogCancelEvent.
 */
public abstract class GroupBaseActivity extends CCPBaseActivity {

    private static final int TONE_VOLUME = 80;

    private ToneGenerator mToneGenerator;

    /**
     * Null while CCPHelper holds no Device (isOnLine false), so callers must check the result
     * before using it.
     */
    public Device getDeviceHelper() {
        return CCPHelper.getInstance().getDevice();
    }

    /**
     * When no view has focus, the decor view's token is used instead, so the keyboard still
     * closes.
     */
    public void HideSoftKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken()
                    : getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Plays tone (a ToneGenerator tone) for duration ms.
     */
    public void playTone(int tone, int duration) {
        try {
            // After a failed start the field is reset to null, so the next call builds a fresh
            // generator instead of reusing a broken one.
            if (mToneGenerator == null) {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME);
            }
            mToneGenerator.startTone(tone, duration);
        } catch (RuntimeException e) {
            // ToneGenerator throws when the audio system cannot give it a track.
            mToneGenerator = null;
        }
    }

    public void stopTone() {
        if (mToneGenerator != null) {
            // Only stops the sound; the generator is kept for the next tone until onDestroy
            // releases it.
            mToneGenerator.stopTone();
        }
    }

    public void vibrate(int milliseconds) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * An OK/cancel dialog; the answer goes to handleDialogOkEvent or handleDialogCancelEvent
     * with requestCode.
     */
    public void showAlertTipsDialog(final int requestCode, String title, String message,
                                    String okText, String cancelText) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleDialogOkEvent(requestCode);
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleDialogCancelEvent(requestCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a touch outside cancels the dialog, which is reported the same way
                    // as the cancel button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handleDialogCancelEvent(requestCode);
                    }
                })
                .show();
    }

    /**
     * Both hooks do nothing by default; a subclass overrides them and tells its dialogs apart by
     * requestCode.
     */
    protected void handleDialogOkEvent(int requestCode) {
    }

    protected void handleDialogCancelEvent(int requestCode) {
    }

    @Override
    protected void onDestroy() {
        if (mToneGenerator != null) {
            // Frees the generator's audio resources before the activity is torn down.
            mToneGenerator.release();
            mToneGenerator = null;
        }
        super.onDestroy();
    }
}
