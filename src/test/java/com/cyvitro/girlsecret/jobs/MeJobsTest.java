/*
 * Drives the app's Me-tab features end to end under Robolectric. Each test sets up server state by
 * making API calls directly as chosen users through the app's own BaseApi against Backend, then
 * launches the app through Host and taps real views. It checks both what the screens show and what
 * Backend's store holds. fresh resets Backend, Host and the preference stores before every test,
 * so no account, photo or saved session carries over. Time moves only through host.run or the main
 * looper idling in call, so network answers and delayed UI steps happen only inside those calls.
 */
package com.cyvitro.girlsecret.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.activity.MessageActivity;
import com.cyvitro.girlsecret.ui.fragment.FriendsDynamicFragment;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivity;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.utils.Pref;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import java.time.Duration;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.Backend;
import standin.Users;

/** The Me tab, albums, messages, message boards and visitors, run through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeJobsTest {
    /**
     * The simulated device, new for each test; every tap, run and top-screen lookup goes through
     * it.
     */
    private Host host;

    @Before
    public void fresh() throws Exception {
        // Resets the server store, so users, posts and visits made by an earlier test no longer
        // exist.
        Backend.reset();
        host = new Host();
        clearAppStores();
    }

    /** Empties the app's preference stores, which its static cache (Pref) keeps from an earlier test in this JVM. */
    static void clearAppStores() throws Exception {
        // Reads Pref's private static map by reflection; if that field is renamed,
        // getDeclaredField throws and every test fails in setup.
        Field cache = Pref.class.getDeclaredField("sPrefs");
        cache.setAccessible(true);
        // Only each cached store's contents are cleared and the map entries stay, so Pref
        // instances already handed out remain usable but empty.
        for (Object p : ((Map<?, ?>) cache.get(null)).values()) ((Pref) p).edit().clear().commit();
    }

    // ---------- jobs ----------

    @Test
    public void meTabShowsMyHeaderGridCountsAndRedDot() {
        // Leaves one unread comment on the post for the post's owner; the session is switched back
        // to her before the app starts.
        signIn("qq-me", "Mimi");
        String subjectId = post("Rain");
        signIn("qq-lily", "Lily");
        call(ParamBuild.create().add("cmd", "Secret.addSubjectComment").add("subjectId", subjectId).add("content", "抱抱"));
        signIn("qq-me", "Mimi");

        Activity main = startMain();
        ImageView tab = main.findViewById(R.id.iv_mine);
        // The tab icon changes only after the unread-count request answers, so this polls for up
        // to 15 s; the assert below then fails with both ids if it never changed.
        waitFor(() -> shadowOf(tab.getDrawable()).getCreatedFromResId() == R.drawable.me_new_message);
        assertEquals(R.drawable.me_new_message, shadowOf(tab.getDrawable()).getCreatedFromResId());

        // Opening the Me tab starts its own loads; run(3) gives them time before the header and
        // badge are read.
        host.tap(R.id.lin_mine);
        host.run(3);
        assertEquals("Mimi", text(main, R.id.tv_username_homeheader));
        assertEquals("1", badge(main, R.string.my_msg));
    }

    @Test
    public void myAlbumTakesPhotosFromThePickerHidesShowsAndDeletesThemAndSheSeesThePublicOnes() throws Exception {
        UserInfo me = signIn("qq-me", "Mimi");
        // the server's reviewers pass her girl-privilege application (no screen of the app does that)
        Users.find(Backend.get().store, me.getUserId()).addProperty("rightStatus", "P");
        // Three photos, so that after picking all three the album holds three rows, one of which
        // is later hidden and one deleted.
        for (int i = 0; i < 3; i++) putPhotoOnDevice("IMG_" + i + ".jpg");

        Activity main = startMain();
        host.tap(R.id.lin_mine);
        host.run(3);
        View strip = main.findViewById(R.id.ll_album_homeheader);
        // The strip's left extension icon opens the photo picker.
        strip.findViewById(R.id.iv_leftext_horizontal_photoview).performClick();
        Activity picker = host.run(1);
        GridView photos = find(picker.getWindow().getDecorView(), GridView.class);
        // Passing a null view selects by position only, picking grid positions 0, 1 and 2.
        for (int i = 0; i < 3; i++) photos.performItemClick(null, i, i);
        // Takes the first view whose text contains this string, here the picker's done button.
        button(picker, "完成").performClick();
        // Uploads finish asynchronously; this polls up to 40 × 0.5 s = 20 s until the server holds
        // three album rows.
        for (int i = 0; i < 40 && albums(me).size() < 3; i++) host.run(0.5);
        assertEquals(3, albums(me).size());
        for (JsonObject a : albums(me)) {
            // Each row's imageSign must name a file stored under the image path, showing the
            // upload reached storage.
            assertNotNull(Backend.get().store.file("cdn.sample-app.example/image/" + a.get("imageSign").getAsString()));
        }
        host.run(3);
        RecyclerView shown = strip.findViewById(R.id.rcv_photoview_horizontal_photoview);
        assertEquals(3, shown.getAdapter().getItemCount());

        // Position 2 is the third tile; tapping it opens the album screen.
        item(shown, 2).performClick();
        Activity album = host.run(3);
        GridView grid = find(album.getWindow().getDecorView(), GridView.class);
        assertEquals(3, grid.getAdapter().getCount());
        // Switches the album grid into edit mode, which shows the per-cell iv_auth and iv_delete
        // controls used next.
        host.tap(R.id.tv_ext);
        host.run(1);
        // Cell 0 gets its visibility toggled and cell 1 is deleted; each needs the confirm dialog
        // before the request goes out.
        grid.getChildAt(0).findViewById(R.id.iv_auth).performClick();
        confirm();
        grid.getChildAt(1).findViewById(R.id.iv_delete).performClick();
        confirm();
        host.run(2);
        assertEquals(2, grid.getAdapter().getCount());
        // Checks the server store rather than the screen, so a UI-only change would fail here.
        assertEquals("P", albums(me).get(0).get("auth").getAsString());
        assertEquals(2, albums(me).size());

        // After the delete only two cells remain, so position 1 is the last one and the viewer
        // shows "2/2".
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Activity look = host.run(2);
        assertEquals("2/2", text(look, R.id.tv_num));

        // Switches the session to the second user without relaunching, so the home page opened
        // next is fetched as her.
        signIn("qq-lily", "Lily");
        Bundle page = new Bundle();
        page.putString("userId", String.valueOf(me.getUserId()));
        ((BaseActivity) look).startFragment(OtherHome.class, page);
        Activity home = host.run(4);
        RecyclerView hers = home.findViewById(R.id.ll_album_homeheader).findViewById(R.id.rcv_photoview_horizontal_photoview);
        // Of the two remaining photos, only one shows to another user.
        assertEquals(1, hers.getAdapter().getItemCount());
        item(hers, 0).performClick();
        Activity other = host.run(3);
        assertEquals("Mimi的相册", text(other, R.id.tv_title));
        assertEquals(1, find(other.getWindow().getDecorView(), GridView.class).getAdapter().getCount());
    }

    @Test
    public void myMessagesListWhatOthersDidAndReadingATabClearsItsCount() {
        // The comment, like and friend invite are three separate events, so the badge first reads
        // 3.
        UserInfo me = signIn("qq-me", "Mimi");
        String subjectId = post("Rain");
        signIn("qq-lily", "Lily");
        call(ParamBuild.create().add("cmd", "Secret.addSubjectComment").add("subjectId", subjectId).add("content", "抱抱"));
        call(ParamBuild.create().add("cmd", "Secret.addLike").add("subjectId", subjectId));
        call(ParamBuild.create().add("cmd", "Friend.invite").add("otherUserId", me.getUserId()));
        signIn("qq-me", "Mimi");

        Activity main = startMain();
        host.tap(R.id.lin_mine);
        host.run(3);
        assertEquals("3", badge(main, R.string.my_msg));
        tapCell(main, R.string.my_msg);
        Activity messages = host.run(3);
        // The comment tab's title carries its count: one comment from the second user.
        assertEquals("评论(1)", text(messages.findViewById(R.id.ll_topic_comment), R.id.tv_topic_name));
        List<String> shown = texts(messages.findViewById(R.id.ll_viewpage));
        assertTrue(shown.toString(), shown.containsAll(List.of("Lily", "抱抱", "Rain")));
        TextView likes = messages.findViewById(R.id.ll_topic_top).findViewById(R.id.tv_topic_no_see_number);
        assertEquals(View.VISIBLE, likes.getVisibility());
        assertEquals("1", likes.getText().toString());

        // Leaving, switching to home and back to Me reloads the counts; reading the comment tab
        // cleared its one item, so 3 − 1 = 2.
        messages.onBackPressed();
        host.run(2);
        host.tap(R.id.lin_home);
        host.run(1);
        host.tap(R.id.lin_mine);
        host.run(3);
        assertEquals("2", badge(main, R.string.my_msg));
    }

    @Test
    public void messageBoardTakesHerMessageAndTheOwnerHidesAndDeletesIt() {
        // The first sign-in only creates the owner's account; the session then belongs to the
        // visitor before the app launches.
        UserInfo me = signIn("qq-me", "Mimi");
        signIn("qq-lily", "Lily");
        Activity main = startMain();
        Activity home = openHomeOf(main, me);
        home.findViewById(R.id.iv_msgboard_homeheader).performClick();
        Activity board = host.run(3);
        assertEquals("她的留爪板", text(board, R.id.tv_title));
        host.tap(R.id.ll_input_fake_msgboard);
        host.run(1);
        // Tapping the fake input must raise the soft keyboard, checked through the shadow
        // InputMethodManager.
        assertTrue(shadowOf(board.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        ViewGroup phrases = board.findViewById(R.id.ll_recommend_msg_msgboard);
        assertTrue(phrases.getChildCount() > 0);
        // Tapping a recommended phrase copies its text into the input field, which the next assert
        // compares.
        phrases.getChildAt(0).performClick();
        String phrase = ((TextView) phrases.getChildAt(0)).getText().toString();
        assertEquals(phrase, text(board, R.id.et_inputarea_msgboard));
        host.tap(R.id.iv_enter_msgboard);
        host.run(3);
        assertEquals("留言成功哒~", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(board.findViewById(R.id.list)).contains(phrase));
        // signIn swaps only the session; the visitor's screens stay open until this backs out to
        // main.
        backToMain();

        signIn("qq-me", "Mimi");
        host.tap(R.id.lin_mine);
        host.run(3);
        main.findViewById(R.id.iv_msgboard_homeheader).performClick();
        Activity mine = host.run(3);
        assertEquals("我的留爪板", text(mine, R.id.tv_title));
        ListView rows = find(mine.findViewById(R.id.list), ListView.class);
        assertTrue(texts(rows).containsAll(List.of("Lily", phrase)));
        // Edit mode shows each row's hide and delete controls.
        host.tap(R.id.tv_ext);
        host.run(1);
        View row = rowWith(rows, phrase);
        row.findViewById(R.id.ll_publicstatus_hide_msgboard).performClick();
        host.run(2);
        // The board holds exactly one message, so row 0 is the one just toggled.
        assertEquals("P", Backend.get().store.table("messageBoard").get(0).get("auth").getAsString());
        assertEquals("公开", text(row, R.id.tv_publicstatus_hide_msgboard));
        row.findViewById(R.id.ll_del_hide_msgboard).performClick();
        host.run(2);
        // Deleting removes the row from the store and from the shown list.
        assertTrue(Backend.get().store.table("messageBoard").isEmpty());
        assertTrue(!texts(rows).contains(phrase));
    }

    @Test
    public void visitorsShowWhoOpenedMyPageWithCountsAndIHideAndRemoveOne() {
        UserInfo me = signIn("qq-me", "Mimi");
        signIn("qq-rose", "Rose");
        // The second user's visit is recorded by calling the home-page API directly, the third
        // user's by opening the page in the app: two visitors.
        call(ParamBuild.create().add("cmd", "Secret.getUserMain2").add("userId", me.getUserId()));
        signIn("qq-lily", "Lily");
        Activity main = startMain();
        openHomeOf(main, me);
        backToMain();

        signIn("qq-me", "Mimi");
        host.tap(R.id.lin_mine);
        host.run(3);
        View strip = main.findViewById(R.id.ll_visit_homeheader);
        assertEquals("2", text(strip, R.id.tv_num_horizontal_photoview));
        RecyclerView visitors = strip.findViewById(R.id.rcv_photoview_horizontal_photoview);
        assertEquals(2, visitors.getAdapter().getItemCount());
        assertTrue(texts(visitors).containsAll(List.of("Lily", "Rose")));
        item(visitors, 1).performClick();
        Activity list = host.run(3);
        assertEquals("我的访客", text(list, R.id.tv_title));
        // Both visits happened during this test, so the total and today's counts are both 2.
        assertEquals("2人", text(list, R.id.tv_all_visit_count_visit));
        assertEquals("2人", text(list, R.id.tv_today_visit_count_visit));
        ListView rows = find(list.findViewById(R.id.list), ListView.class);
        host.tap(R.id.tv_ext);
        host.run(1);
        // One visitor is hidden and the other removed, leaving one stored visit, checked below.
        rowWith(rows, "Lily").findViewById(R.id.ll_publicstatus_hide_msgboard).performClick();
        host.run(2);
        rowWith(rows, "Rose").findViewById(R.id.ll_del_hide_msgboard).performClick();
        host.run(2);
        List<JsonObject> stored = Backend.get().store.table("visit");
        assertEquals(1, stored.size());
        assertEquals("P", stored.get(0).get("auth").getAsString());
        assertTrue(!texts(rows).contains("Rose"));
    }

    @Test
    public void myLettersAndMyFriendsPostsOpenFromTheGrid() {
        signIn("qq-me", "Mimi");
        Activity main = startMain();
        host.tap(R.id.lin_mine);
        host.run(3);
        tapCell(main, R.string.my_letter);
        // host.run returns the topmost activity, here expected to be the letters screen.
        assertTrue(host.run(2) instanceof MessageActivity);
        // Returns to main so the grid is on screen for the next tap.
        back();
        tapCell(main, R.string.my_friends_dynamic);
        Activity posts = host.run(3);
        assertTrue(posts instanceof ReusingActivity);
        assertTrue(((FragmentActivity) posts).getSupportFragmentManager().getFragments().get(0) instanceof FriendsDynamicFragment);
    }

    // ---------- helpers ----------

    private String post(String title) {
        // Reads subjectId from the API answer's res object; if the answer lacks it, get returns
        // null and this throws.
        return call(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", title)
                .add("content", "It rained all day")).res.getAsJsonObject().get("subjectId").getAsString();
    }

    /** Opens a user's home page (OtherHome) from a screen of the app, as its links do. */
    private Activity openHomeOf(Activity from, UserInfo u) {
        Bundle page = new Bundle();
        page.putString("userId", String.valueOf(u.getUserId()));
        ((BaseActivity) from).startFragment(OtherHome.class, page);
        // Four seconds lets OtherHome load its data before the caller reads it.
        return host.run(4);
    }

    private void back() {
        host.top().onBackPressed();
        host.run(1);
    }

    /** Goes back until the main screen shows again. */
    private void backToMain() {
        // Stops after five back steps at most, so a screen that never returns cannot loop forever;
        // it does not assert that main was reached.
        for (int i = 0; i < 5 && !(host.top() instanceof MainActivity); i++) back();
    }

    /** The item view at a position of a RecyclerView (the stand-in lays all out in a scrolling row). */
    private static View item(RecyclerView rv, int position) {
        // Relies on that nesting: the RecyclerView's first child holds a row whose children are
        // the items in order.
        return ((ViewGroup) ((ViewGroup) rv.getChildAt(0)).getChildAt(0)).getChildAt(position);
    }

    /**
     * Cells carry their function's string id as a tag; Integer.equals compares it with the tag
     * object. Only cells currently laid out are searched.
     */
    private static void tapCell(Activity a, int func) {
        GridView grid = a.findViewById(R.id.gv_function_me);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Integer.valueOf(func).equals(grid.getChildAt(i).getTag())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no grid cell " + a.getString(func));
    }

    /**
     * Returns the first laid-out row whose shown texts include the string exactly.
     */
    private static View rowWith(ListView rows, String shown) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(shown)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + shown + " in " + texts(rows));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }


    /** A photo taken on the device: a JPEG in its Pictures folder, entered in the media index as a camera app does. */
    private static void putPhotoOnDevice(String name) throws Exception {
        // mkdirs does nothing if the folder already exists.
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
        File f = new File(dir, name);
        // An RGB type with no alpha channel, which ImageIO's JPEG writer needs.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xf38fb0);
        ImageIO.write(img, "jpg", f);
        ContentValues row = new ContentValues();
        // Only the file path column is filled; the picker has to find the photo by that path.
        row.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** The album rows the server stored for a user, newest first. */
    private static List<JsonObject> albums(UserInfo u) {
        return Backend.get().store.where("album", a -> a.get("ownerUserId").getAsInt() == u.getUserId());
    }

    /** Taps the positive button of the prompt on screen. */
    private void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails if no dialog was ever shown or the latest one is already dismissed.
        assertTrue(d != null && d.isShowing());
        d.findViewById(R.id.positive_btn).performClick();
        host.run(2);
    }

    /**
     * Depth-first in child order, so the first match wins; returns null if nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View button(Activity a, String textStart) {
        ArrayList<View> all = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches by case-insensitive substring, so a longer label containing
        // the text also counts.
        a.getWindow().getDecorView().findViewsWithText(all, textStart, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no " + textStart, !all.isEmpty());
        return all.get(0);
    }

    /** Starts the app from its launcher as a returning user, up to the main screen. */
    private Activity startMain() {
        // Marks the first start as done so launching skips the first-start screens; the key is
        // used as it stands.
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        host.launch();
        // Polls up to 40 × 0.5 s = 20 s for the main screen to become topmost.
        for (int i = 0; i < 40 && !(host.top() instanceof MainActivity); i++) host.run(0.5);
        assertTrue("top: " + host.top(), host.top() instanceof MainActivity);
        // the day's sign-in reminder (after 2 s) and the pop-up ad (after 5 s) come up over the
        // main screen: she closes each with the back key
        host.run(7);
        // Dialogs already closed are skipped; back is sent only to ones still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.onBackPressed();
        }
        host.run(0.5);
        return host.top();
    }

    /** Lets the app run (and the network answer) until the condition holds, 15 s at most. */
    private void waitFor(BooleanSupplier condition) {
        // Polls at most 30 × 0.5 s and returns quietly on timeout, so the caller must assert
        // afterwards.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) host.run(0.5);
    }

    /** The new-message count shown on the Me grid's cell of a function ("" when hidden). */
    private static String badge(Activity a, int func) {
        GridView grid = a.findViewById(R.id.gv_function_me);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (Integer.valueOf(func).equals(cell.getTag())) {
                TextView count = cell.findViewById(R.id.tv_msg_item_func);
                // A hidden count reads as "", not as its stale text.
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        throw new AssertionError("no grid cell " + a.getString(func));
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Signs in through the app's API with a QQ id, names the account and makes it the app's session. */
    public static UserInfo signIn(String qq, String nick) {
        // The access token is a fixed placeholder; the login answer's ext carries the user, which
        // is saved as the app's session.
        ApiResponse login = call(ParamBuild.create().add("cmd", "Secret.login").add("thirdType", "QQ").add("thirdId", qq)
                .add("accessToken", "t").add("sdid", SecretApplication.getInstance().getSDID()).add("ref", "login"));
        Item<UserInfo> info = ResultParser.parse(login.jsonString(), new TypeToken<Item<UserInfo>>() {}.getType());
        UserManager.saveUserInfo(info.ext.getLogin());
        // A new account comes back without the wanted nickname: rename it, then sign in again; the
        // second pass returns without recursing if the rename took.
        if (!nick.equals(info.ext.getLogin().getNickName())) {
            call(ParamBuild.create().add("cmd", "UserQQ.modifyByUser").add("nickName", nick));
            return signIn(qq, nick);
        }
        return info.ext.getLogin();
    }

    public static ApiResponse call(ParamBuild param) {
        // A one-element array lets the anonymous listener hand the answer back out of the
        // callback.
        ApiResponse[] out = new ApiResponse[1];
        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                out[0] = data;
            }

            @Override
            protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                // Any error answer fails the test at once with the command and the server's
                // message.
                throw new AssertionError(param.get("cmd") + ": " + data.errUserMsg);
            }
        });
        // Waits up to 15 s of real time, idling the main looper in 50 ms steps so callbacks posted
        // to the main thread run.
        long end = System.currentTimeMillis() + 15_000;
        while (out[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull("no answer to " + param.get("cmd"), out[0]);
        return out[0];
    }

    /** The texts of the shown TextViews under a view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // isShown also rules out views hidden by any ancestor, not just by their own visibility.
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
