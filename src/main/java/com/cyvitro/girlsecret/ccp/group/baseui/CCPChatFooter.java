/*
 * Builds the chat input bar entirely in code. The constructor adds the input row and the tools
 * panel and an empty emoji container; the emoji panel itself is only created the first time emoji
 * mode opens. mMode holds the current mode, and setMode is the one place that applies it: it sets
 * every view's visibility and opens or closes the soft keyboard. Touches on the talk button become
 * record callbacks. The screen drives the recording popup through showVoiceDialog,
 * displayAmplitude, tooShortPopuWindow and removePopuWindow, and must call onDistory when it
 * closes.
 */
package com.cyvitro.girlsecret.ccp.group.baseui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.ccp.group.utils.EmotionUtil;
import com.cyvitro.girlsecret.ccp.tools.CCPUtil;

import java.io.File;

/**
 * The input footer of the chat screen. One row holds the voice/text switch, the text field (or
 * the hold-to-talk button), the emoji and tools toggles and the send button; below it open the
 * tools panel (photo, truth, open truth, game) or the emoji panel. Everything the user does is
 * reported to the screen through OnChattingLinstener.
 * <p>
 * Modes: 1 text field with nothing open, 2 hold-to-talk, 3 emoji panel open, 4 tools panel open.
 */
public class CCPChatFooter extends LinearLayout implements View.OnClickListener,
        EmojiGrid.OnEmojiItemClickListener {

    public static final int MODE_TEXT = 1;
    public static final int MODE_VOICE = 2;
    public static final int MODE_EMOJI = 3;
    public static final int MODE_TOOLS = 4;

    /**
     * Sliding the finger this far above the talk button turns the recording into a cancel.
     */
    private static final int CANCEL_DISTANCE_DP = 50;
    /**
     * How long the "too short" hint stays before the popup closes.
     */
    private static final long TOO_SHORT_SHOW_TIME = 700;
    /**
     * Highest microphone peak the SDK reports (MediaRecorder.getMaxAmplitude).
     */
    private static final double MAX_AMPLITUDE = 32767;

    private OnChattingLinstener mChattingLinstener;
    private onActivityActionListener mActionLinstener;

    /**
     * Changed only through setMode, which keeps the views' visibility in step with this value.
     */
    private int mMode = MODE_TEXT;
    /**
     * True while the finger is above the cancel line. ACTION_UP reads it to choose between
     * cancelling and finishing the recording, and the screen can read or set it through
     * isVoiceRecordCancle and setCancle.
     */
    private boolean mVoiceRecordCancle = false;

    private ImageView mModeSwitch;
    private EditText mEditText;
    private TextView mTalkButton;
    private ImageView mEmojiButton;
    private ImageView mMoreButton;
    private Button mSendButton;
    private LinearLayout mToolsPanel;
    private ImageView mToolPhoto;
    private ImageView mToolTruth;
    private ImageView mToolOpenTruth;
    private ImageView mToolBet;
    private LinearLayout mEmojiLayout;
    private LinearLayout mEmojiTabs;
    private SelfEmojiPanel mEmojiPanel;

    private PopupWindow mVoicePopup;
    private ProgressBar mAmplitudeBar;
    private TextView mVoiceHint;

    /**
     * Posted with a delay by tooShortPopuWindow. It is removed whenever the popup is shown or
     * closed, so a close left pending from an earlier recording cannot shut a newer popup.
     */
    private final Runnable mRemovePopup = new Runnable() {
        @Override
        public void run() {
            removePopuWindow();
        }
    };

    public CCPChatFooter(Context context) {
        this(context, null);
    }

    /**
     * Children are added in this order in a vertical layout, so both panels sit below the input
     * row. The setMode call at the end applies the starting state: talk button hidden and both
     * panels gone.
     */
    public CCPChatFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        initInputRow(context);
        initToolsPanel(context);
        mEmojiLayout = new LinearLayout(context);
        mEmojiLayout.setOrientation(VERTICAL);
        mEmojiLayout.setVisibility(GONE);
        addView(mEmojiLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setMode(MODE_TEXT, false);
    }

    private void initInputRow(Context context) {
        int pad = CCPUtil.dip2px(context, 5);
        int icon = CCPUtil.dip2px(context, 36);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setBackgroundResource(R.color.ccp_tools_bg);

        mModeSwitch = newIcon(context, R.drawable.ccp_tools_voice);
        row.addView(mModeSwitch, new LayoutParams(icon, icon));

        // The text field and the talk button share this frame. setMode shows exactly one of them,
        // so they swap places without the row changing its layout.
        FrameLayout input = new FrameLayout(context);
        mEditText = new EditText(context);
        mEditText.setHint(R.string.ccp_tools_pls_input_txt);
        mEditText.setMaxLines(4);
        // Touching the field while a panel or voice mode is open returns to text mode with the
        // keyboard. Returning false lets the EditText still handle the touch itself, for focus and
        // cursor placement.
        mEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mActionLinstener != null) {
                        mActionLinstener.onHideTitleMenu();
                    }
                    if (mMode != MODE_TEXT) {
                        setMode(MODE_TEXT, true);
                    }
                }
                return false;
            }
        });
        input.addView(mEditText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        mTalkButton = new TextView(context);
        mTalkButton.setText(R.string.press_and_speak);
        mTalkButton.setGravity(Gravity.CENTER);
        mTalkButton.setPadding(pad, pad * 2, pad, pad * 2);
        mTalkButton.setBackgroundResource(R.color.white);
        mTalkButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTalkTouch(event);
            }
        });
        input.addView(mTalkButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        // Width 0 with weight 1 gives the input all the space left over after the fixed-size icons
        // and the send button.
        LayoutParams inputParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        inputParams.leftMargin = pad;
        inputParams.rightMargin = pad;
        row.addView(input, inputParams);

        mEmojiButton = newIcon(context, R.drawable.ccp_tools_emoji);
        row.addView(mEmojiButton, new LayoutParams(icon, icon));
        mMoreButton = newIcon(context, R.drawable.ccp_tools_more);
        LayoutParams moreParams = new LayoutParams(icon, icon);
        moreParams.leftMargin = pad;
        row.addView(mMoreButton, moreParams);

        mSendButton = new Button(context);
        mSendButton.setText(R.string.str_im_send);
        mSendButton.setOnClickListener(this);
        LayoutParams sendParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sendParams.leftMargin = pad;
        row.addView(mSendButton, sendParams);

        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void initToolsPanel(Context context) {
        int pad = CCPUtil.dip2px(context, 10);
        int icon = CCPUtil.dip2px(context, 56);
        mToolsPanel = new LinearLayout(context);
        mToolsPanel.setOrientation(HORIZONTAL);
        mToolsPanel.setPadding(pad, pad, pad, pad);
        mToolsPanel.setBackgroundResource(R.color.ccp_tools_bg);
        mToolPhoto = newIcon(context, R.drawable.ccp_chat_tools_photo);
        mToolTruth = newIcon(context, R.drawable.ccp_chat_tools_the_truth);
        mToolOpenTruth = newIcon(context, R.drawable.ccp_chat_tools_open_truth);
        mToolBet = newIcon(context, R.drawable.ccp_chat_tools_bet);
        ImageView[] tools = {mToolPhoto, mToolTruth, mToolOpenTruth, mToolBet};
        for (ImageView tool : tools) {
            LayoutParams params = new LayoutParams(icon, icon);
            params.rightMargin = pad;
            mToolsPanel.addView(tool, params);
        }
        mToolsPanel.setVisibility(GONE);
        addView(mToolsPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Every icon uses the footer as its click listener, so onClick tells them apart by comparing
     * view references.
     */
    private ImageView newIcon(Context context, int resId) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * The emoji panel is made the first time it is opened, with a row of tabs for the classical,
     * honey and clock emojis below it.
     */
    private void ensureEmojiPanel() {
        if (mEmojiPanel != null) {
            return;
        }
        Context context = getContext();
        mEmojiPanel = new SelfEmojiPanel(context);
        mEmojiPanel.setOnEmojiItemClickListener(this);
        mEmojiLayout.addView(mEmojiPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int icon = CCPUtil.dip2px(context, 40);
        mEmojiTabs = new LinearLayout(context);
        mEmojiTabs.setOrientation(HORIZONTAL);
        mEmojiTabs.setBackgroundResource(R.color.ccp_tools_bg);
        int[] tabIcons = {R.drawable.ccp_tools_emoji_classical, R.drawable.ccp_tools_emoji_honey,
                R.drawable.ccp_tools_emoji_clock};
        int[] tabTypes = {SelfEmojiPanel.PANEL_TYPE_CLASSICAL, SelfEmojiPanel.PANEL_TYPE_HONEY,
                SelfEmojiPanel.PANEL_TYPE_CLOCK};
        // Each tab captures its own type in a final local, so it switches to its own panel.
        // tabIcons and tabTypes must stay the same length and in the same order.
        for (int i = 0; i < tabIcons.length; i++) {
            ImageView tab = new ImageView(context);
            tab.setImageResource(tabIcons[i]);
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            final int type = tabTypes[i];
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmojiPanel.swicthToPanel(type);
                }
            });
            mEmojiTabs.addView(tab, new LayoutParams(icon * 2, icon));
        }
        mEmojiLayout.addView(mEmojiTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        if (mActionLinstener != null) {
            mActionLinstener.onHideTitleMenu();
        }
        // Pressing the voice or emoji button a second time returns to text mode with the keyboard
        // shown. For example, in MODE_EMOJI a tap on the emoji button gives MODE_TEXT and the
        // keyboard, while in MODE_VOICE the same tap gives MODE_EMOJI.
        if (v == mModeSwitch) {
            if (mMode == MODE_VOICE) {
                setMode(MODE_TEXT, true);
            } else {
                setMode(MODE_VOICE, false);
            }
        } else if (v == mEmojiButton) {
            if (mMode == MODE_EMOJI) {
                setMode(MODE_TEXT, true);
            } else {
                setMode(MODE_EMOJI, false);
            }
        } else if (v == mMoreButton) {
            // The more button switches between the tools panel and text mode, and never opens the
            // keyboard.
            setMode(mMode == MODE_TOOLS ? MODE_TEXT : MODE_TOOLS, false);
        } else if (v == mSendButton) {
            String text = mEditText.getText().toString();
            // Text that is empty or only whitespace is not sent and stays in the field. Otherwise
            // the untrimmed text is sent as type 1 and the field is cleared.
            if (!TextUtils.isEmpty(text.trim()) && mChattingLinstener != null) {
                mChattingLinstener.onSendTextMesage(text, 1);
                mEditText.setText("");
            }
        } else if (mChattingLinstener != null) {
            if (v == mToolPhoto) {
                setMode(MODE_TEXT, false);
                mChattingLinstener.onSelectPhoto();
            } else if (v == mToolTruth) {
                setMode(MODE_TEXT, false);
                mChattingLinstener.onSendTextMesage("", 5);
            } else if (v == mToolOpenTruth) {
                setMode(MODE_TEXT, false);
                mChattingLinstener.onSendTextMesage("", 6);
            } else if (v == mToolBet) {
                setMode(MODE_TEXT, false);
                mChattingLinstener.onSendTextMesage("start", 1000);
            }
        }
    }

    /**
     * Press starts a recording, sliding up past CANCEL_DISTANCE_DP marks it for cancelling, and
     * lifting the finger ends it (sent, or cancelled when so marked).
     */
    private boolean handleTalkTouch(MotionEvent event) {
        // Returning false does not consume the touch, so without a listener no recording ever
        // starts.
        if (mChattingLinstener == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mActionLinstener != null) {
                    mActionLinstener.onHideTitleMenu();
                }
                // Clears any cancel left over from the previous recording before the init and
                // start callbacks.
                mVoiceRecordCancle = false;
                mTalkButton.setSelected(true);
                mChattingLinstener.onRecordInit();
                mChattingLinstener.onRecordStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The event's Y is relative to the button's top, so negative values are above it.
                // A finger 60 dp above the button means cancel, 30 dp above does not. The hint is
                // only updated when this state flips.
                boolean cancle = event.getY() < -CCPUtil.dip2px(getContext(), CANCEL_DISTANCE_DP);
                if (cancle != mVoiceRecordCancle) {
                    mVoiceRecordCancle = cancle;
                    updateVoiceHint();
                }
                return true;
            case MotionEvent.ACTION_UP:
                mTalkButton.setSelected(false);
                if (mVoiceRecordCancle) {
                    mChattingLinstener.onRecordCancle();
                } else {
                    mChattingLinstener.onRecordOver();
                }
                return true;
            // Fires when a parent takes over the gesture. It always cancels, and sets the flag so
            // isVoiceRecordCancle reports true afterwards.
            case MotionEvent.ACTION_CANCEL:
                mTalkButton.setSelected(false);
                mVoiceRecordCancle = true;
                mChattingLinstener.onRecordCancle();
                return true;
        }
        return false;
    }

    @Override
    public void onEmojiItemClick(CCPEmoji emoji) {
        if (emoji == null) {
            return;
        }
        // A classical emoji is turned into text sized to the field and replaces the current
        // selection. Math.max guards against a -1 selection, and min/max put the ends in order, so
        // a selection from 5 back to 2 replaces characters 2 to 5.
        if (emoji.emojiType == EmotionUtil.EMOJI_TYPE_CLASSICAL) {
            if (TextUtils.isEmpty(emoji.getEmojiName())) {
                return;
            }
            CharSequence face = EmotionUtil.emoji2CharSequence(getContext(), emoji.getEmojiName(),
                    (int) mEditText.getTextSize(), false);
            Editable text = mEditText.getText();
            int start = Math.max(0, mEditText.getSelectionStart());
            int end = Math.max(0, mEditText.getSelectionEnd());
            text.replace(Math.min(start, end), Math.max(start, end), face);
        } else if (mChattingLinstener != null && !TextUtils.isEmpty(emoji.mEmojiFileName)) {
            // The path is EMOJI_CACHE followed directly by mEmojiFileName, and the name passed on
            // is that path's last segment. Non-classical emojis are sent straight away instead of
            // being typed into the field.
            String path = Constants.Path.EMOJI_CACHE + emoji.mEmojiFileName;
            mChattingLinstener.onSendEmoji(new File(path).getName(), path);
        }
    }

    @Override
    public void onEmojiDelClick() {
        // A DEL key down and up pair makes the field delete exactly as a keyboard backspace would.
        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    public void setOnChattingLinstener(OnChattingLinstener linstener) {
        mChattingLinstener = linstener;
    }

    public void setOnActionLinstener(onActivityActionListener linstener) {
        mActionLinstener = linstener;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Switches the footer to mode. showKeyboard opens the soft keyboard on the text field in
     * MODE_TEXT; the other modes close it.
     */
    public void setMode(int mode, boolean showKeyboard) {
        mMode = mode;
        boolean voice = mode == MODE_VOICE;
        // Each call sets every view from the new mode alone, whatever the old mode was. Calling it
        // again with the same mode therefore changes nothing visible.
        mEditText.setVisibility(voice ? GONE : VISIBLE);
        mTalkButton.setVisibility(voice ? VISIBLE : GONE);
        mSendButton.setVisibility(voice ? GONE : VISIBLE);
        mModeSwitch.setImageResource(voice ? R.drawable.ccp_tools_text : R.drawable.ccp_tools_voice);
        mEmojiButton.setImageResource(mode == MODE_EMOJI ? R.drawable.ccp_tools_text : R.drawable.ccp_tools_emoji);
        mToolsPanel.setVisibility(mode == MODE_TOOLS ? VISIBLE : GONE);
        if (mode == MODE_EMOJI) {
            // The panel is created on first use and is switched to PANEL_TYPE_LAST every time it
            // opens.
            ensureEmojiPanel();
            mEmojiLayout.setVisibility(VISIBLE);
            mEmojiPanel.swicthToPanel(SelfEmojiPanel.PANEL_TYPE_LAST);
        } else {
            mEmojiLayout.setVisibility(GONE);
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service only the keyboard step is skipped; the views are already
        // updated.
        if (imm == null) {
            return;
        }
        if (mode == MODE_TEXT) {
            // With showKeyboard false, text mode leaves the keyboard as it already is, neither
            // opened nor closed.
            if (showKeyboard) {
                mEditText.requestFocus();
                imm.showSoftInput(mEditText, 0);
            }
        } else {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Closes an open emoji or tools panel and reports true; false when there was none to close.
     */
    public boolean onBackPressed() {
        // The screen's back handling should call this first; true means the press was used up by
        // closing a panel.
        if (mMode == MODE_EMOJI || mMode == MODE_TOOLS) {
            setMode(MODE_TEXT, false);
            return true;
        }
        return false;
    }

    public boolean isVoiceRecordCancle() {
        return mVoiceRecordCancle;
    }

    public void setCancle(boolean cancle) {
        mVoiceRecordCancle = cancle;
    }

    /**
     * Shows the recording popup centred in the height (px) of the chat area above the footer.
     */
    public void showVoiceDialog(int height) {
        // Built once on first use, a 160 dp square with a translucent black background. Later
        // calls reuse the same bar and hint.
        if (mVoicePopup == null) {
            Context context = getContext();
            int pad = CCPUtil.dip2px(context, 16);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setPadding(pad, pad, pad, pad);
            mAmplitudeBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            mAmplitudeBar.setMax(100);
            content.addView(mAmplitudeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mVoiceHint = new TextView(context);
            mVoiceHint.setTextColor(Color.WHITE);
            mVoiceHint.setGravity(Gravity.CENTER);
            LayoutParams hintParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = pad;
            content.addView(mVoiceHint, hintParams);
            int size = CCPUtil.dip2px(context, 160);
            mVoicePopup = new PopupWindow(content, size, size);
            mVoicePopup.setBackgroundDrawable(new ColorDrawable(0xB0000000));
        }
        // Cancels any pending close and shows the bar again, because tooShortPopuWindow hides it.
        // The hint then shows the current cancel state.
        removeCallbacks(mRemovePopup);
        mAmplitudeBar.setVisibility(VISIBLE);
        mAmplitudeBar.setProgress(0);
        updateVoiceHint();
        // The popup is only shown while the footer is attached to a window. For example, with
        // height 1000 and a popup 480 px tall, y is 260; when height is smaller than the popup, y
        // is clamped to 0.
        if (!mVoicePopup.isShowing() && getWindowToken() != null) {
            int y = Math.max(0, (height - mVoicePopup.getHeight()) / 2);
            mVoicePopup.showAtLocation(getRootView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
        }
    }

    private void updateVoiceHint() {
        if (mVoiceHint != null) {
            mVoiceHint.setText(mVoiceRecordCancle ? R.string.voice_cancel_rcd_release : R.string.voice_cancel_rcd);
        }
    }

    /**
     * Shows the recording level; amplitude is the SDK's microphone peak, 0 to MAX_AMPLITUDE.
     */
    public void displayAmplitude(double amplitude) {
        if (mAmplitudeBar != null) {
            // Scaled to 0..100 and clamped. An amplitude of 16383.5 gives 50, 40000 would give 122
            // and is capped at 100, and a negative value gives 0.
            mAmplitudeBar.setProgress((int) Math.max(0, Math.min(100, amplitude * 100 / MAX_AMPLITUDE)));
        }
    }

    /**
     * Tells the user the recording was too short, then closes the popup.
     */
    public void tooShortPopuWindow() {
        // Does nothing unless the popup is showing. Otherwise it swaps the bar for the too-short
        // text and closes after TOO_SHORT_SHOW_TIME.
        if (mVoicePopup == null || !mVoicePopup.isShowing()) {
            return;
        }
        mAmplitudeBar.setVisibility(GONE);
        mVoiceHint.setText(R.string.record_time2short);
        removeCallbacks(mRemovePopup);
        postDelayed(mRemovePopup, TOO_SHORT_SHOW_TIME);
    }

    public void removePopuWindow() {
        // Drops the pending delayed close first, so it cannot run after this explicit close.
        removeCallbacks(mRemovePopup);
        if (mVoicePopup != null && mVoicePopup.isShowing()) {
            mVoicePopup.dismiss();
        }
    }

    /**
     * Releases the popup and the emoji panel when the chat screen closes.
     */
    public void onDistory() {
        removePopuWindow();
        mVoicePopup = null;
        if (mEmojiPanel != null) {
            mEmojiPanel.release();
            mEmojiPanel.releaseAppPanel();
            mEmojiPanel = null;
        }
        // With both listeners cleared, later touches and clicks no longer reach the closed screen;
        // in particular, handleTalkTouch returns false.
        mChattingLinstener = null;
        mActionLinstener = null;
    }

    /**
     * On a press the footer calls onRecordInit and then onRecordStart. A release or a gesture
     * cancel then calls onRecordCancle or onRecordOver.
     */
    public interface OnChattingLinstener {
        void onRecordInit();

        void onRecordStart();

        void onRecordCancle();

        void onRecordOver();

        /**
         * type is the message type: 1 text, 5 truth, 6 open truth, 1000 game start.
         */
        void onSendTextMesage(String text, int type);

        void onSendImageMessage(String imageName, String imagePath);

        void onSendEmoji(String emojiName, String emojiPath);

        void onSelectPhoto();
    }

    /**
     * Called first on each click, on text-field touches and on talk-button presses, so the screen
     * can close its title menu.
     */
    public interface onActivityActionListener {
        void onHideTitleMenu();
    }
}
