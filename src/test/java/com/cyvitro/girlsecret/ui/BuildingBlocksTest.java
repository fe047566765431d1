package com.cyvitro.girlsecret.ui;

import static com.cyvitro.girlsecret.jobs.MeJobsTest.texts;
import static com.cyvitro.girlsecret.jobs.MeJobsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.fragment.EditUser;
import com.cyvitro.girlsecret.ui.fragment.MySubject;
import com.cyvitro.girlsecret.ui.fragment.Reply;
import com.cyvitro.girlsecret.ui.lock.LockActivity;
import com.cyvitro.girlsecret.ui.lock.LockPatternUtils;
import com.cyvitro.girlsecret.ui.lock.LockPatternView;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivity;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshListView;
import com.cyvitro.girlsecret.utils.Pref;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Backend;

/** Issue 5: the screens' building blocks (ReusingActivity and startFragment, the lists, the gesture lock). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuildingBlocksTest {
    private Host host;

    @Before
    public void fresh() {
        Backend.reset();
        host = new Host();
    }

    /** Me -> edit profile -> nickname: Reply opens with its arguments and its result is what EditUser sends. */
    @Test
    public void startFragmentOpensTheNamedFragmentWithItsArgumentsAndHandsBackItsResult() {
        signIn("qq-rose", "Rose");
        openMine();
        host.tap(R.id.tv_edit_homeheader);
        Activity edit = host.run(2);
        assertTrue(shows(edit, EditUser.class));

        host.tap(R.id.lin_change_name);
        Activity reply = host.run(1);
        assertTrue(shows(reply, Reply.class));
        assertEquals("修改昵称", ((TextView) reply.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) reply.findViewById(R.id.et_content)).setText("Rosy");
        host.tap(R.id.tv_ext);
        assertTrue(reply.isFinishing());
        // the result of the finished screen goes back to the one that asked for it
        shadowOf(edit).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        assertEquals(edit, host.run(3));

        assertEquals("Rosy", ((TextView) edit.findViewById(R.id.et_name)).getText().toString());
        assertEquals("Rosy", UserManager.getUserInfo().getNickName());
        assertEquals("Rosy", Backend.get().store.find("user", "userId", (int) UserManager.getUserId()).get("nickName").getAsString());
    }

    /** Me -> my secrets: the first page, load-more at the list's end, and a pull-to-refresh that brings a new post. */
    @Test
    public void aListLoadsMoreAtItsEndAndRefreshesOnAPull() {
        signIn("qq-rose", "Rose");
        for (int i = 1; i <= 21; i++) post("secret " + i);
        openMine();
        GridView funcs = (GridView) host.top().findViewById(R.id.gv_function_me);
        for (int i = 0; i < funcs.getChildCount(); i++) {
            if (Integer.valueOf(R.string.my_subject).equals(funcs.getChildAt(i).getTag())) {
                funcs.performItemClick(funcs.getChildAt(i), i, i);
            }
        }
        Activity mine = host.run(3);
        assertTrue(shows(mine, MySubject.class));
        PullToRefreshListView ptr = (PullToRefreshListView) mine.findViewById(R.id.list);
        ListView list = ptr.getRefreshableView();
        assertEquals(20, rows(list));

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
        assertEquals(20, rows(list));
        assertTrue(texts(list).toString(), texts(list).contains("a new one"));
    }

    /** The gesture lock over the main screen: a wrong pattern counts down, the right one unlocks, the last wrong try signs out. */
    @Test
    public void theGestureLockChecksThePatternAndCountsTheTries() {
        signIn("qq-rose", "Rose");
        int[] mine = {0, 1, 2, 5, 8};
        int[] other = {0, 3, 6, 7};
        // Setting the pattern, as Setting's "use password" does: drawn twice.
        LockPatternUtils.startLockActivity(SecretApplication.getInstance(), LockActivity.LOCK_TYPE_SETTING);
        Activity set = Robolectric.buildActivity(LockActivity.class,
                shadowOf(SecretApplication.getInstance()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        draw(set, mine);
        draw(set, mine);
        assertTrue(set.isFinishing());
        assertFalse(Account.getInstance(set).getPassword().isEmpty());

        // A minute later the app is started again: the lock comes over the main screen.
        Activity lock = restartAfterAMinute();
        draw(lock, other);
        assertEquals(lock.getString(R.string.lock_wrong_pattern, 4), ((TextView) lock.findViewById(R.id.lock_tip_text)).getText().toString());
        draw(lock, mine);
        assertTrue(lock.isFinishing());
        assertTrue(host.run(1) instanceof MainActivity);
        assertTrue(UserManager.isLogin());

        lock = restartAfterAMinute();
        for (int i = 0; i < 4; i++) draw(lock, other);
        assertTrue(UserManager.isLogin());
        assertEquals(lock.getString(R.string.lock_wrong_pattern, 1), ((TextView) lock.findViewById(R.id.lock_tip_text)).getText().toString());
        draw(lock, other);
        assertTrue(lock.isFinishing());
        assertFalse(UserManager.isLogin());
        assertEquals(lock.getString(R.string.lock_unlock_times_up), ShadowToast.getTextOfLatestToast());
    }

    // ---------- helpers ----------

    private Activity restartAfterAMinute() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 61_000);
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        host.launch();
        for (int i = 0; i < 40 && !(host.top() instanceof LockActivity); i++) host.run(0.5);
        assertTrue("top: " + host.top(), host.top() instanceof LockActivity);
        return host.run(0.5);
    }

    /** Draws through the given cells (row * 3 + column) of the lock screen's pattern view. */
    private static void draw(Activity lock, int... cells) {
        LockPatternView v = (LockPatternView) lock.findViewById(R.id.lock_lpv);
        float w = v.getWidth() / 3f;
        float h = v.getHeight() / 3f;
        assertTrue(w > 0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3) * w + w / 2;
            float y = (cells[i] / 3) * h + h / 2;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger moving slowly (no fling) from one height to another, as fractions of the view's height. */
    private static void swipe(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        int h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * from, 0));
        for (int i = 1; i <= 16; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, h * (from + (to - from) * i / 16), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1800, MotionEvent.ACTION_UP, x, h * to, 0));
    }

    /** A finger pulling the list's top down well past the header, then letting go. */
    private static void pull(PullToRefreshListView ptr) {
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int y = 140; y <= 700; y += 40) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, 700, 0));
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static boolean shows(Activity a, Class<?> fragment) {
        return a instanceof ReusingActivity && fragment.isInstance(((ReusingActivity) a).getSupportFragmentManager().getFragments().get(0));
    }

    /** Starts the app as a returning user and opens the "mine" tab. */
    private void openMine() {
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        host.launch();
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

    /** Signs in through the app's API with a QQ id and makes it the app's session, named as given. */
    private static void signIn(String qq, String nick) {
        ApiResponse login = call(ParamBuild.create().add("cmd", "Secret.login").add("thirdType", "QQ").add("thirdId", qq)
                .add("accessToken", "t").add("sdid", SecretApplication.getInstance().getSDID()).add("ref", "login"));
        Item<UserInfo> info = ResultParser.parse(login.jsonString(), new TypeToken<Item<UserInfo>>() {}.getType());
        UserManager.saveUserInfo(info.ext.getLogin());
        call(ParamBuild.create().add("cmd", "UserQQ.modifyByUser").add("nickName", nick));
    }

}
