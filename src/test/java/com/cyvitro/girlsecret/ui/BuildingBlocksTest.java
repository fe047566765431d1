package com.cyvitro.girlsecret.ui;

import static com.cyvitro.girlsecret.jobs.MeJobsTest.texts;
import static com.cyvitro.girlsecret.jobs.MeJobsTest.call;
import static com.cyvitro.girlsecret.jobs.MeJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.fragment.MySubject;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivity;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshListView;
import com.cyvitro.girlsecret.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;

/** The screens' building blocks: ReusingActivity and startFragment, the lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuildingBlocksTest {
    private Host host;

    @Before
    public void fresh() {
        Backend.reset();
        host = new Host();
    }

    /** Me -> my secrets: the first page, load-more at the list's end, and a pull-to-refresh that brings a new post. */
    @Test
    public void aListLoadsMoreAtItsEndAndRefreshesOnAPull() {
        signIn("qq-rose", "Rose");
        // 21 posts is one more than the first page of 20, so loading more must bring exactly one.
        for (int i = 1; i <= 21; i++) post("secret " + i);
        openMine();
        GridView funcs = (GridView) host.top().findViewById(R.id.gv_function_me);
        for (int i = 0; i < funcs.getChildCount(); i++) {
            // The grid's cells are tagged with their label's string id. performItemClick acts as
            // the tap on the matching cell.
            if (Integer.valueOf(R.string.my_subject).equals(funcs.getChildAt(i).getTag())) {
                funcs.performItemClick(funcs.getChildAt(i), i, i);
            }
        }
        Activity mine = host.run(3);
        assertTrue(shows(mine, MySubject.class));
        PullToRefreshListView ptr = (PullToRefreshListView) mine.findViewById(R.id.list);
        ListView list = ptr.getRefreshableView();
        assertEquals(20, rows(list));

        // Swipes up, at most 20 times, until the last row is visible, the point where the list
        // loads more.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            swipe(ptr, 0.9f, 0.1f);
            host.run(0.2);
        }
        host.run(3);
        assertEquals(21, rows(list));

        post("a new one");
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
            swipe(ptr, 0.1f, 0.9f);
            host.run(0.2);
        }
        pull(ptr);
        host.run(3);
        // A refresh reloads the first page: 20 rows again, with the new post among them.
        assertEquals(20, rows(list));
        assertTrue(texts(list).toString(), texts(list).contains("a new one"));
    }

    // ---------- helpers ----------

    /** A finger moving slowly (no fling) from one height to another, as fractions of the view's height. */
    private static void swipe(View v, float from, float to) {
        // The 16 moves are 100 ms apart over 1.6 s, and the up comes 200 ms after the last, slow
        // enough to be no fling.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        int h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * from, 0));
        for (int i = 1; i <= 16; i++) {
            // Float arithmetic, since to - from is a float: in a 0.9 to 0.1 swipe, move 8 is at
            // 0.5 of the height.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, h * (from + (to - from) * i / 16), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1800, MotionEvent.ACTION_UP, x, h * to, 0));
    }

    /** A finger pulling the list's top down well past the header, then letting go. */
    private static void pull(PullToRefreshListView ptr) {
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        // 15 moves, 40 px apart from 140 to 700, ending 600 px below the down at 100. Each move's
        // time is its y in ms.
        for (int y = 140; y <= 700; y += 40) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, 700, 0));
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static boolean shows(Activity a, Class<?> fragment) {
        // Only the first fragment is checked; an activity with no fragments throws here.
        return a instanceof ReusingActivity && fragment.isInstance(((ReusingActivity) a).getSupportFragmentManager().getFragments().get(0));
    }

    /** Starts the app as a returning user and opens the "mine" tab. */
    private void openMine() {
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        host.launch();
        // Up to 20 s (40 × 0.5 s) for the splash to hand over to the main screen.
        for (int i = 0; i < 40 && !(host.top() instanceof MainActivity); i++) host.run(0.5);
        assertTrue("top: " + host.top(), host.top() instanceof MainActivity);
        host.run(3);
        // the daily sign-in reminder comes up over the main screen; the user closes it
        Dialog remind = ShadowDialog.getLatestDialog();
        if (remind != null && remind.isShowing()) host.tap(R.id.btn_dismiss_signin_remind);
        host.tap(R.id.lin_mine);
        // the header's buttons show once the user's page has come from the server
        for (int i = 0; i < 20; i++) {
            View edit = host.run(0.5).findViewById(R.id.tv_edit_homeheader);
            if (edit != null && edit.isShown()) break;
        }
    }

    private static void post(String title) {
        call(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", title).add("content", title + "!").add("anonymous", "N"));
    }
}
