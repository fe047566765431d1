/*
 * Draws and checks a 3×3 unlock pattern in one of four modes read from the intent: login check,
 * action check, first-time setting and reset. The check modes compare the drawn pattern with the
 * password stored in Account and count down the remaining tries, logging the user out when they
 * run out. Reset mode first checks the old pattern and then switches to setting mode, which asks
 * for a new pattern twice before saving it. Each drawn cell is mirrored in a small tip grid
 * through mSelected, and the outcome is reported to LockPatternUtils as success or cancel before
 * the activity finishes.
 */
package com.cyvitro.girlsecret.ui.lock;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ui.activity.StatisticsBaseActivity;
import com.cyvitro.girlsecret.ui.lock.LockPatternView.Cell;
import com.cyvitro.girlsecret.utils.DialogUtils;
import com.cyvitro.girlsecret.utils.ToastUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LockActivity extends StatisticsBaseActivity implements OnClickListener {

    public static final int LOCK_TYPE_LOGIN_CHECK = 0;
    public static final int LOCK_TYPE_SETTING = 1;
    public static final int LOCK_TYPE_RESET = 2;
    /**
     * -1 is also the default when the intent carries no lock type, so an activity started without
     * the extra runs an action check.
     */
    public static final int LOCK_TYPE_ACTION_CHECK = -1;
    /**
     * Shorter patterns are rejected in every mode without counting as a wrong try.
     */
    private static final int MIN_PATTERN_LENGTH = 4;
    /**
     * The tip grid size and the cell index formula both rely on a 3×3 pattern.
     */
    private static final int ROW = 3;
    private static final int COLUMN = 3;

    private int mLockType;
    /**
     * Holds the type the activity was started with; it stays RESET after a correct old pattern
     * switches mLockType to SETTING, so the skip link then reads cancel.
     */
    private int mOldLockType;
    /**
     * First pattern drawn in setting mode, waiting for the second draw to confirm it; null or
     * empty means the first draw is still pending.
     */
    private String mOldPattern;
    /**
     * Indices of the cells drawn so far, computed as row * ROW + column; for example, row 1,
     * column 2 gives 5, which the tip grid then highlights.
     */
    private Set<Integer> mSelected;

    private TextView mTitle;
    private TextView mTipText;
    private TextView mSkip;
    private TextView mReset;
    private TextView mForget;
    private GridView mTipGrid;
    private LockPatternView mLockPatternView;

    private TipGridAdapter mAdapter;
    private Account mAccount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        mAccount = Account.getInstance(this);
        mLockType = getIntent().getIntExtra("extra_lock_type", -1);
        mOldLockType = mLockType;
        mSelected = new HashSet<Integer>();

        mSkip = (TextView) findViewById(R.id.lock_skip);
        mSkip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mForget = (TextView) findViewById(R.id.lock_forget);
        mForget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mTitle = (TextView) findViewById(R.id.lock_title);
        mTipText = (TextView) findViewById(R.id.lock_tip_text);

        mSkip.setOnClickListener(this);
        mForget.setOnClickListener(this);

        mTipGrid = (GridView) findViewById(R.id.lock_tip_grid);
        mAdapter = new TipGridAdapter();
        mTipGrid.setAdapter(mAdapter);

        mReset = (TextView) findViewById(R.id.lock_reset);
        mReset.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mReset.setOnClickListener(this);

        mLockPatternView = (LockPatternView) findViewById(R.id.lock_lpv);

        // Both the title and the view visibility depend on mLockType, so they are set only after
        // all views have been looked up.
        initTitle();
        initViewVisible();

        mLockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                handlePatternDetected(pattern);
            }

            @Override
            public void onPatternCleared() {
                mSelected.clear();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
                if (pattern == null || pattern.isEmpty())
                    return;
                // A single-cell pattern means a new draw has started, so the previous highlight is
                // dropped first.
                if (pattern.size() == 1)
                    mSelected.clear();

                Cell cell = pattern.get(pattern.size() - 1);
                mSelected.add(cell.row * ROW + cell.column);
                mAdapter.notifyDataSetChanged();
            }

        });

    }

    /**
     * Picks the title for the current mode; an unknown type leaves the layout's title as it is.
     */
    private void initTitle() {
        if (mLockType == LOCK_TYPE_LOGIN_CHECK || mLockType == LOCK_TYPE_ACTION_CHECK) {
            mTitle.setText(R.string.lock_unlock);
        } else if (mLockType == LOCK_TYPE_SETTING) {
            mTitle.setText(R.string.lock_set_lock);
        } else if (mLockType == LOCK_TYPE_RESET) {
            mTitle.setText(R.string.lock_modify_lock);
        }
    }

    private void initViewVisible() {
        // In the check modes, the user is logged out when the stored preference state is off or
        // the remaining try count lies outside 1..MAX_ERROR_COUNT.
        if (mLockType == LOCK_TYPE_LOGIN_CHECK || mLockType == LOCK_TYPE_ACTION_CHECK) {

            if (mAccount.getLeftErrorCount() < Constants.MAX_ERROR_COUNT && mAccount.getLeftErrorCount() > 0)
                mTipText.setText(getString(R.string.lock_wrong_pattern, mAccount.getLeftErrorCount()));
            if (!mAccount.getSharePreferenceState())
                logoutUser("");
            if (mAccount.getLeftErrorCount() > Constants.MAX_ERROR_COUNT || mAccount.getLeftErrorCount() <= 0)
                logoutUser("");

            mTipText.setText(R.string.lock_draw_lock);
            mSkip.setVisibility(View.GONE);
            mReset.setVisibility(View.GONE);
            mForget.setVisibility(View.VISIBLE);
        } else if (mLockType == LOCK_TYPE_SETTING) {
            mTipText.setText(R.string.lock_draw_lock);
            // After a reset has switched into setting mode, the skip link reads cancel instead of
            // skip.
            if (mOldLockType == LOCK_TYPE_RESET) {
                mSkip.setText(R.string.lock_cancel);
            } else {
                mSkip.setText(R.string.lock_skip);
            }
            mSkip.setVisibility(View.VISIBLE);
            mReset.setVisibility(View.GONE);
            mForget.setVisibility(View.GONE);
        } else if (mLockType == LOCK_TYPE_RESET) {
            if (mAccount.getLeftErrorCount() < Constants.MAX_ERROR_COUNT) {
                mTipText.setText(getString(R.string.lock_wrong_pattern, mAccount.getLeftErrorCount()));
            }
            mTipText.setText(R.string.lock_draw_old_lock);
            mSkip.setVisibility(View.GONE);
            mReset.setVisibility(View.GONE);
            mForget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the session: it shows the toast only for a non-empty message, clears the stored
     * pattern, logs out and closes the lock screen.
     */
    private void logoutUser(String logoutToastStr) {
        if (!TextUtils.isEmpty(logoutToastStr))
            ToastUtil.toast(this, logoutToastStr, 1);
        mAccount.setPassword("");
        UserManager.logout();
        finish();
    }

    /**
     * Tip grid of ROW * COLUMN fixed 10 dp cells; each cell's background shows whether its index
     * is in mSelected, and every change to that set is followed by notifyDataSetChanged.
     */
    class TipGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ROW * COLUMN;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = new View(LockActivity.this);

                int size = getResources().getDimensionPixelSize(R.dimen.dimen_10dp);
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(size, size);
                convertView.setLayoutParams(param);
            }

            if (mSelected.contains(position))
                convertView.setBackgroundResource(R.drawable.lock_grid_pressed);
            else
                convertView.setBackgroundResource(R.drawable.lock_grid_default);

            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_skip:
                // Skip or cancel tells LockPatternUtils that the lock flow was cancelled, then
                // closes the screen.
                LockPatternUtils.onCanceled();
                finish();
                break;
            case R.id.lock_forget:
                showConfirmDialog();
                break;
            case R.id.lock_reset:
                // Restarts setting mode from its first draw; clearing mOldPattern makes the next
                // pattern a new first entry.
                mSkip.setVisibility(View.VISIBLE);
                mReset.setVisibility(View.GONE);
                mTipText.setText(R.string.lock_draw_lock);
                mLockPatternView.clearPattern();
                mSelected.clear();
                mAdapter.notifyDataSetChanged();
                mOldPattern = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In login-check mode back is ignored, so the screen is left only by unlocking, by a
        // logout or by the forgot link; every other mode reports a cancel.
        if (mLockType != LOCK_TYPE_LOGIN_CHECK) {
            LockPatternUtils.onCanceled();
            finish();
        }
    }

    private void handlePatternDetected(List<Cell> pattern) {
        if (mLockType == LOCK_TYPE_LOGIN_CHECK ||
                mLockType == LOCK_TYPE_ACTION_CHECK ||
                mLockType == LOCK_TYPE_RESET) {

            String pass = LockPatternUtils.patternToString(pattern);

            // A too-short pattern is cleared without touching the try counter.
            if (pattern.size() < MIN_PATTERN_LENGTH) {
                mTipText.setText(R.string.lock_draw_too_short);
                mLockPatternView.clearPattern();
                mSelected.clear();
                mAdapter.notifyDataSetChanged();
                return;
            }

            if (!pass.equals(mAccount.getPassword())) {
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                mLockPatternView.clearPattern();
                mSelected.clear();
                mAdapter.notifyDataSetChanged();

                // Trace: with 3 tries left (and 3 within MAX_ERROR_COUNT), the text shows 2 and 2
                // is stored; with 1 left, or a count above MAX_ERROR_COUNT, the user is logged
                // out.
                int leftCount = mAccount.getLeftErrorCount();
                Log.d("lockdbg", "left count is " + leftCount);
                if (leftCount > 1 && leftCount <= Constants.MAX_ERROR_COUNT) {
                    mTipText.setText(getString(R.string.lock_wrong_pattern, --leftCount));
                    mAccount.setLeftErrorCount(leftCount);
                } else {
                    logoutUser(getResources().getString(R.string.lock_unlock_times_up));
                    return;
                }
            } else {
                if (mLockType == LOCK_TYPE_LOGIN_CHECK || mLockType == LOCK_TYPE_ACTION_CHECK) {
                    // A correct pattern restores the full try count before success is reported.
                    mAccount.setLeftErrorCount(Constants.MAX_ERROR_COUNT);
                    LockPatternUtils.onSuccess();
                    finish();
                } else if (mLockType == LOCK_TYPE_RESET) {
                    mAccount.setLeftErrorCount(Constants.MAX_ERROR_COUNT);
                    // Reset continues as setting mode on the same screen; initViewVisible shows
                    // the cancel link because mOldLockType is still RESET.
                    mLockType = LOCK_TYPE_SETTING;
                    initViewVisible();
                    mLockPatternView.clearPattern();
                    mSelected.clear();
                    mAdapter.notifyDataSetChanged();
                    mOldPattern = null;
                    mTipText.setText(R.string.lock_draw_lock);
                }
            }

        } else {
            String pass = LockPatternUtils.patternToString(pattern);
            // Setting mode takes two steps: the first valid draw is stored in mOldPattern, and the
            // second draw must match it.
            if (TextUtils.isEmpty(mOldPattern)) {
                if (pattern.size() < MIN_PATTERN_LENGTH) {
                    mTipText.setText(R.string.lock_draw_too_short);
                    mLockPatternView.clearPattern();
                    mSelected.clear();
                    mAdapter.notifyDataSetChanged();
                    mOldPattern = null;
                    return;
                }
                mOldPattern = pass;
                mTipText.setText(R.string.lock_draw_lock_again);
                mLockPatternView.clearPattern();
                mSelected.clear();
                mAdapter.notifyDataSetChanged();

                // After the first draw, skip is hidden and the reset link appears, so the user can
                // start the new pattern over.
                mSkip.setVisibility(View.GONE);
                mReset.setVisibility(View.VISIBLE);
                mForget.setVisibility(View.GONE);
            } else {
                if (pass.equals(mOldPattern)) {

                    // The confirmed pattern string is saved as the account password before success
                    // is reported.
                    mAccount.setPassword(pass);
                    LockPatternUtils.onSuccess();
                    finish();
                } else {
                    // On a mismatch mOldPattern is kept, so the user only has to redraw the
                    // confirmation.
                    mTipText.setText(R.string.lock_not_same);
                    mLockPatternView.clearPattern();
                    mSelected.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the user to confirm the forgotten-pattern choice; confirming clears the stored pattern
     * and logs the user out.
     */
    private void showConfirmDialog() {

        DialogUtils.showPromptDialog(this, getString(R.string.lock_tip), new OnClickListener() {

            @Override
            public void onClick(View v) {
                logoutUser("");
            }
        });

    }
}
