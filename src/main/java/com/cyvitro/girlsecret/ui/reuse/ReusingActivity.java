package com.cyvitro.girlsecret.ui.reuse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.fragment.BaseFragment;
import com.cyvitro.girlsecret.ui.widget.emojicon.EmojiconEditText;

/**
 * Hosts the one fragment named by an Intent from ReusingActivityHelper, with the Intent's Bundle
 * as the fragment's arguments. Back presses, results of requests the activity itself started
 * and the closing animation are passed on to that fragment.
 */
public class ReusingActivity extends BaseActivity {
    /** Id of the container the fragment lives in; a fixed value so a restored fragment finds it. */
    private static final int CONTAINER_ID = 0x00ff0001;

    /**
     * The hosted fragment, found again or created in onCreate.
     */
    private Fragment mFragment;
    private EmojiconEditText mEditEmoji;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);

        FragmentManager fm = getSupportFragmentManager();
        // After a restart the FragmentManager has already restored the fragment into this
        // container. Adding a new one would stack a second copy on top.
        mFragment = fm.findFragmentById(CONTAINER_ID);
        if (mFragment == null) {
            Intent intent = getIntent();
            Bundle args = intent.getBundleExtra(ReusingActivityHelper.EXTRA_FRAGMENT_ARGS);
            // Fragments read their arguments without a null check, so "no bundle" is an empty one.
            if (args == null) {
                args = new Bundle();
            }
            // The fragment is created by reflection from its class name, so it needs a public
            // no-argument constructor.
            mFragment = Fragment.instantiate(this,
                    intent.getStringExtra(ReusingActivityHelper.EXTRA_FRAGMENT_CLASS), args);
            fm.beginTransaction().add(CONTAINER_ID, mFragment).commit();
        }
    }

    /**
     * The edit field that picks from the emoji panel go into (the last one that got focus).
     */
    public void setEditEmoji(EmojiconEditText editEmoji) {
        mEditEmoji = editEmoji;
    }

    public EmojiconEditText getEditEmoji() {
        return mEditEmoji;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment started itself carry its index in the upper 16 bits and have
        // already been delivered to it by FragmentActivity; the others are passed on here.
        if ((requestCode >> 16) == 0 && mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A BaseFragment may consume back, for example to step back in its own content. The activity
     * closes only if it declines.
     */
    @Override
    public void onBackPressed() {
        if (mFragment instanceof BaseFragment && ((BaseFragment) mFragment).interceptOnBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The order matters: a transition set with overridePendingTransition applies only when it
        // is called right after finish().
        super.finish();
        // Lets the fragment set the closing transition (BaseFragment: push_out / push_right_out).
        if (mFragment instanceof FragmentAnimation) {
            ((FragmentAnimation) mFragment).onFinish();
        }
    }
}
