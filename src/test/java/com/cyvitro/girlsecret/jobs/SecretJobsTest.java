/*
 * Drives the secret and diary screens through Robolectric: the category feed, rows of a list,
 * publishing, reading and acting on a post, topics with their photo album, the user's own lists,
 * and links and notification taps into a running or closed main screen. The screen and wait
 * helpers (signIn, open, fragment, next, run, waitText, call, upload, start, back, inWindows and
 * host) come from SecretScreens by static import. This class adds ways to seed posts and comments
 * through call, row readers that build rows through a page's adapter, and builders for link and
 * push intents. Tests seed data as one user, sign in as another, act on the screens and then count
 * or read rows in the Backend's store tables.
 */
package com.cyvitro.girlsecret.jobs;

import static com.cyvitro.girlsecret.jobs.SecretScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.net.Uri;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.fragment.BaseWebView;
import com.cyvitro.girlsecret.ui.fragment.Diary;
import com.cyvitro.girlsecret.ui.fragment.MeMessage;
import com.cyvitro.girlsecret.ui.fragment.SignInFragment;
import com.tencent.android.tpush.XGPushManager;
import com.cyvitro.girlsecret.ui.activity.SearchUserActivity;
import com.cyvitro.girlsecret.ui.fragment.SubjectDetail;
import com.cyvitro.girlsecret.ui.fragment.TopicTheme;
import com.cyvitro.girlsecret.ui.fragment.TopicList;
import com.cyvitro.girlsecret.ui.fragment.SelectTopic;
import com.cyvitro.girlsecret.ui.fragment.FriendsDynamicFragment;
import com.cyvitro.girlsecret.ui.fragment.TopicImageList;
import com.cyvitro.girlsecret.utils.Pref;
import org.robolectric.RuntimeEnvironment;
import com.cyvitro.girlsecret.ui.fragment.CreateSubject;
import com.cyvitro.girlsecret.ui.fragment.MySubject;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.ui.fragment.Temperature;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import com.cyvitro.girlsecret.model.Comment;
import com.cyvitro.girlsecret.ui.widget.pulltorefresh.PullToRefreshPinnedListView;
import com.cyvitro.girlsecret.model.Subject;
import com.cyvitro.girlsecret.ui.fragment.BaseListFragment;
import com.cyvitro.girlsecret.ui.fragment.SubjectPager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.fragment.GirlSecret;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/** The secret and diary feed, publishing, reading and topics, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SecretJobsTest {

    /**
     * Before each test, the Backend is emptied, the session is dropped and host is replaced, so
     * every test starts signed out with an empty server.
     */
    @Before
    public void freshServer() {
        Backend.reset();
        // the app's session outlives a test in its statics: a fresh device
        UserManager.logout();
        // host is assigned a new Host, so activities started in an earlier test are not what next
        // or host.top see.
        host = new Host();
    }

    /**
     * Each post is non-anonymous, and its content is its title plus " content here". Detail
     * screens are later recognised by that text, for example "Liked one content here".
     */
    private static void post(String title, String topic) {
        call(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", title).add("content", title + " content here")
                .add("topicName", topic).add("anonymous", "N").add("auth", "O"));
    }

    /** Titles of the posts a list page holds, in order (recommended-topic rows left out). */
    private static List<String> titles(BaseListFragment page) {
        List<String> out = new ArrayList<>();
        // Rows that are not Subject, such as the list of recommended topics, are skipped, so
        // indexes here differ from adapter positions.
        for (Object o : rows(page)) if (o instanceof Subject) out.add(((Subject) o).title);
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Object> rows(BaseListFragment page) {
        // The double cast through the raw List lets the mixed rows of getDatas be read as plain
        // objects, whatever the element type is declared as.
        return (List<Object>) (List) page.getDatas();
    }

    /**
     * The SubjectPager is found among the home's child fragments by its tag, such as 热门 or 情感. A
     * missing page fails the test with the tag named.
     */
    private static SubjectPager page(GirlSecret home, String tag) {
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof SubjectPager && tag.equals(((SubjectPager) f).tag)) return (SubjectPager) f;
        }
        throw new AssertionError("no page " + tag);
    }

    @Test
    public void homeFeedByCategory() {
        signIn("feed-1");
        // The twenty Old posts go first, so First rain is the 21st post and the like below on
        // subjectId 21 makes it the hottest in the 情感 feed.
        for (int i = 1; i <= 20; i++) post("Old " + i, "异地恋");
        post("First rain", "暗恋那些事");
        post("Second snow", "分手以后");
        call(ParamBuild.create().add("cmd", "Secret.addLike").add("subjectId", 21));
        Activity a = open(GirlSecret.class, null);
        GirlSecret home = fragment(a);
        run(2);
        // the hot page: the banner from the server and today's topic
        SubjectPager hot = page(home, "热门");
        // The ternary turns "the banner adapter has at least one page" into 1, so any positive
        // count passes.
        assertEquals(1, ((ViewPager) hot.getListView().findViewById(R.id.view_pager)).getAdapter().getCount() > 0 ? 1 : 0);
        assertTrue(rows(hot).stream().anyMatch(d -> d instanceof Subject && ((Subject) d).isTodayTopic));
        // the 情感 tab: its slogan, topics, recommended topics and rows, hottest first
        ((ViewGroup) a.findViewById(R.id.hsv_content)).getChildAt(2).performClick();
        // The tap on child 2 of hsv_content, the third tab, must move the pager to item 2, where
        // the 情感 page lives.
        run(1);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        SubjectPager love = page(home, "情感");
        View loveView = love.getView();
        assertTrue(waitText(loveView, "说出你心里的那个人"));
        assertTrue(waitText(loveView, "First rain"));
        assertEquals("First rain", titles(love).get(0));
        // The recommended topics are one row whose data is a List. Its index is found and its view
        // is built through the page adapter to read its texts.
        int rec = rows(love).indexOf(rows(love).stream().filter(d -> d instanceof List).findFirst().get());
        assertTrue(texts(love.getAdapter().getView(rec, null, love.getListView())).contains("# 异地恋 #"));
        // sort by new
        loveView.findViewById(R.id.iv_order).performClick();
        run(2);
        assertEquals("Second snow", titles(love).get(0));
        // After sorting by new, the first page holds 20 of the 22 posts, newest first.
        assertEquals(20, titles(love).size());
        // load more
        ListView list = love.getListView();
        // The last adapter position is taken as the load-more row, and clicking it fetches the
        // remaining 2, for 22 in all.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        run(2);
        assertEquals(22, titles(love).size());
    }

    /** A row whose answer has no picture list and no heat still takes a like and a share. */
    @Test
    public void aRowWithoutPicturesOrHeatTakesALikeAndAShare() {
        signIn("bare-author");
        post("Bare one", "暗恋那些事");
        signIn("bare-reader");
        // The list answer is changed before the page opens: images is removed and hotValue becomes
        // an empty string for every post it holds.
        Backend.get().edit("Secret.getSubjectListWithCount", res -> {
            for (JsonElement s : res.getAsJsonArray("datas")) {
                s.getAsJsonObject().remove("images");
                s.getAsJsonObject().addProperty("hotValue", "");
            }
        });
        // The page is opened on its own with index 1.
        Activity a = open(SubjectPager.class, args("index", 1));
        SubjectPager page = fragment(a);
        assertTrue(waitText(page.getView(), "Bare one"));
        View bare = row(page, "Bare one");
        bare.findViewById(R.id.iv_top).performClick();
        run(1);
        assertEquals(1, stored("subjectLike"));
        bare.findViewById(R.id.iv_share).performClick();
        run(0.5);
        assertEquals(a.getString(R.string.share_remind), ShadowToast.getTextOfLatestToast());
    }

    /** Rows of a list page as the user sees them: the row view of the post with the title. */
    private static View row(BaseListFragment page, String title) {
        // The row view is built fresh by the adapter with no convert view, so clicks act on that
        // view's own listeners and the text checks read what it was bound with.
        List<Object> rows = rows(page);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof Subject && title.equals(((Subject) rows.get(i)).title)) {
                // The adapter position used is the position in getDatas, including rows that are
                // not posts.
                return page.getAdapter().getView(i, null, page.getListView());
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(page));
    }

    /**
     * This counts the rows of a store table, for example subjectLike after likes and dislikes.
     */
    private static long stored(String table) {
        return Backend.get().store.table(table).size();
    }

    @Test
    public void actOnAPostRow() {
        // signIn returns the user id, kept here to check the userId argument of the author's home
        // page.
        int author = signIn("row-author");
        post("Liked one", "暗恋那些事");
        post("Disliked one", "分手以后");
        signIn("row-reader");
        Activity a = open(SubjectPager.class, args("index", 1));
        SubjectPager page = fragment(a);
        assertTrue(waitText(page.getView(), "Liked one"));
        View liked = row(page, "Liked one");
        liked.findViewById(R.id.iv_top).performClick();
        View disliked = row(page, "Disliked one");
        // A dislike is stored in the same subjectLike table as a like, so the two taps give 2
        // rows, and the counts read 1 and -1.
        disliked.findViewById(R.id.iv_down).performClick();
        run(1);
        assertEquals("1", ((TextView) liked.findViewById(R.id.tv_like_num)).getText().toString());
        assertEquals("-1", ((TextView) disliked.findViewById(R.id.tv_like_num)).getText().toString());
        assertEquals(2, stored("subjectLike"));
        // a second tap opens the heat history
        liked.findViewById(R.id.iv_top).performClick();
        // A second tap on the same row's like button does not like again. Instead it opens a new
        // activity holding the Temperature fragment.
        Activity heat = next(a);
        assertTrue(fragment(heat) instanceof Temperature);
        // share opens the share board
        liked.findViewById(R.id.iv_share).performClick();
        run(0.5);
        assertEquals(a.getString(R.string.share_remind), ShadowToast.getTextOfLatestToast());
        // the author's home page, the post
        liked.findViewById(R.id.iv_head).performClick();
        Activity home = next(a);
        assertTrue(fragment(home) instanceof OtherHome);
        // The author's home page gets the author's id, as a string, in its userId argument.
        assertEquals(String.valueOf(author), fragment(home).getArguments().getString("userId"));
        liked.performClick();
        Activity detail = next(a);
        assertTrue(waitText(detail.getWindow().getDecorView(), "Liked one content here"));
    }

    @Test
    public void publishASecret() {
        signIn("writer");
        // isDiary false opens the publisher for a secret. tv_ext is its send button, and it
        // refuses empty text with a toast.
        Activity a = open(CreateSubject.class, args("isDiary", false));
        View v = a.getWindow().getDecorView();
        // empty text is refused
        v.findViewById(R.id.tv_ext).performClick();
        run(0.5);
        assertEquals("标题内容不能为空", ShadowToast.getTextOfLatestToast());
        // a second topic takes the place of the first
        pickTopic(a, "流浪猫");
        pickTopic(a, "我的小猫");
        // After the content is typed over, the topic is picked again, so the stored topicName is
        // 我的小猫 even though the typed content has no tag.
        assertEquals("#我的小猫#", ((EditText) v.findViewById(R.id.et_content)).getText().toString());
        ((EditText) v.findViewById(R.id.et_title)).setText("My new secret");
        ((EditText) v.findViewById(R.id.et_content)).setText("Today I found a little cat \ud83d\ude0a under the stairs");
        // a topic tag from the picker
        pickTopic(a, "我的小猫");
        // a vote starts with two options
        v.findViewById(R.id.tv_add_option).performClick();
        // tv_add_option adds a vote with two empty option rows at children 0 and 1, which are
        // filled before sending.
        ViewGroup options = v.findViewById(R.id.lin_options);
        ((EditText) options.getChildAt(0).findViewById(R.id.et_cast_content)).setText("Keep it");
        ((EditText) options.getChildAt(1).findViewById(R.id.et_cast_content)).setText("Find its home");
        v.findViewById(R.id.tv_ext).performClick();
        run(3);
        JsonObject s = Backend.get().store.table("subject").get(0);
        assertEquals("My new secret", s.get("title").getAsString());
        assertEquals("我的小猫", s.get("topicName").getAsString());
        assertEquals(2, s.getAsJsonArray("answers").size());
        // The emoji typed as a surrogate pair is still in the first element of the stored content
        // array.
        assertTrue(s.getAsJsonArray("content").get(0).getAsString().contains("\ud83d\ude0a"));
        // it shows at the top of my secrets
        Activity mine = open(MySubject.class, args("SUBJECT_TYPE", 100, "title", "我的秘密"));
        assertEquals("My new secret", titles(fragment(mine)).get(0));
    }

    /**
     * The picker is the activity the add_label tap starts. Its tv_ext confirms the typed topic,
     * and back closes it so the publisher is on top again.
     */
    private static void pickTopic(Activity publisher, String topic) {
        publisher.findViewById(R.id.add_label).performClick();
        Activity pick = next(publisher);
        run(1);
        ((EditText) pick.findViewById(R.id.et_topic_content)).setText(topic);
        pick.findViewById(R.id.tv_ext).performClick();
        back(pick);
    }

    /** A side request that fails (the feed's banner, a post's flowered comments) still lets the list load. */
    @Test
    public void listsLoadWhenASideRequestFails() {
        signIn("side-author");
        post("Rainy day", "暗恋那些事");
        signIn("side-reader");
        comment("Hello");
        // Both side requests are made to throw on the server side, while the main list requests
        // still answer normally.
        Backend.get().on("CMSHead.getList", c -> { throw new IllegalStateException("down"); });
        Backend.get().on("Secret.getSubjectCommentRewardListWithCount", c -> { throw new IllegalStateException("down"); });
        SubjectPager hot = fragment(open(SubjectPager.class, args("index", 0)));
        // Up to 40 steps of 0.1 are run until the hot page has data, so a failed banner request
        // must not keep the list from loading.
        for (int i = 0; i < 40 && hot.getDatas() == null; i++) run(0.1);
        assertTrue(hot.getDatas() != null);
        Activity a = open(SubjectDetail.class, args("subjectId", "1"));
        assertTrue(waitText(a.getWindow().getDecorView(), "Rainy day content here"));
        run(2);
        SubjectDetail d = fragment(a);
        // The post's own comments still load, with Hello first, although the request for flowered
        // comments failed.
        assertEquals("Hello", ((Comment) d.getDatas().get(0)).content);
    }

    @Test
    public void searchUsersAndTopics() {
        signIn("searcher");
        // Typing into search_box alone starts the search, with no button tap, and the result list
        // shows the matching topic.
        Activity a = start(new Intent(RuntimeEnvironment.getApplication(), SearchUserActivity.class));
        ((EditText) a.findViewById(R.id.search_box)).setText("暗恋");
        assertTrue(waitText(a.findViewById(R.id.search_result_list), "暗恋那些事"));
        ListView list = a.findViewById(R.id.search_result_list);
        // Clicking position 0 of the results opens the topic page.
        list.performItemClick(null, 0, 0);
        Activity topic = next(a);
        assertTrue(fragment(topic) instanceof TopicTheme);
    }

    @Test
    public void aLinkOpensThePostItNames() {
        signIn("linker");
        post("Linked post", "暗恋那些事");
        // The topic id is read from the stored post so the later Topic push can name the same
        // topic.
        String topicId = Backend.get().store.find("subject", "subjectId", 1).get("topicId").getAsString();
        // Both extras mark the intent as coming from the splash screens, and the first-start flag
        // is cleared. The main screen then opens the linked post itself; the cold start at the
        // end, without these extras, is given 6 seconds instead.
        Intent link = link("mimi://Subject", "{\"subjectId\":\"1\"}");
        link.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        link.putExtra("fromSplashActivity", true);
        link.putExtra("fromImageSplashActivity", true);
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        Activity main = start(link);
        Activity detail = next(main);
        assertTrue(fragment(detail) instanceof SubjectDetail);
        assertTrue(waitText(detail.getWindow().getDecorView(), "Linked post content here"));
        // the running app gets further links and notification taps ({"a","p"} or {"action","params"})
        View topic = opened(main, push("{\"a\":\"Topic\",\"p\":{\"topicId\":\"" + topicId + "\"}}"), TopicTheme.class);
        assertTrue(waitText(topic, "已有1个精彩帖子"));
        assertEquals("暗恋那些事", text(topic, R.id.tv_topic_name));
        View web = opened(main, push("{\"action\":\"Browser\",\"params\":{\"url\":\"http://127.0.0.1/a.html\",\"title\":\"春日活动\"}}"), BaseWebView.class);
        assertEquals("春日活动", text(web, R.id.tv_title));
        View diary = opened(main, link("nsmm://Diary", "{}"), Diary.class);
        assertEquals(diary.getContext().getString(R.string.diary_aotu), text(diary, R.id.tv_description));
        View sign = opened(main, push("{\"a\":\"SignIn\",\"p\":{}}"), SignInFragment.class);
        assertTrue(waitText(sign, "连续签到奖励翻倍"));
        View messages = opened(main, link("mimi://Message", "{}"), MeMessage.class);
        assertEquals("我的消息", text(messages, R.id.tv_title));
        View secret = opened(main, push("{\"a\":\"CreateSubject\",\"p\":{\"type\":\"secret\",\"topicName\":\"我的小猫\"}}"), CreateSubject.class);
        assertTrue(text(secret, R.id.et_content).startsWith("#我的小猫#"));
        View newDiary = opened(main, link("mimi://CreateSubject", "{\"type\":\"diary\"}"), CreateSubject.class);
        assertEquals("写日记", text(newDiary, R.id.tv_title));
        // a notification tap with the app closed: the launcher screen goes through the splash first
        host.close(Duration.ZERO);
        start(push("{\"a\":\"Topic\",\"p\":{\"topicId\":\"" + topicId + "\"}}").setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        run(6);
        assertTrue(fragment(host.top()) instanceof TopicTheme);
    }

    private static Intent link(String uri, String params) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri + "?params=" + Uri.encode(params)));
    }

    /** A notification tap: the XG stand-in hands its custom content to the activity it opens. */
    private static Intent push(String customContent) {
        // The intent carries only the custom content extra. Callers set MainActivity as its class.
        return new Intent().putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, customContent);
    }

    /** Opens the running (singleTask) main screen with the intent; the screen it opened, which must show the fragment. */
    private static View opened(Activity main, Intent intent, Class<? extends Fragment> screen) {
        // The intent is aimed at MainActivity, and the activity started from main is then taken
        // with next. The assertion message shows the fragment actually found.
        start(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        Activity a = next(main);
        assertTrue(String.valueOf(a == null ? null : fragment(a)), a != null && screen.isInstance(fragment(a)));
        return a.getWindow().getDecorView();
    }

    private static void comment(String text) {
        // Comments always go on subjectId 1, the first post made in the test.
        call(ParamBuild.create().add("cmd", "Secret.addSubjectComment").add("subjectId", 1).add("content", text));
    }

    /** The comment rows of the post screen as the user sees them: the list's row whose text is the comment. */
    private static View commentRow(ListView list, String text) {
        // Every adapter position is built into a fresh view. A comment row is one that has
        // rl_click and a tv_content starting with the text. Matching is by prefix, so "Comment 1"
        // would also match "Comment 10" to "Comment 19"; the tests use 3, 5 and 7.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView content = row.findViewById(R.id.tv_content);
            if (row.findViewById(R.id.rl_click) != null && content != null && content.getText().toString().startsWith(text)) return row;
        }
        throw new AssertionError("no comment " + text);
    }

    /** Taps a comment and then an entry of the menu that pops up over it. */
    private static void commentMenu(ListView list, String comment, int entry) {
        // Tapping rl_click pops up the comment menu. 0.3 s of running lets it show before
        // inWindows finds the entry.
        commentRow(list, comment).findViewById(R.id.rl_click).performClick();
        run(0.3);
        inWindows(entry).performClick();
        run(1);
    }

    /** Picks the first report type of the report dialog. */
    private static void reportFirstType() {
        run(1);
        // This clicks item 1 of the latest alert dialog's list. One second is run before and after
        // so the dialog is up and the report request is answered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run(1);
    }

    @Test
    public void readAPost() {
        signIn("detail-author");
        // The post carries the uploaded picture and a two-option vote, Cat and Dog.
        String img = upload();
        call(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", "Cat or dog").add("content", "Which one should I adopt")
                .add("topicName", "暗恋那些事").add("anonymous", "N").add("auth", "O")
                .add("images", "[{\"sign\":\"" + img + "\"}]").add("answers", "[\"Cat\",\"Dog\"]"));
        signIn("detail-reader");
        // 21 comments are more than the first page shows, so load more is needed to reach all 21.
        for (int i = 1; i <= 21; i++) comment("Comment " + i);
        Activity a = open(SubjectDetail.class, args("subjectId", "1"));
        SubjectDetail d = fragment(a);
        View v = a.getWindow().getDecorView();
        ListView list = ((PullToRefreshPinnedListView) a.findViewById(R.id.list)).getRefreshableView();
        assertTrue(waitText(v, "Which one should I adopt"));
        run(2);
        // comments, newest first, and the rest on load more
        assertEquals("Comment 21", ((Comment) d.getDatas().get(0)).content);
        // The last adapter position is the load-more row, and after it the list holds all 21
        // comments.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        run(2);
        assertEquals(21, d.getDatas().size());
        // the picture opens the viewer
        ((ViewGroup) v.findViewById(R.id.lin_img)).getChildAt(0).findViewById(R.id.iv_img).performClick();
        Activity viewer = next(a);
        // The viewer shows 1/1 for the post's single picture.
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.tv_num)).getText().toString());
        // favourite, like, vote
        View bar = a.findViewById(R.id.lin_bt);
        bar.findViewById(R.id.tv_subject_favo).performClick();
        run(1);
        assertEquals(a.getString(R.string.collect_succeed), ShadowToast.getTextOfLatestToast());
        bar.findViewById(R.id.tv_subject_like).performClick();
        ((ViewGroup) v.findViewById(R.id.lin_case_option)).getChildAt(0).findViewById(R.id.lin_option).performClick();
        run(2);
        assertEquals(1, stored("subjectFavo"));
        assertEquals(1, stored("subjectLike"));
        // Voting for the first option is the only vote, so it shows 1 and 100%.
        assertEquals("1(100%)", ((TextView) ((ViewGroup) v.findViewById(R.id.lin_case_option)).getChildAt(0)
                .findViewById(R.id.tv_case_num)).getText().toString());
        // a second like shows the heat history
        bar.findViewById(R.id.tv_subject_like).performClick();
        // As on list rows, a second like opens the Temperature history.
        Activity heat = next(a);
        assertTrue(fragment(heat) instanceof Temperature);
        assertTrue(waitText(heat.getWindow().getDecorView(), "23°"));
        // comment, reply to a comment, like a comment, report a comment and the post
        bar.findViewById(R.id.tv_reply).performClick();
        ((EditText) v.findViewById(R.id.et_content)).setText("So cute");
        // The sent comment becomes the first row.
        v.findViewById(R.id.tv_send).performClick();
        run(2);
        assertEquals("So cute", ((Comment) d.getDatas().get(0)).content);
        // A reply to a comment is stored as the reply text, two slashes, then the quoted comment,
        // as the check below shows.
        commentMenu(list, "Comment 3", R.id.tv_pup_reply);
        ((EditText) v.findViewById(R.id.et_content)).setText("Me too");
        v.findViewById(R.id.tv_send).performClick();
        run(2);
        assertTrue(Backend.get().store.table("comment").stream().anyMatch(c -> c.get("content").getAsString().equals("Me too//Comment 3")));
        commentMenu(list, "Comment 5", R.id.tv_ding);
        assertEquals(1, stored("commentLike"));
        commentMenu(list, "Comment 7", R.id.tv_report);
        // One report goes on Comment 7 and one on the post, giving two prosecute rows of different
        // target types.
        reportFirstType();
        v.findViewById(R.id.tv_subject_report).performClick();
        reportFirstType();
        assertEquals(2, stored("prosecute"));
        assertEquals("subject", Backend.get().store.table("prosecute").get(0).get("targetType").getAsString());
        assertEquals("comment", Backend.get().store.table("prosecute").get(1).get("targetType").getAsString());
        // the author: a flower for a comment, a supplement, then she deletes the post
        signIn("detail-author");
        a = open(SubjectDetail.class, args("subjectId", "1"));
        v = a.getWindow().getDecorView();
        list = ((PullToRefreshPinnedListView) a.findViewById(R.id.list)).getRefreshableView();
        assertTrue(waitText(v, "Which one should I adopt"));
        run(2);
        commentMenu(list, "So cute", R.id.tv_red);
        assertEquals(1, stored("commentReward"));
        // The supplement screen sends its text with tv_ext. Back returns to the post, which must
        // then show the supplement.
        a.findViewById(R.id.lin_bt_own).findViewById(R.id.tv_subject_supplement).performClick();
        Activity reply = next(a);
        ((EditText) reply.findViewById(R.id.et_content)).setText("We took the cat");
        reply.findViewById(R.id.tv_ext).performClick();
        back(reply);
        assertTrue(waitText(v, "We took the cat"));
        a.findViewById(R.id.lin_bt_own).findViewById(R.id.tv_subject_delete).performClick();
        // Deleting asks for confirmation first. After positive_btn the post row is gone and the
        // post screen is finishing.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        run(2);
        assertEquals(0, stored("subject"));
        assertTrue(a.isFinishing());
    }
    /**
     * This is the same as post, with one image named by its uploaded sign.
     */
    private static void postWithPicture(String title, String topic, String sign) {
        call(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", title).add("content", title + " content here")
                .add("topicName", topic).add("anonymous", "N").add("auth", "O").add("images", "[{\"sign\":\"" + sign + "\"}]"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void topics() {
        signIn("topic-fan");
        String sign = upload();
        postWithPicture("Secret crush", "暗恋那些事", sign);
        postWithPicture("Second crush", "暗恋那些事", sign);
        // all topics of 情感, as its feed page opens them; follow one from its row
        Activity a = open(TopicList.class, args("tagName", "情感", "tagShowName", "情感"));
        TopicList list = fragment(a);
        assertTrue(waitText(list.getView(), "# 暗恋那些事 #"));
        assertEquals("全部情感话题", text(a.getWindow().getDecorView(), R.id.tv_title));
        // Row 0 is built by the adapter, and its follow button acts on that built view, which is
        // then checked for the unfollow label.
        View row = list.getAdapter().getView(0, null, list.getListView());
        assertEquals("已有2个精彩帖子", text(row, R.id.tv_subject_num));
        row.findViewById(R.id.ll_topic_item_follow).performClick();
        run(1);
        assertEquals("取消关注", text(row, R.id.tv_topic_item_follow));
        assertEquals(1, stored("topicFollow"));
        // The title's tv_ext opens the publisher on its topic picker.
        a.findViewById(R.id.tv_ext).performClick();
        // a new topic: the publisher opens on its topic picker
        assertTrue(fragment(next(a)) instanceof SelectTopic);
        // the topic's page: its header, follow state, posts; unfollow and share
        row.performClick();
        Activity theme = next(a);
        View tv = theme.getWindow().getDecorView();
        assertTrue(waitText(tv, "取消关注  (1)"));
        assertTrue(waitText(tv, "Second crush"));
        assertEquals("已有2个精彩帖子", text(tv, R.id.tv_subject_num));
        tv.findViewById(R.id.tv_follow).performClick();
        run(1);
        assertEquals("关注话题  (0)", text(tv, R.id.tv_follow));
        assertEquals(0, stored("topicFollow"));
        // a refused follow leaves it unfollowed, so the next tap asks to follow again
        List<String> sent = new CopyOnWriteArrayList<>();
        // Both follow and unfollow are made to fail with Backend.Fail, and each call is recorded.
        // The list is a CopyOnWriteArrayList, so the handlers' appends and the test's read share
        // it without locking.
        for (String cmd : List.of("Secret.followTopicById", "Secret.cancelFollowTopic")) {
            Backend.get().on(cmd, c -> { sent.add(cmd); throw new Backend.Fail("err.busy", "稍后再试"); });
        }
        tv.findViewById(R.id.tv_follow).performClick();
        run(1);
        tv.findViewById(R.id.tv_follow).performClick();
        run(1);
        // Both taps ask to follow, which shows that the refused follow left the page in the
        // unfollowed state.
        assertEquals(List.of("Secret.followTopicById", "Secret.followTopicById"), sent);
        tv.findViewById(R.id.tv_share).performClick();
        run(0.5);
        assertEquals(theme.getString(R.string.share_remind), ShadowToast.getTextOfLatestToast());
        // publish on this topic
        tv.findViewById(R.id.tv_ext).performClick();
        // The tv_ext tap opens a menu. Its tv_one entry opens the publisher with this topic's name
        // as an argument.
        run(0.3);
        inWindows(R.id.tv_one).performClick();
        // The publisher started from the topic page gets the topic's name in its topicName
        // argument.
        assertEquals("暗恋那些事", fragment(next(theme)).getArguments().getString("topicName"));
        // the photo album, the full-screen viewer, and from it the post
        tv.findViewById(R.id.iv_img).performClick();
        // The album shows the topic's pictures three to a row. With two posts, row 0 has its
        // second cell shown and its third invisible.
        Activity album = next(theme);
        TopicImageList photos = fragment(album);
        assertTrue(waitText(photos.getView(), "Second crush"));
        assertTrue(text(album.getWindow().getDecorView(), R.id.tv_title).startsWith("#暗恋那些事#"));
        // Row 0 is built by the album's adapter; its second cell belongs to Secret crush.
        View cells = photos.getAdapter().getView(0, null, photos.getListView());
        assertEquals("Secret crush", text(cells, R.id.tv_img_title2));
        assertEquals(View.VISIBLE, ((View) cells.findViewById(R.id.iv_img2).getParent()).getVisibility());
        assertEquals(View.INVISIBLE, ((View) cells.findViewById(R.id.iv_img3).getParent()).getVisibility());
        cells.findViewById(R.id.iv_img2).performClick();
        Activity look = next(album);
        run(1);
        View lv = look.getWindow().getDecorView();
        assertEquals("Secret crush", text(lv, R.id.tv_title));
        assertEquals("Secret crush content here", text(lv, R.id.tv_content));
        lv.findViewById(R.id.iv_download).performClick();
        run(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片下载成功"));
        lv.findViewById(R.id.tv_content).performClick();
        Activity post = next(look);
        assertTrue(waitText(post.getWindow().getDecorView(), "Secret crush content here"));
    }

    /** A topic's photo rows as they are scrolled, and its full-screen viewer on a photo that did not load and across a restart. */
    @Test
    public void topicPhotoRowsAndViewer() {
        signIn("photo-fan");
        String sign = upload();
        // Three posts with a working picture and one whose file is stored as null make four
        // photos: a full row of three, then a row of one.
        for (int i = 1; i <= 3; i++) postWithPicture("Photo " + i, "暗恋那些事", sign);
        String lost = upload();
        // The file stored for the last upload is null, so its picture cannot load.
        Backend.get().store.putFile("cdn.sample-app.example/image/" + lost, null);
        postWithPicture("Lost photo", "暗恋那些事", lost);
        String topic = Backend.get().store.find("subject", "subjectId", 1).get("topicId").getAsString();
        // The album is opened directly by topic id.
        Activity album = open(TopicImageList.class, args("topicId", topic, "tagShowName", "暗恋那些事"));
        TopicImageList photos = fragment(album);
        assertTrue(waitText(photos.getView(), "Lost photo"));
        // a row view used for the last row (one photo), then for the first row again, shows its three cells
        ListView list = photos.getListView();
        // One row view is built for row 0, reused for row 1 (one photo) and then reused for row 0
        // again. Both of row 0's other cells must be visible again, so a recycled view does not
        // keep the hidden cells of the short row.
        View cells = photos.getAdapter().getView(0, null, list);
        photos.getAdapter().getView(1, cells, list);
        photos.getAdapter().getView(0, cells, list);
        assertEquals(View.VISIBLE, ((View) cells.findViewById(R.id.iv_img2).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) cells.findViewById(R.id.iv_img3).getParent()).getVisibility());
        // saving a photo that has not loaded does nothing, and leaves the button free
        cells.findViewById(R.id.iv_img).performClick();
        Activity look = next(album);
        run(1);
        // The download tap on a photo that has not loaded shows no toast when tapped again after
        // the toast record is cleared.
        look.findViewById(R.id.iv_download).performClick();
        ShadowToast.reset();
        look.findViewById(R.id.iv_download).performClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // the viewer comes back after the system restarts it
        look.recreate();
        // After recreate, the viewer must still show the lost photo's post, so its state comes
        // back with the new activity.
        run(1);
        assertTrue(waitText(host.top().getWindow().getDecorView(), "Lost photo"));
    }

    @Test
    public void myPosts() {
        // The friend's post is subjectId 1 and the user's own post is 2, so the favourite and the
        // followed topic below are the friend's.
        int friend = signIn("my-friend");
        post("Her story", "分手以后");
        int me = signIn("my-self");
        post("My own story", "异地恋");
        // A favourite on subjectId 1 makes the friend's post the only one in the favourites list.
        call(ParamBuild.create().add("cmd", "Secret.addFavo").add("subjectId", 1));
        call(ParamBuild.create().add("cmd", "Secret.followTopicById").add("topicId",
                Backend.get().store.find("subject", "subjectId", 1).get("topicId").getAsInt()));
        // my secrets, my favourites, the topics I follow (as the Me grid opens them)
        Activity mine = open(MySubject.class, args("SUBJECT_TYPE", 100, "title", "我的心事"));
        assertEquals("我的心事", text(mine.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(List.of("My own story"), titles(fragment(mine)));
        Activity favo = open(MySubject.class, args("SUBJECT_TYPE", 101, "title", "我的收藏"));
        assertEquals(List.of("Her story"), titles(fragment(favo)));
        row(fragment(favo), "Her story").performClick();
        assertTrue(waitText(next(favo).getWindow().getDecorView(), "Her story content here"));
        Activity topics = open(MySubject.class, args("SUBJECT_TYPE", 102, "title", "我关注的话题"));
        assertEquals(List.of("Her story"), titles(fragment(topics)));
        // Opening the followed-topics list stores 1 as the largest topic-follow message id seen.
        assertEquals("1", Pref.getUserFriend().getString("MeMessagetopicFollowMaxMessageId", ""));
        // friends' posts: none before she has a friend, then her friend's
        Activity none = open(FriendsDynamicFragment.class, null);
        View nv = none.getWindow().getDecorView();
        assertEquals("你还没有闺蜜哦", text(nv, R.id.tv_info_one));
        nv.findViewById(R.id.tv_bt).performClick();
        assertEquals(3, shadowOf(none).getNextStartedActivity().getIntExtra("TAB_TYPE", -1));
        // The friend request is sent as the user; the friend then signs in and accepts it with
        // Friend.pass.
        call(ParamBuild.create().add("cmd", "Friend.add").add("otherUserId", friend).add("content", "Be my friend"));
        signIn("my-friend");
        call(ParamBuild.create().add("cmd", "Friend.pass").add("otherUserId", me));
        signIn("my-self");
        Activity friends = open(FriendsDynamicFragment.class, null);
        // Once the friendship is accepted, the friends' feed lists only the friend's post.
        assertEquals(List.of("Her story"), titles(fragment(friends)));
    }
}
