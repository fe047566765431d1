/*
 * Drives friend finding, friend requests and other users' pages end to end. Each test first shapes
 * the Backend by signing in as another account and calling the API with it (answerQuiz,
 * Bubble.add, Friend.add). It then signs in as the acting user and moves through the UI with Host.
 * openTab launches the app and picks a tab, and tapMain and closeDialogs clear what pops up over
 * the main screen. The view-search helpers (withTag, findContaining, withText, listRow, rowWith)
 * find targets by tag, text or layout id, and screen() chooses between the front dialog and the
 * top activity. The checks then read the Backend's friend, message, answer and other tables.
 */
package com.cyvitro.girlsecret.jobs;

import static com.cyvitro.girlsecret.jobs.MeJobsTest.texts;
import static com.cyvitro.girlsecret.jobs.MeJobsTest.signIn;
import static com.cyvitro.girlsecret.jobs.MeJobsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.fragment.FriendDetail;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.utils.Pref;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import standin.Users;

/** Finding friends, friend requests and other users' pages, run through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FriendJobsTest {
    /**
     * A fresh Host per test.
     */
    private Host host;

    @Before
    public void fresh() throws Exception {
        // Emptied so that row counts on tables such as friend or message only count this test's
        // rows.
        Backend.reset();
        host = new Host();
        MeJobsTest.clearAppStores();
    }

    // ---------- jobs ----------

    @Test
    public void friendsTabShowsQuizCardThenRowsAndBubbles() {
        UserInfo lily = signIn("qq-lily", "Lily");
        // The first account answers the quiz and posts a bubble, so there is someone to list.
        answerQuiz(0);
        call(ParamBuild.create().add("cmd", "Bubble.add").add("content", "今天好开心"));
        signIn("qq-me", "Me");

        // The acting user has not answered yet, so the tab shows the quiz card instead of the
        // list.
        Activity main = openTab(R.id.lin_friend);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_mainLL_first).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_main_one).getVisibility());

        // After answering, she signs in again and switches tabs away and back, so the tab reloads.
        // The long run lets rows and bubbles arrive.
        answerQuiz(0);
        signIn("qq-me", "Me");
        tapMain(R.id.lin_mine);
        tapMain(R.id.lin_friend);
        host.run(30);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_main_one).getVisibility());
        List<String> bubbles = texts(main.findViewById(R.id.relativl));
        assertTrue("bubbles: " + bubbles, bubbles.contains("今天好开心"));
        View rows = main.findViewById(R.id.listview);
        // The list rows carry their more links.
        assertTrue(texts(rows).toString(), texts(rows).contains("更多"));

        // 冒泡 in the title, then 冒泡 in its menu: write a bubble and send it
        click(withText(main.getWindow().getDecorView(), "冒泡"));
        clickIn(popup(), R.id.tv_maopao);
        type(R.id.ev_write_bubble, "一起去看电影吗");
        host.tap(R.id.tv_ext);
        host.run(2);
        // Exactly one stored bubble has the text sent.
        assertEquals(1, Backend.get().store.where("bubble", b -> b.get("content").getAsString().equals("一起去看电影吗")).size());
        assertTrue(host.top() instanceof MainActivity);
        // a little later (the bubbles are kept 10 s) she comes back to the tab
        sleep(10_000);
        tapMain(R.id.lin_mine);
        tapMain(R.id.lin_friend);
        // the bubbles float up one by one, each after the one before (real time on a busy machine varies)
        for (int i = 0; i < 12 && !texts(main.findViewById(R.id.relativl)).contains("一起去看电影吗"); i++) host.run(5);
        assertTrue(texts(main.findViewById(R.id.relativl)).contains("一起去看电影吗"));
    }

    @Test
    public void usersForOneCriterionOpenHomePages() {
        signIn("qq-lily", "Lily");
        answerQuiz(0);
        // Both accounts get positions close together, so each is near the other. The key is
        // spelled longtitude.
        call(ParamBuild.create().add("cmd", "UserQQ.updatePosition").add("longtitude", "121.47").add("latitude", "31.23"));
        signIn("qq-me", "Me");
        answerQuiz(0);
        call(ParamBuild.create().add("cmd", "UserQQ.updatePosition").add("longtitude", "121.48").add("latitude", "31.225"));
        signIn("qq-me", "Me");
        Activity main = openTab(R.id.lin_friend);
        ViewGroup featureRow = (ViewGroup) listRow(main, 0);

        // The first tile of the features row opens a list titled by that age group.
        click(((ViewGroup) featureRow.findViewById(R.id.ly_friend_show_one)).getChildAt(0));
        assertEquals("00后", title());
        assertTrue(texts(host.top().getWindow().getDecorView()).contains("Lily"));
        click(rowWith("Lily"));
        // Opening a listed user's home page stores a visit row for the acting user.
        assertEquals(1, Backend.get().store.where("visit", v -> v.get("userId").getAsInt() == UserManager.getUserId()).size());
        // The first back leaves the home page, the second the list.
        back();
        back();
        // opened again within the list's cache time
        click(((ViewGroup) featureRow.findViewById(R.id.ly_friend_show_one)).getChildAt(0));
        assertTrue(texts(host.top().getWindow().getDecorView()).contains("Lily"));
        back();

        // she has no portrait: the default head
        ViewGroup tile = (ViewGroup) ((ViewGroup) listRow(main, 1).findViewById(R.id.ly_friend_show_one)).getChildAt(0);
        // The tile's image must come from the default head resource.
        assertEquals(R.drawable.ic_user_head_default, shadowOf(((android.widget.ImageView) tile.getChildAt(0)).getDrawable()).getCreatedFromResId());
        click(withText(listRow(main, 1), "更多"));
        assertTrue(texts(host.top().getWindow().getDecorView()).contains("Lily"));
        back();
        // A Bundle with the same cmd and ownerUserId opens FriendDetail directly.
        Bundle nearby = new Bundle(); // what Nearby's "更多" opens (its row is below the fold)
        nearby.putString("cmd", "Friend.getDistanceList");
        nearby.putString("ownerUserId", String.valueOf(UserManager.getUserId()));
        ((BaseActivity) main).startFragment(FriendDetail.class, nearby);
        host.run(3);
        assertTrue(texts(host.top().getWindow().getDecorView()).contains("Lily"));
        back();

        // The last child of the features row's second strip opens the list of categories.
        ViewGroup more = (ViewGroup) listRow(main, 0).findViewById(R.id.ly_friend_show_two);
        click(more.getChildAt(more.getChildCount() - 1));
        assertTrue(texts(host.top().getWindow().getDecorView()).contains("根据年龄找闺蜜"));
        // the second icon of the age category
        click(((ViewGroup) rowWith("根据年龄找闺蜜").findViewById(R.id.ly_show_one)).getChildAt(1));
        assertEquals("95后", title());
    }


    @Test
    public void shakingFindsSomeoneAndShowsHerCard() {
        signIn("qq-lily", "Lily");
        answerQuiz(0);
        signIn("qq-me", "Me");
        answerQuiz(0);
        signIn("qq-me", "Me");
        openTab(R.id.lin_friend);

        // After a shake, the card shows the user found.
        host.shake();
        host.run(6);
        // the card of the user found, with how alike she is
        assertTrue(texts(screen()).toString(), texts(screen()).contains("相似的闺蜜"));
        // Both accounts chose option 0 on every question, so the similarity is 100%.
        assertTrue(texts(screen()).toString(), texts(screen()).contains("相似度100%"));
    }

    @Test
    public void quizShowsMyFeatureCardThenTheMostSimilarUser() {
        signIn("qq-lily", "Lily");
        answerQuiz(0);
        signIn("qq-me", "Me");
        openTab(R.id.lin_friend);

        // the quiz card's start, then the first answer of each of the eight questions
        tapMain(R.id.tv_begin);
        host.run(2);
        // One pass per question: the first option is clicked and the next question loads.
        for (int i = 0; i < 8; i++) {
            ListView options = host.top().findViewById(R.id.result_list);
            click(options.getChildAt(0));
            host.run(1);
        }
        host.run(3);
        assertTrue(ShadowToast.showedToast(host.top().getString(R.string.feature_answer_finish)));
        // Eight answers stored for the acting user, one per question.
        assertEquals(8, Backend.get().store.where("answer", a -> a.get("ownerUserId").getAsInt() == UserManager.getUserId()).size());

        // back on the Friends tab her own feature card pops up
        assertTrue(host.top() instanceof MainActivity);
        View card = screen();
        assertNotNull("no feature card", card.findViewById(R.id.but_friend));
        host.run(3);
        // Her feature card's button leads to the most similar user, 100% alike for the same reason
        // as with shaking.
        click(card.findViewById(R.id.but_friend));
        host.run(3);
        assertTrue(texts(screen()).toString(), texts(screen()).contains("最相似的闺蜜"));
        assertTrue(texts(screen()).toString(), texts(screen()).contains("相似度100%"));
    }

    @Test
    public void voiceFriendRequestReachesTheOtherAccount() {
        UserInfo lily = signIn("qq-lily", "Lily");
        answerQuiz(0);
        openLilysHomeAsMe();

        host.tap(R.id.ll_but_addfriend_homepage);
        host.run(1);
        // A 3.5-step hold records the voice message, then a short touch follows before it is sent.
        host.hold(R.id.record_view, 3.5);
        host.hold(R.id.record_view, 0.1);
        click(screen().findViewById(R.id.tv_commit));
        host.run(3);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

        // One request, waiting.
        assertEquals(1, friendRows("wait"));
        signIn("qq-lily", "Lily");
        // As the receiver, her friend messages must reference the recorded voice, an .amr file.
        ApiResponse requests = call(ParamBuild.create().add("cmd", "Secret.getSubjectMessageListWithCountByOwner")
                .add("ownerUserId", lily.getUserId()).add("type", "friend"));
        assertTrue(requests.jsonString(), requests.jsonString().contains(".amr"));

        // she listens to it in her friend requests (My friends -> requests -> play)
        openTab(R.id.lin_mine);
        clickGridItem(R.string.my_friend);
        host.tap(R.id.myfriend_title_left);
        host.run(3);
        // The row holding the request's text has a play button, and the player's view must stay on
        // screen.
        click(rowWith("想和你做闺蜜").findViewById(R.id.iv_play));
        host.run(2);
        assertTrue("the voice player closed", screen().findViewById(R.id.image) != null);
    }

    @Test
    public void aGirlsOnlyUserTakesNoRequestFromAnotherSex() {
        UserInfo lily = signIn("qq-lily", "Lily");
        answerQuiz(0);
        // Anti-harassment turned on, plus sex F on her row. The acting user has no girl privilege,
        // so the request is refused before the recorder opens.
        call(ParamBuild.create().add("cmd", "UserSettings.set").add("type", "antiHarass").add("settings", "1"));
        Users.find(Backend.get().store, lily.getUserId()).addProperty("sex", "F");
        openLilysHomeAsMe();

        host.tap(R.id.ll_but_addfriend_homepage);
        host.run(1);
        assertEquals("对方开了防骚扰,只加女生,快去申请你的女生特权吧", ShadowToast.getTextOfLatestToast());
        assertNull(screen().findViewById(R.id.record_view));
    }

    @Test
    public void friendRequestsAcceptedBecomeFriendsOnBothSides() {
        UserInfo lily = signIn("qq-lily", "Lily");
        UserInfo ann = signIn("qq-ann", "Ann");
        signIn("qq-me", "Me");
        // Two requests to the same account, from two senders.
        call(ParamBuild.create().add("cmd", "Friend.add").add("otherUserId", lily.getUserId()).add("content", "做闺蜜吧"));
        signIn("qq-ann", "Ann");
        call(ParamBuild.create().add("cmd", "Friend.add").add("otherUserId", lily.getUserId()).add("content", "我是Ann"));
        signIn("qq-lily", "Lily");

        openTab(R.id.lin_mine);
        clickGridItem(R.string.my_friend);
        host.tap(R.id.myfriend_title_left);
        host.run(3);
        View list = host.top().getWindow().getDecorView();
        assertTrue(texts(list).toString(), texts(list).toString().contains("做闺蜜吧"));
        View meRow = rowWith("做闺蜜吧");
        click(meRow.findViewById(R.id.tv_apply_accept));
        click(rowWith("我是Ann").findViewById(R.id.tv_apply_ignore));
        // Accepting gives two pass rows, one for each side, and the ignored request keeps its row
        // as ignore.
        assertEquals(2, friendRows("pass"));
        assertEquals(1, friendRows("ignore"));
        // she deletes Ann's request (the row's delete button, then yes)
        click(rowWith("我是Ann").findViewById(R.id.ll_deleter));
        clickIn(screen(), R.id.positive_btn);
        assertEquals(host.top().getString(R.string.friend_apply_del_succeed), ShadowToast.getTextOfLatestToast());
        // Deleting the ignored request leaves only the other message.
        assertEquals(1, Backend.get().store.table("message").size());
        assertTrue(!texts(host.top().getWindow().getDecorView()).toString().contains("我是Ann"));

        back();
        host.run(2);
        assertTrue(texts(host.top().getWindow().getDecorView()).toString(), texts(host.top().getWindow().getDecorView()).contains("Me"));
        // she opens her new friend's page, and back in My friends deletes her
        click(rowWith("Me").findViewById(R.id.ll_frienddesc_main));
        // Her new friend's page labels the friendship instead of offering to add.
        assertEquals("已经是闺蜜", ((TextView) host.top().findViewById(R.id.tv_addfriend_homepage)).getText().toString());
        back();
        click(rowWith("Me").findViewById(R.id.ll_deleter));
        clickIn(screen(), R.id.positive_btn);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting the friend removes both pass rows and shows the empty-list text.
        assertEquals(0, friendRows("pass"));
        assertTrue(texts(host.top().getWindow().getDecorView()).contains("你还没有闺蜜哦"));
    }

    @Test
    public void anotherUsersHomePageShowsHerAndRefusesAMissingOne() {
        UserInfo lily = signIn("qq-lily", "Lily");
        answerQuiz(0);
        // A post and one album photo, for the home page to show.
        call(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", "下雨天").add("content", "下了一整天雨").add("anonymous", "N"));
        call(ParamBuild.create().add("cmd", "Albums.add").add("imageSign", "lily-1.jpg"));
        signIn("qq-me", "Me");
        answerQuiz(0);
        signIn("qq-me", "Me");
        openHomeOf("Lily");
        // her photo strip: the last photo opens her album
        click((View) host.top().findViewById(R.id.ll_album_homeheader).findViewById(R.id.tv_more_album).getParent());
        assertEquals("Lily的相册", ((TextView) host.top().findViewById(R.id.tv_title)).getText().toString());
        assertEquals(1, ((com.cyvitro.girlsecret.ui.fragment.BaseGridFragment) ((BaseActivity) host.top()).getSupportFragmentManager()
                .getFragments().get(0)).getGridView().getCount());
        back();
        // she reports her: the report types, then the first
        host.tap(R.id.ll_btn_report_homepage);
        host.run(2);
        // The first entry of the report dialog's list of types.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.run(2);
        assertEquals(host.top().getString(R.string.prosecute_succeed), ShadowToast.getTextOfLatestToast());
        JsonObject report = Backend.get().store.table("prosecute").get(0);
        // The report row targets her user id as a homepage report, with the first type's text.
        assertEquals(String.valueOf(lily.getUserId()), report.get("targetId").getAsString());
        assertEquals("色情低俗", report.get("reportType").getAsString());
        assertEquals("homepage", report.get("targetType").getAsString());
        // she scrolls down past the profile to the posts
        ListView posts = listView(host.top().getWindow().getDecorView());
        // Selecting the first position after the header views scrolls past the profile to the
        // posts.
        posts.setSelection(posts.getHeaderViewsCount());
        host.run(2);
        assertTrue(texts(host.top().getWindow().getDecorView()).toString(),
                texts(host.top().getWindow().getDecorView()).toString().contains("下了一整天雨"));

        host.tap(R.id.ll_but_sendmesg_homepage);
        host.run(1);
        // Messaging is refused until the two are friends.
        assertEquals("添加好友后就可以给她发私信哦", ShadowToast.getTextOfLatestToast());

        Bundle b = new Bundle();
        // No account has this id, so the page reports the user missing.
        b.putString("userId", "999");
        ((BaseActivity) host.top()).startFragment(OtherHome.class, b);
        host.run(3);
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void girlPrivilegeVoiceIsSubmitted() throws Exception {
        signIn("qq-me", "Me");
        openTab(R.id.lin_mine);
        tapMain(R.id.ll_girl_privilege_me);
        host.run(3);
        // The rules page is read straight from the URL the WebView last loaded, so that URL must
        // open from the JVM.
        String rules = shadowOf((android.webkit.WebView) host.top().findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(new String(new java.net.URL(rules).openStream().readAllBytes(), "UTF-8").contains("女生特权"));
        click(withText(host.top().getWindow().getDecorView(), "申请女生特权"));
        // A 4-step hold records the application.
        host.hold(R.id.iv_play, 4);
        // a short touch: she listens to her recording (the player service plays it) before she sends it
        host.hold(R.id.iv_play, 0.1);
        host.run(1);
        assertTrue(SecretApplication.getInstance().getRadioPlayerEngineInterface().isPlaying());
        host.tap(R.id.tv_commit);
        host.run(4);
        assertEquals("语音申请提交成功", ShadowToast.getTextOfLatestToast());
        // After the voice is submitted, her right status reads N, and one sound row is stored.
        assertEquals("N", UserManager.getUserInfo().getRightStatus());
        assertEquals(1, Backend.get().store.table("sound").size());
    }

    // ---------- helpers ----------

    private void clickGridItem(int tag) {
        // Grid items are tagged with the string resource id of their label. The int is boxed, so
        // equals compares two Integers.
        View v = withTag(host.top().getWindow().getDecorView(), tag);
        assertNotNull("no grid item", v);
        // The tagged view must sit directly in an AdapterView, so the click goes through the
        // adapter's position and id.
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) v.getParent();
        int pos = grid.getPositionForView(v);
        grid.performItemClick(v, pos, grid.getItemIdAtPosition(pos));
        host.run(3);
    }

    private static View withTag(View root, Object tag) {
        // Depth-first: the root is checked first, then its children in order. Returns null if
        // nothing is found.
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withTag(((ViewGroup) root).getChildAt(i), tag);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The list row of the top screen that shows a text. */
    private View rowWith(String text) {
        // Climbs from the first TextView containing the text up to the view whose parent is a
        // list, which is the row itself.
        View v = findContaining(host.top().getWindow().getDecorView(), text);
        while (v != null && !(v.getParent() instanceof android.widget.AbsListView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("no row with " + text, v);
        return v;
    }

    private static View findContaining(View root, String text) {
        // Matches on containment, not equality, and visibility is not checked.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findContaining(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        try {
            // Real wall-clock time, not the Looper's. An interrupt becomes an unchecked exception.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void click(View v) {
        // Every click is followed by a run of 3, so the screen it opens is loaded before the next
        // step.
        assertNotNull(v);
        v.performClick();
        host.run(3);
    }

    private void back() {
        host.top().onBackPressed();
        host.run(1);
    }

    private void type(int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
    }

    /** The row at position of the Friends tab's list (features, online, similar, nearby). */
    private View listRow(Activity main, int position) {
        // Rows are found by their ly_friend_show_one strips in layout order, so only rows already
        // laid out count. Row 0 is features and row 1 is online.
        List<View> rows = new ArrayList<>();
        collect(main.findViewById(R.id.listview), R.id.ly_friend_show_one, rows);
        if (rows.size() <= position) throw new AssertionError("no row " + texts(main.findViewById(R.id.listview)));
        return (View) rows.get(position).getParent();
    }

    private static ListView listView(View v) {
        // The first ListView in depth-first order.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listView(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static void collect(View v, int id, List<View> out) {
        // Collects every match, in pre-order, including nested ones.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    private String title() {
        List<String> t = texts(host.top().getWindow().getDecorView());
        // The first text found on the top screen is taken as its title, or an empty string if
        // there is none.
        return t.isEmpty() ? "" : t.get(0);
    }

    private View popup() {
        // The content of the latest popup window the application has shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The root of the dialog in front, or of the top activity. */
    private View screen() {
        Dialog front = null;
        // The last showing dialog in shown order counts as the one in front.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) front = d;
        return front != null ? front.getWindow().getDecorView() : host.top().getWindow().getDecorView();
    }

    /** Me (who has answered the quiz too) opens Lily's home page from the Friends tab. */
    private void openLilysHomeAsMe() {
        signIn("qq-me", "Me");
        // This account answers with option 1, unlike the other account's option 0.
        answerQuiz(1);
        signIn("qq-me", "Me");
        openHomeOf("Lily");
    }

    /** Opens another user's home page the way a list does it: a tap on her avatar in the Friends tab's online row. */
    private Activity openHomeOf(String nick) {
        Activity main = openTab(R.id.lin_friend);
        // The first avatar in the online row, row 1 of the tab's list.
        ViewGroup online = listRow(main, 1).findViewById(R.id.ly_friend_show_one);
        click(online.getChildAt(0));
        assertTrue(texts(host.top().getWindow().getDecorView()).toString(), texts(host.top().getWindow().getDecorView()).contains(nick));
        return host.top();
    }

    private static int friendRows(String status) {
        // Counts friend rows with the given status over the whole table, for both sides.
        return Backend.get().store.where("friend", f -> f.get("status").getAsString().equals(status)).size();
    }

    private void clickIn(View root, int id) {
        click(root.findViewById(id));
    }

    /** The first shown view under root whose text is text. */
    static View withText(View root, String text) {
        // Exact text equality, and only views that are shown count, unlike findContaining.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Answers every quiz question with the given option, through the app's API. */
    static void answerQuiz(int option) {
        // Fetches the question list as the signed-in account.
        ApiResponse q = call(ParamBuild.create().add("cmd", "Friend.getQuestionList"));
        JsonArray answers = new JsonArray();
        for (JsonElement e : q.res.getAsJsonObject().getAsJsonArray("datas")) {
            JsonObject question = e.getAsJsonObject();
            JsonObject a = new JsonObject();
            a.add("questionId", question.get("id"));
            // The option-th option of each question. An index past a question's options throws.
            a.add("answerId", question.getAsJsonArray("options").get(option).getAsJsonObject().get("id"));
            answers.add(a);
        }
        // All answers go in one call as a JSON array of questionId and answerId pairs.
        call(ParamBuild.create().add("cmd", "Friend.addAnswer").add("answers", answers.toString()));
    }

    /** Starts the app from its launcher as a returning user and taps a tab of the main screen. */
    Activity openTab(int tab) {
        // Same start as a returning user: the first-start flag is false, so the launcher reaches
        // the main screen.
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        host.launch();
        // Waits up to 40 half-steps for MainActivity, then clears pop-ups before the tab is
        // tapped.
        for (int i = 0; i < 40 && !(host.top() instanceof MainActivity); i++) host.run(0.5);
        assertTrue("top: " + host.top(), host.top() instanceof MainActivity);
        host.run(1);
        closeDialogs();
        tapMain(tab);
        host.run(2);
        return host.top();
    }

    /** Taps a view of the main screen, once what pops up over it is closed. */
    void tapMain(int id) {
        // the user scrolls it into sight
        View v = host.top().findViewById(id);
        // Scrolls the view into sight, so the tap lands on a visible view.
        if (v != null) v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        // Up to four tries. Each closes the pop-ups first, and host.tap's IllegalStateException is
        // rethrown on the fourth.
        for (int i = 0; ; i++) {
            closeDialogs();
            try {
                host.tap(id);
                break;
            } catch (IllegalStateException e) {
                if (i == 3) throw e;
            }
        }
        host.run(1);
    }

    /** Closes with back what pops up over the main screen (the day's sign-in reminder, the pop-up ad). */
    void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Back is tried first, and a dialog that stays open is then dismissed.
            if (d.isShowing()) d.onBackPressed();
            // one that back does not close, the user closes with its close button
            if (d.isShowing()) d.dismiss();
        }
        // Lets the closed dialogs settle before the next tap.
        host.run(0.5);
    }

}
