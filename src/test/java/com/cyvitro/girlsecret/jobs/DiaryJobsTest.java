/*
 * Drives the diary and home-cover flows end to end under Robolectric. Each test resets the
 * Backend, signs in through MeJobsTest and starts the app with startMain. It then taps views
 * through Host and lets time pass with host.run, checking both what the screens show and the rows
 * the Backend stored. Some helpers put data in place beforehand (diary, upload, photoOnDevice),
 * some move between screens (publishMenu, calendarMonthBefore, tapDay, confirm, resultTo) and some
 * only read (text, price, diaryCover, diaries). All of them act on the one Host created per test,
 * and taps only make sense once startMain has brought MainActivity to the top.
 */
package com.cyvitro.girlsecret.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.fragment.CreateSubject;
import com.cyvitro.girlsecret.ui.fragment.Diary;
import com.cyvitro.girlsecret.ui.fragment.DiaryPager;
import com.cyvitro.girlsecret.utils.Pref;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.ui.fragment.HeadCoverFragment;
import com.cyvitro.girlsecret.ui.fragment.SubjectDetail;
import com.cyvitro.girlsecret.ui.fragment.TopicTheme;
import com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid.CaldroidFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Backend;
import standin.Users;

/** The diary - its cover, writing, reading page by page - and the home-page cover, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryJobsTest {
    /**
     * Compact form of a day for the API's showDate field: eight digits, year then month then day,
     * with no separators.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * A fresh Host per test, so no activity stack carries over from the previous test.
     */
    private Host host;

    @Before
    public void fresh() throws Exception {
        // Emptied first so that later get(0) lookups on tables such as diaryCover or diaryTag only
        // see rows this test made.
        Backend.reset();
        host = new Host();
        MeJobsTest.clearAppStores();
    }

    @After
    public void noPosition() {
        // The writing test sets these position properties. They are cleared after every test,
        // failing or not, so later tests in the same JVM have no position.
        System.clearProperty("standin.location.lat");
        System.clearProperty("standin.location.lng");
        System.clearProperty("standin.location.city");
    }

    @Test
    public void diaryCoverShowsMyNameTakesADescriptionAndACroppedPhotoAndOpensTheBook() throws Exception {
        MeJobsTest.signIn("qq-cover", "Mimi");
        startMain();
        host.tap(R.id.lin_diary);
        // host.run lets the app settle for the given time and hands back the activity then on top.
        Activity cover = host.run(2);
        assertTrue(shows(cover, Diary.class));
        assertEquals("Mimi", text(cover, R.id.tv_name));
        // Before any edit, the description shows the app's default diary_aotu string.
        assertEquals(cover.getString(R.string.diary_aotu), text(cover, R.id.tv_description));

        host.tap(R.id.tv_description);
        // Tapping the description opens an editor screen. Its tv_ext button sends the text and
        // finishes it, and resultTo then lets the result reach the cover.
        Activity reply = host.run(1);
        ((EditText) reply.findViewById(R.id.et_content)).setText("我的小日子");
        host.tap(R.id.tv_ext);
        resultTo(reply);
        assertEquals("我的小日子", text(cover, R.id.tv_description));
        // Checks the Backend's diaryCover row as well as the screen, so the edit must have been
        // sent.
        assertEquals("我的小日子", diaryCover().get("description").getAsString());

        // the photo: the device's gallery (not the app's) hands back a photo, the app's crop screen squares it
        host.tap(R.id.iv_head);
        // Tapping the head asks for a photo from outside the app. host.reply below answers that
        // request with a file Uri, as a gallery app would.
        host.run(0.5);
        // 64 by 48 is not square, so the crop screen has real work to do.
        File photo = photoOnDevice("IMG_cover.jpg", 64, 48);
        host.reply(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop activity's class is not imported, so it is checked by its simple name.
        Activity crop = host.top();
        assertEquals("CropImageActivity", crop.getClass().getSimpleName());
        button(crop, "确定").performClick();
        resultTo(crop);
        // The upload is asynchronous: poll up to 20 half-steps until coverImageSign is no longer
        // empty. The assertions that follow report a timeout.
        for (int i = 0; i < 20 && diaryCover().get("coverImageSign").getAsString().isEmpty(); i++) host.run(0.5);
        String sign = diaryCover().get("coverImageSign").getAsString();
        // The uploaded image must be stored under the CDN path built from the sign the cover row
        // holds.
        assertNotNull(Backend.get().store.file("cdn.sample-app.example/image/" + sign));
        assertEquals(cover.getString(R.string.diary_cover_head_changed), ShadowToast.getTextOfLatestToast());
        // Changing the photo must leave the description set earlier untouched.
        assertEquals("我的小日子", diaryCover().get("description").getAsString());

        host.tap(R.id.iv_open);
        Activity book = host.run(2);
        assertTrue(shows(book, DiaryPager.class));
        // With no entries written yet, the book shows its empty view.
        assertEquals(View.VISIBLE, book.findViewById(R.id.lin_empty).getVisibility());
    }

    @Test
    public void writeTodaysDiaryWithPhotoWeatherTopicAndTagThenThePublishMenuLeadsToIt() throws Exception {
        UserInfo me = MeJobsTest.signIn("qq-writer", "Mimi");
        // the server knows her as a girl (from her sign-in account; no screen of the app sets it)
        Users.find(Backend.get().store, me.getUserId()).addProperty("sex", "F");
        // Signed in again after the server row was changed, so the app loads her data with the sex
        // set.
        MeJobsTest.signIn("qq-writer", "Mimi");
        // The position comes from these system properties. The city set here must reach the
        // diary's cityName.
        System.setProperty("standin.location.lat", "31.23");
        System.setProperty("standin.location.lng", "121.47");
        System.setProperty("standin.location.city", "上海");
        // Puts a photo on the device so the picker's grid has a first item to choose.
        photoOnDevice("IMG_day.jpg", 64, 48);

        startMain();
        publishMenu(1);
        Activity write = host.run(2);
        assertTrue(shows(write, CreateSubject.class));
        assertEquals("写日记", text(write, R.id.tv_title));
        // The editor shows today with dots, unlike the compact DAY form the server stores.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd")), text(write, R.id.tv_time));
        // The first diary raises a prompt about being public, and confirm accepts it.
        confirm(); // the first diary: "public" in the prompt
        closeTips();
        ((EditText) write.findViewById(R.id.et_title)).setText("晴天的小猫");
        ((EditText) write.findViewById(R.id.et_content)).setText("今天在楼下遇见一只小猫，它跟着我走了一路");

        host.tap(R.id.add_label);
        Activity topic = host.run(1);
        ((EditText) topic.findViewById(R.id.et_topic_content)).setText("我的小猫");
        host.tap(R.id.tv_ext);
        resultTo(topic);

        host.tap(R.id.iv_select_img);
        Activity picker = host.run(1);
        // Clicks the picker grid's first cell, which should be the photo placed on the device
        // above.
        find(picker.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        button(picker, "完成").performClick();
        host.run(2);

        host.tap(R.id.tv_ordinary);
        host.run(0.5);
        // The diary-type choice is a popup window: pick the hidden-love option from the latest one
        // shown.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_hide_love).performClick();
        host.run(1);
        assertEquals(View.VISIBLE, write.findViewById(R.id.tv_other).getVisibility());
        // Changing the type writes a diaryTag row at once, before anything is published.
        assertEquals("hiddenLove", Backend.get().store.table("diaryTag").get(0).get("tag").getAsString());
        host.tap(R.id.tv_other); // then she makes it an ordinary diary again
        host.run(0.5);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ordinary_diary).performClick();
        host.run(1);
        // Switching back to an ordinary diary removes that row.
        assertTrue(Backend.get().store.table("diaryTag").isEmpty());

        // the photo's upload fails: she is told, and publishes again
        Backend.Command upload = Backend.get().on("Image.add", c -> { throw new IllegalStateException("down"); });
        host.tap(R.id.tv_ext);
        host.run(2);
        assertEquals(write.getString(R.string.publish_failed), ShadowToast.getTextOfLatestToast());
        Backend.get().on("Image.add", upload);
        host.tap(R.id.tv_ext);
        // Publishing is asynchronous: poll up to 20 half-steps until a Diary subject exists.
        for (int i = 0; i < 20 && diaries().isEmpty(); i++) host.run(0.5);
        JsonObject d = diaries().get(0);
        assertEquals("晴天的小猫", d.get("title").getAsString());
        assertEquals("我的小猫", d.get("topicName").getAsString());
        assertEquals(LocalDate.now().format(DAY), d.get("showDate").getAsString());
        assertEquals("上海", d.get("cityName").getAsString());
        assertEquals("sunny", d.get("weatherIcon").getAsString());
        assertEquals(1, d.getAsJsonArray("images").size());
        // After publishing, the editor closes back to the main screen.
        host.run(4);
        assertTrue(host.top() instanceof MainActivity);

        // today's entry is written: the publish menu now leads to it
        publishMenu(1);
        // With today's entry written, the publish menu's diary item raises a prompt that leads to
        // the book instead of the editor.
        confirm();
        Activity pager = host.run(3);
        assertTrue(shows(pager, DiaryPager.class));
        assertEquals("晴天的小猫", text(pager, R.id.title));
        // Reading the entry must not create a second diary.
        assertEquals(1, diaries().size());
    }


    @Test
    public void readMyDiaryPageByPageWithTheCalendarMarkingTheDaysWritten() throws Exception {
        MeJobsTest.signIn("qq-reader", "Mimi");
        // Last month's 10th, 12th and 14th exist in every month, so the dates never fall out of
        // range.
        LocalDate month = LocalDate.now().minusMonths(1);
        String photo = upload(photoOnDevice("IMG_page.jpg", 64, 48));
        diary(month.withDayOfMonth(10), "第十天", "", "O", "");
        // Only the 12th has auth P, a topic and one image, so the page checks below can tell it
        // apart from the others.
        String twelfth = diary(month.withDayOfMonth(12), "第十二天", "暗恋那些事", "P", "[{\"sign\":\"" + photo + "\"}]");
        diary(month.withDayOfMonth(14), "第十四天", "", "O", "");
        // An append to the 12th adds the supplement text shown under the entry.
        MeJobsTest.call(ParamBuild.create().add("cmd", "Secret.addDiary").add("type", "append").add("diaryId", twelfth).add("content", "晚上又想起了他"));

        startMain();
        host.tap(R.id.lin_diary);
        host.run(2);
        host.tap(R.id.iv_open);
        Activity book = host.run(3);
        DiaryPager pager = (DiaryPager) ((FragmentActivity) book).getSupportFragmentManager().getFragments().get(0);
        // The book opens on the newest entry, the 14th.
        assertEquals("第十四天", text(book, R.id.title));
        // the calendar pops up: last month shows the days written; the 12th opens its entry
        GridView days = calendarMonthBefore(pager);
        // The adapter tags only the cells of days with an entry, using the entry's subjectId. The
        // 11th has no entry, so its tag is null.
        assertEquals(null, day(days, 11).getTag(R.id.diary_calendar_id));
        assertEquals(twelfth, day(days, 12).getTag(R.id.diary_calendar_id));
        tapDay(days, 12);
        assertEquals("第十二天", text(book, R.id.title));
        // Auth P is shown as not public.
        assertEquals("非公开", text(book, R.id.tv_show));
        assertEquals(month.withDayOfMonth(12).format(DateTimeFormatter.ofPattern("yyyy.MM.dd")), text(book, R.id.tv_time));
        assertTrue(text(book, R.id.tv_content).startsWith("#暗恋那些事#"));
        assertTrue(text(book, R.id.tv_subject_supplement).contains("晚上又想起了他"));
        assertEquals(1, ((ViewGroup) book.findViewById(R.id.lin_img)).getChildCount());
        // The previous-entry link before the 12th points to the 10th, labelled month dot day.
        assertEquals(month.format(DateTimeFormatter.ofPattern("MM")) + ".10", text(book, R.id.tv_previous));

        host.tap(R.id.tv_show);
        host.run(0.5);
        confirm();
        assertEquals("公开", text(book, R.id.tv_show));
        // Confirming the visibility change writes auth O to the subject row.
        assertEquals("O", Backend.get().store.find("subject", "subjectId", Integer.parseInt(twelfth)).get("auth").getAsString());

        host.tap(R.id.tv_next);
        host.run(2);
        assertEquals("第十四天", text(book, R.id.title));
        host.tap(R.id.tv_previous);
        host.run(2);
        assertEquals("第十二天", text(book, R.id.title));

        // its topic, its post page
        Spanned content = (Spanned) ((TextView) book.findViewById(R.id.tv_content)).getText();
        // The first ClickableSpan in the content is the #topic# link at its start, and clicking it
        // opens the topic screen.
        content.getSpans(0, content.length(), ClickableSpan.class)[0].onClick(book.findViewById(R.id.tv_content));
        Activity topic = host.run(2);
        assertTrue(shows(topic, TopicTheme.class));
        host.top().onBackPressed();
        host.run(1);
        // tv_more opens the entry as a post.
        host.tap(R.id.tv_more);
        Activity post = host.run(3);
        assertTrue(shows(post, SubjectDetail.class));
        host.top().onBackPressed();
        host.run(1);

        // a past day with nothing written opens the editor for that day
        host.tap(R.id.rl_calendar);
        host.run(1);
        // The 11th has no entry, so tapping it opens the editor dated that day instead of a page.
        tapDay(calendarMonthBefore(pager), 11);
        Activity write = host.run(2);
        assertTrue(shows(write, CreateSubject.class));
        assertEquals(month.withDayOfMonth(11).format(DateTimeFormatter.ofPattern("yyyy.MM.dd")), text(write, R.id.tv_time));
    }

    @Test
    public void chooseAFreeHomeCoverItShowsAsBoughtAndOnTheMeTabButAPricedOneNeedsCoins() throws Exception {
        MeJobsTest.signIn("qq-covers", "Mimi");
        Activity main = startMain();
        host.tap(R.id.lin_mine);
        host.run(3);
        // the day's pop-up ad comes up over the main screen: she closes it
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.iv_image_ad) != null) d.findViewById(R.id.iv_close).performClick();
        }
        host.run(0.5);
        host.tap(R.id.rl_usercard_homeheader);
        Activity covers = host.run(3);
        assertTrue(shows(covers, HeadCoverFragment.class));
        // The cover grid: position 1 is a free cover and position 2 costs 30 coins.
        GridView grid = ((HeadCoverFragment) ((FragmentActivity) covers).getSupportFragmentManager().getFragments().get(0)).getGridView();
        assertEquals("免费", price(grid, 1));
        assertEquals("30金币", price(grid, 2));

        // A click opens a preview dialog showing her name and the cover's name.
        grid.performItemClick(null, 1, 1);
        host.run(1);
        assertEquals("Mimi", dialogText(R.id.tv_username_coverpre));
        assertEquals("晴空", dialogText(R.id.tv_covername_coverpre));
        host.tap(R.id.tv_use_coverpre);
        host.run(2);
        // Using a free cover writes its image sign to her user row.
        assertEquals("cover-sky.png", Users.find(Backend.get().store, com.cyvitro.girlsecret.UserManager.getUserId()).get("coverImageSign").getAsString());
        // Its label changes from free to bought once it is used.
        assertEquals("已购买", price(grid, 1));

        grid.performItemClick(null, 2, 2);
        host.run(1);
        host.tap(R.id.tv_use_coverpre);
        host.run(1);
        // The priced cover asks to confirm the purchase. The new account then gets the
        // purchase-failed toast and the price label stays.
        confirm();
        host.run(1);
        assertEquals("购买失败,请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("30金币", price(grid, 2));

        host.tap(R.id.iv_close_coverpre);
        host.top().onBackPressed();
        host.run(4);
        // Closing the preview and going back must return to the same main activity instance.
        assertTrue(host.top() == main);
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) main.findViewById(R.id.iv_usercover_homeheader)).getDrawable();
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
        // A real pixel read works here because the class uses native graphics. The pixel is one
        // row below the top, at the middle. For example, 0xff8fc8f0 has red 0x8f and blue 0xf0, so
        // it passes as blue over red.
        int top = b.getPixel(b.getWidth() / 2, 1);
        assertTrue("cover top " + Integer.toHexString(top), (top & 0xff) > ((top >> 16) & 0xff)); // the sky cover: blue over red
    }

    // ---------- helpers ----------

    /** A diary entry as the app's editor sends it, for a given day; its id. */
    private static String diary(LocalDate day, String title, String topic, String auth, String images) {
        // Sent as the signed-in user. The content is built from the title, and images is either
        // empty or a JSON array of sign objects. The new subjectId is returned as a string, which
        // the calendar tags compare against.
        return MeJobsTest.call(ParamBuild.create().add("cmd", "Secret.addDiary").add("title", title)
                .add("content", title + "，今天的心情写在这里").add("showDate", day.format(DAY)).add("topicName", topic)
                .add("auth", auth).add("images", images).add("anonymous", "N")).res.getAsJsonObject().get("subjectId").getAsString();
    }

    /** Uploads a photo as the app's editor does (Image.add); its sign. */
    private String upload(File photo) {
        // A one-element array, so the anonymous callback can hand the sign back to this method.
        String[] sign = new String[1];
        BaseApi.upImage(photo.getAbsolutePath(), new BaseRequestCallBack() {
            @Override
            protected void onResponseSucceed(ApiResponse data) {
                sign[0] = data.getRes().getAsJsonObject().get("sign").getAsString();
            }
        });
        // Poll up to 40 steps of 0.2 until the callback has run. Only success is handled, so a
        // failed upload leaves null and the assertion fails.
        for (int i = 0; i < 40 && sign[0] == null; i++) host.run(0.2);
        assertNotNull(sign[0]);
        return sign[0];
    }

    /** The diary calendar shown over the page, turned back to last month; its grid of days. */
    private GridView calendarMonthBefore(DiaryPager pager) {
        host.run(1);
        // The calendar is a dialog fragment in the pager's child fragment manager under this tag.
        // It must already be showing.
        CaldroidFragment cal = (CaldroidFragment) pager.getChildFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT");
        assertTrue(cal != null && cal.getDialog().isShowing());
        // The button whose text contains the left-pointing arrow goes back one month.
        button(cal.getView(), "‹").performClick();
        host.run(2);
        // The first GridView inside the calendar is its grid of days.
        return find(cal.getView(), GridView.class);
    }

    /** The cell of a day of the month shown, as the calendar draws it. */
    private static View day(GridView days, int day) {
        // The grid opens with trailing days of the previous month. Scan cells until the text is 1
        // to find the month's first day, then index first + day - 1. For example, first at 3 and
        // day 12 gives cell 14. Passing a null convertView has the adapter build a fresh cell each
        // time.
        int first = 0;
        while (!"1".equals(((TextView) days.getAdapter().getView(first, null, days)).getText().toString())) first++;
        return days.getAdapter().getView(first + day - 1, null, days);
    }

    private void tapDay(GridView days, int day) {
        // The same index as in day() is recomputed, so the click listener gets the matching cell
        // and position.
        View cell = day(days, day);
        int first = 0;
        while (!"1".equals(((TextView) days.getAdapter().getView(first, null, days)).getText().toString())) first++;
        days.performItemClick(cell, first + day - 1, first + day - 1);
        host.run(2);
    }

    private static String price(GridView grid, int position) {
        // Builds the cell at the position through the adapter and reads its price label.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_price_item_headcover)).getText().toString();
    }

    private static String dialogText(int id) {
        // Returns the text of the first showing dialog that has the view, and fails the test if no
        // dialog does.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return ((TextView) d.findViewById(id)).getText().toString();
        }
        throw new AssertionError("no dialog shows " + id);
    }

    private Activity startMain() {
        // Marks the first start as done, so launching goes to the main screen rather than the
        // first-start screens.
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        host.launch();
        // Waits up to 40 half-steps for MainActivity to come on top.
        for (int i = 0; i < 40 && !(host.top() instanceof MainActivity); i++) host.run(0.5);
        assertTrue("top: " + host.top(), host.top() instanceof MainActivity);
        host.run(3);
        // Only the latest dialog is checked. The sign-in reminder is closed with its own dismiss
        // button.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.findViewById(R.id.btn_dismiss_signin_remind) != null) {
            host.tap(R.id.btn_dismiss_signin_remind);
            host.run(0.5);
        }
        return host.top();
    }

    /** Opens the main screen's publish menu and taps its sub-button (1 = diary, 2 = secret). */
    private void publishMenu(int button) {
        // she first closes what popped up over the main screen meanwhile (the ad)
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.onBackPressed();
        host.tap(R.id.rl_publish);
        host.run(1);
        ViewGroup menu = null;
        // If several showing dialogs hold the menu, the last one found wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.animationMenu) != null) menu = d.findViewById(R.id.animationMenu);
        }
        assertNotNull("no publish menu", menu);
        // n counts only clickable children other than the main button, from 0. Because n++
        // compares before it adds, button 1 picks the second such child.
        int n = 0;
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).hasOnClickListeners() && menu.getChildAt(i).getId() != R.id.btnAnimationMenuMainBtn && n++ == button) {
                menu.getChildAt(i).performClick();
            }
        }
        host.run(1);
    }

    /** Closes the one-time guide tips over the screen. */
    private void closeTips() {
        // Lets the tips appear first, then dismisses every showing dialog of class GuideDialog.
        host.run(1);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getClass().getSimpleName().equals("GuideDialog")) d.dismiss();
        }
    }

    /** The screen finished: its result goes back to the one that asked for it (the host hands it on). */
    private void resultTo(Activity finished) {
        // The screen must already be finishing. The run then lets Host deliver its result to the
        // screen that asked for it.
        assertTrue(finished + " still open", finished.isFinishing());
        host.run(2);
    }

    /** Taps the positive button of the prompt on screen. */
    private void confirm() {
        // If several showing dialogs have a positive button, the last one found is used.
        Dialog prompt = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.positive_btn) != null) prompt = d;
        }
        assertNotNull("no prompt", prompt);
        prompt.findViewById(R.id.positive_btn).performClick();
        host.run(1);
    }

    /** A photo on the device: a JPEG in its Pictures folder, entered in the media index as a camera app does. */
    private static File photoOnDevice(String name, int w, int h) throws Exception {
        // mkdirs' result is ignored: the folder may already exist.
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
        File f = new File(dir, name);
        // A w by h RGB image, black except for one pixel, written as JPEG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xf38fb0);
        ImageIO.write(img, "jpg", f);
        // Entering the path in MediaStore lets gallery queries and the app's picker find the file.
        // Where the insert throws, the file is still returned.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        try {
            com.cyvitro.girlsecret.SecretApplication.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        } catch (RuntimeException noIndex) {
            // no media index on this device
        }
        return f;
    }

    private static JsonObject diaryCover() {
        // The first diaryCover row, the one the cover screen edits.
        return Backend.get().store.table("diaryCover").get(0);
    }

    private static List<JsonObject> diaries() {
        // Diaries are subject rows whose otherTarget is Diary.
        return Backend.get().store.where("subject", s -> "Diary".equals(s.get("otherTarget").getAsString()));
    }

    private static boolean shows(Activity a, Class<?> fragment) {
        // Only the first fragment of the support fragment manager is checked.
        return a instanceof FragmentActivity && fragment.isInstance(((FragmentActivity) a).getSupportFragmentManager().getFragments().get(0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View button(Activity a, String textStart) {
        return button(a.getWindow().getDecorView(), textStart);
    }

    private static View button(View root, String textStart) {
        ArrayList<View> all = new ArrayList<>();
        // findViewsWithText matches views whose text contains the given text, ignoring case. The
        // first match is returned.
        root.findViewsWithText(all, textStart, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no " + textStart, !all.isEmpty());
        return all.get(0);
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first search in child order. It returns the first view of the class, or null.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
