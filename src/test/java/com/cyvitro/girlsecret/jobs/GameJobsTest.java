/*
 * Drives the app under Robolectric through its own screens (the flower-fairy page, tasks, daily
 * sign-in, rankings and the popup ad) and then checks both what the screens show and the rows the
 * Backend keeps in its store tables. Before each test, fresh resets the Backend and the signed-in
 * session. A test then signs in through the server sign-in and sets up server state with direct
 * API calls (api, finishBeginnerTask). It reaches screens from the Me tab header, and every wait
 * goes through until, which pumps the Host in 0.2 steps. The screen helpers always read the Host's
 * top activity, and its fragment in one fixed container.
 */
package com.cyvitro.girlsecret.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.dialog.AdDialogFragment;
import com.cyvitro.girlsecret.ui.dialog.SignInRemindDialog;
import com.cyvitro.girlsecret.ui.fragment.AwardWebView;
import com.cyvitro.girlsecret.ui.fragment.BaseWebView;
import com.cyvitro.girlsecret.ui.fragment.FlowerFaery;
import com.cyvitro.girlsecret.ui.fragment.FlowerFearyList;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.fragment.SignInFragment;
import com.cyvitro.girlsecret.ui.fragment.Task;
import com.cyvitro.girlsecret.utils.Pref;
import com.google.gson.JsonObject;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Backend;

/** The flower game, tasks, daily sign-in, rankings and pop-ups, each through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameJobsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test drives its own Host.
     */
    private final Host host = new Host();

    /**
     * The order matters: the Backend is emptied first, then the session kept in UserManager's
     * statics is dropped, then MeJobsTest's store-clearing helper runs, so no user, token or saved
     * flag from an earlier test survives.
     */
    @Before
    public void fresh() throws Exception {
        Backend.reset();
        UserManager.logout();
        MeJobsTest.clearAppStores();
    }

    @Test
    public void flowerFairyPageShowsLevelDewDailyTasksAndItsMenu() {
        signIn("qq-fairy");
        finishBeginnerTask();
        tapOnMeTab(R.id.ll_develop_homeheader);
        open(FlowerFaery.class);
        // The task-out view turning visible is the sign that the page's own request has answered;
        // the assertions after it read what that answer filled in.
        until(() -> view(R.id.tv_flower_task_out).getVisibility() == View.VISIBLE, 10);

        // the page's own request collected the beginner task's 30 dew beside the sign-in's 10: level 0, 40 of 100
        assertEquals(40, me().get("dew").getAsInt());
        assertEquals("0", text(R.id.tv_flowerfa_lever_wing));
        assertEquals("(40/100)", text(R.id.tv_flowerfa_lever_next));
        assertEquals("10", text(R.id.tv_flowerfa_rain_rian));
        // Six task rows are expected in the flower page's task strip.
        assertEquals(6, ((ViewGroup) view(R.id.tv_flower_task)).getChildCount());
        // At level 0 the WebView is loaded with the flower_lev1 asset.
        assertEquals("file:///android_asset/flower_lev1.html", shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
        // the page loaded: the flower shows
        assertEquals(View.VISIBLE, view(R.id.rl_flowerfae_flower).getVisibility());

        // Each menu entry opens its own screen; back() finishes that screen so the next menu()
        // call finds the flower page's tv_topic_name on top again.
        menu(R.id.ll_flowerfae_popupw_rank);
        open(FlowerFearyList.class);
        assertEquals("花仙子养成排行榜", text(R.id.tv_title));
        back();
        menu(R.id.ll_flowerfae_popupw_rule);
        open(BaseWebView.class);
        assertEquals(Constants.Fairy_Rules_URL, shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
        back();
        menu(R.id.ll_flowerfae_popupw_task);
        open(Task.class);
    }

    @Test
    public void aTaskIsAcceptedItsGoOpensTheScreenThatDoesItAndWhenDoneShowsItsReward() {
        signIn("qq-task");
        tapOnMeTab(R.id.ll_task_homeheader);
        open(Task.class);
        // The task list comes from the server, so the test waits until the beginner task's name is
        // shown before it taps that row's button.
        until(() -> find(host.top().getWindow().getDecorView(), "新手任务") != null, 10);
        taskRow("新手任务").findViewById(R.id.tv_task_button).performClick();
        until(() -> stepRow("签到一次") != null, 10);
        // Accepting the task stores exactly one userTask row, and its steps start at 0/1.
        assertEquals(1, Backend.get().store.table("userTask").size());
        View sign = stepRow("签到一次");
        assertEquals("0/1", ((TextView) sign.findViewById(R.id.tv_task_number)).getText().toString());
        assertEquals("去完成", ((TextView) sign.findViewById(R.id.tv_task_state)).getText().toString());

        // the other two steps are done elsewhere in the app (profile, quiz); "go" on the sign-in step does the last
        api("UserQQ.modifyByUser", "headImageSign", "head.png");
        api("Friend.addAnswer", "answers", "[{\"questionId\":\"1\",\"answerId\":\"11\"}]");
        // Tapping the unfinished sign-in step's row opens the sign-in screen, where the third step
        // is done through the UI.
        sign.performClick();
        open(SignInFragment.class);
        until(() -> ((TextView) view(R.id.tv_signin)).hasOnClickListeners(), 10);
        view(R.id.tv_signin).performClick();
        until(() -> "今日已签到".equals(text(R.id.tv_signin)), 10);
        // Two backs close the sign-in screen and the task list. The task list is then opened
        // again, and its fresh load is where the completion dialog appears.
        back();
        back();
        tapOnMeTab(R.id.ll_task_homeheader);
        open(Task.class);
        until(() -> dialogText("新手任务已完成") != null, 10);
        assertEquals("恭喜！新手任务已完成\n 获得20金币，30雨露，开启花仙子！ ", dialogText("新手任务已完成"));
        // The button text of the beginner row changes to the task_done_button string once the
        // server reports the task finished, and the stored status turns to Y.
        until(() -> taskRow("新手任务") != null && getString(R.string.task_done_button)
                .equals(((TextView) taskRow("新手任务").findViewById(R.id.tv_task_button)).getText().toString()), 10);
        assertEquals("Y", Backend.get().store.table("userTask").get(0).get("status").getAsString());
    }

    @Test
    public void signingInFromTheMeTabMarksTodayAndShowsTheReward() {
        signIn("qq-sign");
        tapOnMeTab(R.id.ll_sign_homeheader);
        open(SignInFragment.class);
        // The sign-in button gets its click listener only after the page's data has loaded, so
        // tapping earlier would do nothing.
        until(() -> ((TextView) view(R.id.tv_signin)).hasOnClickListeners(), 10);
        // One page is expected in the sign-in view pager.
        assertEquals(1, ((ViewGroup) view(R.id.vp_viewpager)).getChildCount());
        view(R.id.tv_signin).performClick();
        until(() -> "今日已签到".equals(text(R.id.tv_signin)), 10);

        assertEquals(1, Backend.get().store.table("sign").size());
        assertEquals("签到成功\n获得 5金币 10雨露", dialogText("签到成功"));
        assertEquals("明日签到奖励", text(R.id.tv_time));
        assertEquals("5x2", text(R.id.tv_gold));
        assertEquals("10x2", text(R.id.tv_rain));
        // The app records the sign-in day under AllSignInData. The check formats today's date as
        // yyyyMMdd in the device's default time zone, for example 20240105 with no separators.
        assertTrue(Pref.getUser().getString("AllSignInData", "").contains(
                new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())));
    }

    @Test
    public void theMainScreenRemindsToSignAndASecondSignInTheSameDayIsRefused() {
        signIn("qq-remind");
        startMain();
        // on the day's first start the girl-privilege offer comes first, the reminder a minute later
        until(() -> ShadowDialog.getLatestDialog() instanceof SignInRemindDialog
                && ShadowDialog.getLatestDialog().isShowing(), 75);
        // The reminder dialog's sign-in button leads to the sign-in screen, which signs in on its
        // own, so no tap on tv_signin is needed before the success dialog shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_signin_remind).performClick();
        open(SignInFragment.class);
        until(() -> dialogText("签到成功") != null, 10);

        assertEquals(1, Backend.get().store.table("sign").size());
        until(() -> "今日已签到".equals(text(R.id.tv_signin)), 10);
        // The second tap on an already-signed day only shows the signin_twice toast. The sign
        // table keeps its single row from before.
        view(R.id.tv_signin).performClick();
        assertEquals(getString(R.string.signin_twice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rankingsListUsersByCoinsAndTasksAndARowOpensHerHome() {
        // The second user signs in once, which gives her 5 coins. The first user also finishes the
        // beginner task, for 20 coins plus the 5 from its sign-in step. That gives the 25 and 5 in
        // the gold board below.
        signIn("qq-second");
        api("Secret.addUserSign");
        int second = UserManager.getUserId();
        UserManager.logout();
        signIn("qq-first");
        finishBeginnerTask();

        tapOnMeTab(R.id.ll_gold_homeheader);
        open(AwardWebView.class);
        assertEquals(Constants.Award_URL, shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
        assertEquals("我的金币", text(R.id.tv_title));
        // iv_ext opens a popup window, and half a second of Host time lets it show before its
        // entry is tapped.
        view(R.id.iv_ext).performClick();
        host.run(0.5);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_flowerfae_popupw_task).performClick();
        open(FlowerFearyList.class);
        until(() -> rows().size() == 2, 10);
        assertEquals("金币财富榜", text(R.id.tv_title));
        // Row 0 is the first user with 25 coins and row 1 the second user with 5, so the board
        // sorts by coins, highest first.
        assertEquals("25", ((TextView) rows().get(0).findViewById(R.id.tv_list_gold)).getText().toString());
        assertEquals("5", ((TextView) rows().get(1).findViewById(R.id.tv_list_gold)).getText().toString());
        // Tapping the second user's row opens her home page with her id as the userId argument.
        rows().get(1).performClick();
        OtherHome home = open(OtherHome.class);
        assertEquals(String.valueOf(second), home.getArguments().getString("userId"));
        // Three backs close OtherHome, the gold board and the coin web page, leaving the main
        // screen for the next tapOnMeTab.
        back();
        back();
        back();

        // the tasks board, from the task list's title
        tapOnMeTab(R.id.ll_task_homeheader);
        open(Task.class);
        view(R.id.tv_ext).performClick();
        open(FlowerFearyList.class);
        // Only the first user finished a task, so the tasks board holds one row.
        until(() -> rows().size() == 1, 10);
        assertEquals("已完成1个任务", ((TextView) rows().get(0).findViewById(R.id.tv_talsent_task)).getText().toString());
    }

    @Test
    public void thePopupAdShowsOnceThenNotAgainBeforeItsInterval() {
        signIn("qq-ad");
        MainActivity main = startMain();
        // The ad shows as a dialog fragment once the ad request answers. The picture then loads on
        // its own, hence the second wait.
        until(() -> ad(main) != null && ad(main).getView() != null, 15);
        ImageView image = (ImageView) ad(main).getView().findViewById(R.id.iv_image_ad);
        until(() -> image.getDrawable() != null, 10);
        // Showing the ad stores a next-show time after now, which is what keeps the ad away on the
        // second start below.
        assertTrue(Pref.get().getLong("popupAdDialogNextTime", 0) > System.currentTimeMillis());
        ad(main).getView().findViewById(R.id.iv_close).performClick();
        // After the close tap, one second of Host time lets the fragment be removed, so ad() finds
        // no fragment under its tag.
        host.run(1);
        assertNull(ad(main));

        main.finish();
        // A fresh main screen within the interval is given 8 seconds and must not show the ad.
        MainActivity again = startMain();
        host.run(8);
        assertNull(ad(again));
    }

    @Test
    public void aPopupAdWithoutAPictureShowsNothing() {
        // The popup-ad answer is changed to carry an empty image, and the main screen must then
        // stay on top with no ad fragment.
        Backend.get().edit("Secret.getPopupAd", res -> res.addProperty("image", ""));
        signIn("qq-ad");
        MainActivity main = startMain();
        host.run(8);
        assertNull(ad(main));
        assertTrue(host.top() == main);
    }

    @Test
    public void theFlowerPageShowsNoDewWhenTheAnswerHasNone() {
        signIn("qq-fairy");
        finishBeginnerTask();
        // With dewCount taken out of the reward answer, the dew field shows 0 rather than staying
        // empty or failing.
        Backend.get().edit("Secret.getFlowerFairyReward", res -> res.getAsJsonObject("reward").remove("dewCount"));
        tapOnMeTab(R.id.ll_develop_homeheader);
        open(FlowerFaery.class);
        until(() -> view(R.id.tv_flower_task_out).getVisibility() == View.VISIBLE, 10);
        assertEquals("0", text(R.id.tv_flowerfa_rain_rian));
    }

    // ---------- helpers ----------

    /** Signs a new user in through the app's own server sign-in (what the QQ button ends in). */
    private void signIn(String qq) {
        // The QQ id passed in identifies the user, so a new id makes a new account and a repeated
        // id signs the same user in again.
        UserManager.loginWithServer(RuntimeEnvironment.getApplication(), SHARE_MEDIA.QQ, "token", "", qq, "", "");
        until(UserManager::isLogin, 15);
    }

    /** The beginner task done through the app's API: taken, a sign-in, a head image and the quiz. */
    private void finishBeginnerTask() {
        // The task is taken first, then its three steps (a sign-in, a head image and a quiz
        // answer) are done, the same steps aTaskIsAccepted... does partly through the UI.
        api("UserTask.addTask", "taskId", "1");
        api("Secret.addUserSign");
        api("UserQQ.modifyByUser", "headImageSign", "head.png");
        api("Friend.addAnswer", "answers", "[{\"questionId\":\"1\",\"answerId\":\"11\"}]");
    }

    /** The main screen after the guide (the app's own first-start flag). */
    private MainActivity startMain() {
        // Clearing the first-start flag makes launch skip the guide, so MainActivity becomes the
        // top activity within the wait.
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        host.launch();
        until(() -> host.top() instanceof MainActivity, 20);
        return (MainActivity) host.top();
    }

    /** Taps an entry of the Me tab's header (dialogs the main screen may show meanwhile are left alone). */
    private void tapOnMeTab(int id) {
        // A main screen already on top is reused. Otherwise one is started, which also covers
        // tests that never called startMain.
        if (!(host.top() instanceof MainActivity)) startMain();
        view(R.id.lin_mine).performClick();
        until(() -> view(id) != null && view(id).isShown(), 10);
        view(id).performClick();
    }

    /** Opens the flower page's menu and taps one of its entries. */
    private void menu(int entry) {
        // The menu trigger only exists once the flower page has been laid out, so its presence is
        // awaited first.
        until(() -> host.top() != null && host.top().findViewById(R.id.tv_topic_name) != null, 10);
        host.top().findViewById(R.id.tv_topic_name).performClick();
        // Half a second of Host time lets the popup window show. The latest popup is then asserted
        // to be showing before its entry is tapped.
        host.run(0.5);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(entry).performClick();
    }

    private static AdDialogFragment ad(FragmentActivity a) {
        // The ad fragment is looked up by its canonical class name used as a tag. The result is
        // null before it is added and after it is dismissed.
        return (AdDialogFragment) a.getSupportFragmentManager().findFragmentByTag(AdDialogFragment.class.getCanonicalName());
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(Class<T> cls) {
        // The wait also needs getView() to be non-null, so callers can read views of the returned
        // fragment at once. The cast matches the isInstance check.
        until(() -> cls.isInstance(screen()) && screen().getView() != null, 10);
        return (T) screen();
    }

    private Fragment screen() {
        Activity a = host.top();
        // The result is null when the top activity is missing or is not a FragmentActivity, which
        // lets open() keep waiting instead of throwing.
        return a instanceof FragmentActivity ? ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(0x00ff0001) : null;
    }

    private View view(int id) {
        return host.top().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The shown task row (task_item_page) of the named task, or null. */
    private View taskRow(String name) {
        // This walks up from the matching visible TextView until a view holds ll_task_item. It
        // returns null when the text is not shown or no ancestor holds that id.
        View v = find(host.top().getWindow().getDecorView(), name);
        while (v != null && v.findViewById(R.id.ll_task_item) == null) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** The shown sub-task row (ll_main of task_item_item_page) of the named step, or null. */
    private View stepRow(String name) {
        View v = find(host.top().getWindow().getDecorView(), name);
        while (v != null && v.getId() != R.id.ll_main) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /**
     * Finishing the top activity and running one second lets the activity below come back to the
     * top before the next step reads host.top().
     */
    private void back() {
        host.top().finish();
        host.run(1);
    }

    /** The ranking rows on screen. */
    private List<View> rows() {
        // Each row found is the parent of a view whose own id is ll_flower_main, so clicks go to
        // the whole row.
        List<View> out = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // findViewById returns the view itself when the id is its own. In that case the search
        // does not descend into it, so a row is never added twice.
        if (v.findViewById(R.id.ll_flower_main) == v) {
            out.add((View) v.getParent());
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static TextView find(View v, String text) {
        // Only a shown TextView with exactly this text matches, searched depth first. A hidden
        // copy of the same text is skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The text of a shown dialog that contains the given words, or null. */
    private static String dialogText(String words) {
        // Dialogs without a window are skipped. The full text of the first TextView containing the
        // words is returned, so callers can compare the whole message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() == null) continue;
            String t = containing(d.getWindow().getDecorView(), words);
            if (t != null) return t;
        }
        return null;
    }

    private static String containing(View v, String words) {
        // Unlike find, this match is a substring one and does not require the view to be shown.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = containing(((ViewGroup) v).getChildAt(i), words);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * This reads the signed-in user's stored record, for example the dew count the flower test
     * checks as 40.
     */
    private JsonObject me() {
        return Backend.get().store.find("user", "userId", UserManager.getUserId());
    }

    /** One of the app's own API calls (BaseApi, as the signed-in user), answered by the stand-in. */
    private void api(String cmd, String... kv) {
        // kv holds key and value pairs in turn. An odd count makes kv[i + 1] go out of range.
        ParamBuild p = ParamBuild.create().add("cmd", cmd);
        for (int i = 0; i < kv.length; i += 2) p.add(kv[i], kv[i + 1]);
        // A one-element array lets the anonymous listener set the flag. Only a successful answer
        // sets it, so a failed call ends in until's assertion after its deadline.
        boolean[] done = {false};
        BaseApi.requestApi(p, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                done[0] = true;
            }
        });
        until(() -> done[0], 15);
    }

    /** Runs the app until cond holds; answers come in real time, so the wait is in real seconds. */
    private void until(BooleanSupplier cond, double seconds) {
        // The deadline is seconds × 2000 ms of wall time, so until(…, 10) waits up to 20 s and
        // until(…, 75) up to 150 s. The condition is evaluated once more for the assertion.
        long end = System.currentTimeMillis() + (long) (seconds * 2000);
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) host.run(0.2);
        assertTrue("not within " + seconds + " s", cond.getAsBoolean());
    }
}
