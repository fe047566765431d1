/*
 * Runs the app's chat features end to end under Robolectric. Each test resets the backend, signs
 * accounts in, launches real screens and uses HerPhone, a second SDK device logged in as the other
 * user, to send and receive. The SDK, the network and the relay run in real time, so every check
 * polls through waitFor, which advances the host in 0.2 s steps for up to 20 s. newProcess drops
 * the app's static singletons by reflection, so a later launch starts cold while files and
 * preferences remain. The view helpers search the top activity's tree by class, text or drawable
 * resource.
 */
package com.cyvitro.girlsecret.jobs;

import static com.cyvitro.girlsecret.jobs.MeJobsTest.signIn;
import static com.cyvitro.girlsecret.jobs.MeJobsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.CCPHelper;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.cyvitro.girlsecret.ccp.group.GroupChatActivity;
import com.cyvitro.girlsecret.ccp.group.ImageViewerActivity;
import com.cyvitro.girlsecret.ccp.group.model.CCPUserData;
import com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager;
import com.cyvitro.girlsecret.ccp.tools.CcpChatController;
import com.cyvitro.girlsecret.ccp.group.baseui.CCPEmoji;
import com.cyvitro.girlsecret.ccp.group.baseui.EmojiGrid;
import com.cyvitro.girlsecret.ccp.group.utils.EmotionUtil;
import com.cyvitro.girlsecret.model.User;
import com.cyvitro.girlsecret.record.Play;
import com.cyvitro.girlsecret.record.PlayerEngine;
import com.cyvitro.girlsecret.record.PlayerEngineListener;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.start.MediaIndex;
import com.cyvitro.girlsecret.ui.activity.BaseActivity;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.activity.MessageActivity;
import com.cyvitro.girlsecret.ui.fragment.OtherHome;
import com.cyvitro.girlsecret.utils.Base64Utils;
import com.cyvitro.girlsecret.utils.EncodeUtil;
import com.cyvitro.girlsecret.utils.GsonUtil;
import com.cyvitro.girlsecret.utils.Pref;
import com.hisun.phone.core.voice.CCPCall;
import com.hisun.phone.core.voice.Device;
import com.hisun.phone.core.voice.DeviceListener;
import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.DownloadInfo;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.Users;

/**
 * Private chat, its background service, notifications and voice, run through the app's screens.
 * The other side of a chat is "her phone": a second Device of the CCP SDK stand-in, logged in with her voip
 * account, which sends what her app would send (Base64 text, user data encoded by the app's EncodeUtil).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatJobsTest {
    /**
     * Replaced before each test. Its top() is the activity in front, and every view lookup starts
     * there.
     */
    private Host host;

    @Before
    public void fresh() throws Exception {
        // Clearing the backend, then making a new host and clearing the singletons, keeps a
        // previous test's server data and static state out of this one.
        Backend.reset();
        host = new Host();
        newProcess();
    }

    // ---------- jobs ----------

    @Test
    public void chatServiceStoresAMessageAndItsNotificationOpensTheChat() {
        UserInfo lily = signIn("qq-lily", "Lily");
        // Her account has to exist before her phone can log in with its voip account. Logging out
        // then makes the login below go through the app's server login on a running main screen.
        UserManager.logout();
        startMain();
        UserManager.loginWithServer(host.top(), SHARE_MEDIA.QQ, "t", "0", "qq-me", null, null);
        waitFor("the chat service connects", () -> connected());
        // The app's device is only checked after the connect broadcast, since the service creates
        // it while connecting.
        assertNotNull(CCPHelper.getInstance().getDevice());

        HerPhone her = new HerPhone(lily);
        // The user data she sends has type 1 and carries her name, which the notification shows as
        // its title.
        her.send(UserManager.getUserInfo().getCcpAccount().voipAccount, "你好呀");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("a notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Lily", shadowOf(n).getContentTitle().toString());
        assertEquals(1, CCPSqliteManager.getInstance().queryTotalUnreadNum());
        // a text that carries no user data is told by her chat account
        her.device.sendInstanceMessage(UserManager.getUserInfo().getCcpAccount().voipAccount,
                Base64Utils.encodeToString("在吗".getBytes()), null, null);
        waitFor("a second unread", () -> CCPSqliteManager.getInstance().queryTotalUnreadNum() == 2);
        // Entry 0 is read again after the second message, and it now carries the newer message's
        // title.
        assertEquals(lily.getCcpAccount().voipAccount,
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());

        // The app reacts as if the notification had been tapped.
        send(n.contentIntent);
        waitFor("the chat opens", () -> host.top() instanceof GroupChatActivity);
        // One more step lets the list lay out its rows; texts only reads children that exist.
        host.run(1);
        assertTrue(texts(host.top().findViewById(R.id.im_chat_list)).contains("你好呀"));

        UserManager.logout();
        host.run(1);
        // Logging out must stop the background chat service.
        assertNull(host.service(CcpDaemonService.class));
        // another account on this phone has none of her chats; they are there again when she signs back in
        signIn("qq-rose", "Rose");
        // The message store follows the signed-in account: another account sees none of it, and
        // the original account sees it again after signing back in.
        assertNull(CCPSqliteManager.getInstance().queryIMMessages());
        signIn("qq-me", "Mimi");
        assertNotNull(CCPSqliteManager.getInstance().queryIMMessages());
    }

    @Test
    public void startingAChatFromHerPageChecksTheBlockStateThenOpensTheChat() {
        UserInfo lily = signIn("qq-lily", "Lily");
        UserInfo me = signIn("qq-me", "Mimi");
        // Each call is made as the account signed in last. That is why the account switches
        // between the friend request, the approval and her blacklist entry against this user.
        call(ParamBuild.create().add("cmd", "Friend.add").add("otherUserId", lily.getUserId()).add("content", "做闺蜜吧"));
        signIn("qq-lily", "Lily");
        call(ParamBuild.create().add("cmd", "Friend.pass").add("otherUserId", me.getUserId()));
        call(ParamBuild.create().add("cmd", "Secret.addBlack").add("type", "all").add("otherUserId", me.getUserId())
                .add("ownerUserId", lily.getUserId()));
        signIn("qq-me", "Mimi");

        startMain();
        Bundle page = new Bundle();
        page.putString("userId", String.valueOf(lily.getUserId()));
        ((BaseActivity) host.top()).startFragment(OtherHome.class, page);
        host.run(3);
        host.tap(R.id.ll_but_sendmesg_homepage);
        waitFor("the chat opens", () -> host.top() instanceof GroupChatActivity);
        // "blackBlocked" means she has blocked this user. The next test's "blackBlock" means this
        // user has blocked her.
        assertEquals("err.letter.blackBlocked", CcpChatController.mChatStatus);
        waitFor("the chat service connects", () -> connected());
        sendText("在吗");
        assertEquals("你在对方的黑名单中", ShadowToast.getTextOfLatestToast());
        // The refused text must not be added as a row.
        assertFalse(texts(list()).contains("在吗"));
    }

    @Test
    public void myLettersListsTheChatsWithUnreadCountsOpensAndDeletesThem() {
        UserInfo lily = signIn("qq-lily", "Lily");
        signIn("qq-me", "Mimi");
        Activity main = startMain();
        Activity letters = openMyLetters();
        // With no chats yet, the empty view shows.
        assertEquals(View.VISIBLE, letters.findViewById(R.id.rl_empty).getVisibility());
        waitFor("the chat service connects", () -> connected());

        HerPhone her = new HerPhone(lily);
        her.send(UserManager.getUserInfo().getCcpAccount().voipAccount, "周末去逛街吗");
        waitFor("her chat in the list", () -> texts(letters.findViewById(R.id.group_list_content)).contains("周末去逛街吗"));
        List<String> row = texts(letters.findViewById(R.id.group_list_content));
        // Each entry is compared as a whole string. The row must hold her name, an unread count of
        // exactly "1" and the "just now" time text.
        assertTrue(row.toString(), row.contains("Lily") && row.contains("1") && row.contains(letters.getString(R.string.ccp_just_on)));
        // The Me tab's grid cell shows the same unread count.
        assertEquals("1", badge(main, R.string.my_letter));

        ListView convs = letters.findViewById(R.id.group_list_content);
        // The click goes to the row's inner layout, which holds the click handler, not to the
        // list's item click.
        convs.getChildAt(0).findViewById(R.id.ll_main).performClick();
        waitFor("the chat opens", () -> host.top() instanceof GroupChatActivity);
        host.top().finish();
        host.run(2);
        assertTrue(host.top() == letters);
        // Opening the chat marks it read, so the count disappears from the row after the return.
        assertFalse(texts(convs).contains("1"));

        // The delete view is part of the row, and the delete waits for the dialog's confirm
        // button.
        convs.getChildAt(0).findViewById(R.id.ll_deleter).performClick();
        host.run(1);
        clickDialogButton(R.id.positive_btn);
        waitFor("the empty view", () -> letters.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);

        letters.findViewById(R.id.tv_bt).performClick();
        // The activity is only recorded as started, not launched, so only its extras are checked.
        // TAB_TYPE 3 is the tab the button asks for.
        Intent next = shadowOf(letters).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra(MainActivity.TAB_TYPE, -1));
    }

    @Test
    public void chatScreenSendsTextAndGamesCopiesDeletesBlocksReportsAndKeepsItsHistory() throws Exception {
        UserInfo lily = signIn("qq-lily", "Lily");
        UserInfo me = signIn("qq-me", "Mimi");
        String herVoip = lily.getCcpAccount().voipAccount;
        startMain();
        openChatWith(lily);
        HerPhone her = new HerPhone(lily);

        sendText("你好");
        waitFor("her phone gets the text", () -> her.texts().contains("你好"));
        her.send(me.getCcpAccount().voipAccount, "好呀");
        waitFor("her answer shows", () -> texts(list()).contains("好呀"));

        // Each tool is reached in two taps: "more" opens the panel, then the tool's own picture.
        tapFooter(R.drawable.ccp_tools_more);
        tapFooter(R.drawable.ccp_chat_tools_the_truth);
        // Two messages have arrived: the earlier "你好" and the question.
        waitFor("her phone gets the truth question", () -> her.received.size() == 2);
        String truth = her.texts().get(1);
        // The question must arrive as its own text, not inside quotes.
        assertFalse(truth, truth.startsWith("\""));
        // The whole joined list is searched, because the question may sit inside a longer text of
        // its row.
        assertTrue(texts(list()).toString(), texts(list()).toString().contains(truth));

        tapFooter(R.drawable.ccp_tools_more);
        tapFooter(R.drawable.ccp_chat_tools_bet);
        waitFor("the bet row", () -> findImage(list(), R.drawable.ccp_bet_scissors_normal) != null);
        findImage(list(), R.drawable.ccp_bet_scissors_normal).performClick();
        // The bet goes in the user data. Decoding it as HerPhone's own encoding does shows bet 1
        // for scissors.
        waitFor("her phone gets scissors", () -> her.received.stream().anyMatch(m -> m instanceof IMTextMsg
                && GsonUtil.fromJson(EncodeUtil.decode(((IMTextMsg) m).getUserData()), CCPUserData.class).bet == 1));

        tapFooter(R.drawable.ccp_tools_more);
        tapFooter(R.drawable.ccp_chat_tools_photo);
        host.run(1);
        // Without the girl right, the photo tool shows a dialog whose first text is the apply tip,
        // and no camera opens.
        assertEquals(host.top().getString(R.string.apply_girl_right_tip), texts(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView()).get(0));
        ShadowDialog.getLatestDialog().dismiss();

        longPress("你好");
        clickDialogButton(R.id.chat_menu_copy);
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("你好", clip.getPrimaryClip().getItemAt(0).getText().toString());
        longPress("你好");
        // Copy is checked before delete, because both act on the same row.
        clickDialogButton(R.id.chat_menu_delete);
        waitFor("the row goes", () -> !texts(list()).contains("你好"));

        menu(R.id.ccp_ll_sixin_popupw_blacklist);
        waitFor("the block", () -> "err.letter.blackBlock".equals(CcpChatController.mChatStatus));
        // The block is recorded server-side as one row of the black table, and the menu entry now
        // offers removal.
        assertEquals(1, Backend.get().store.table("black").size());
        assertEquals(host.top().getString(R.string.ccp_remove_black),
                ((TextView) host.top().findViewById(R.id.ccp_addto_black_list)).getText().toString());
        // The same menu entry toggles, so the second tap removes the block.
        menu(R.id.ccp_ll_sixin_popupw_blacklist);
        waitFor("the unblock", () -> Backend.get().store.table("black").isEmpty());

        menu(R.id.ccp_ll_sixin_popupw_report);
        waitFor("the report types", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The report dialog lists types. Item 1 is chosen, and the stored record is typed
        // "letter".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitFor("the report", () -> !Backend.get().store.table("prosecute").isEmpty());
        assertEquals("letter", Backend.get().store.table("prosecute").get(0).get("targetType").getAsString());

        // The restart keeps the message database and preferences, so the history is loaded from
        // storage again.
        newProcess();
        startMain();
        openChatWith(lily);
        List<String> history = texts(list());
        assertTrue(history.toString(), history.contains("好呀") && history.toString().contains(truth));

        menu(R.id.ccp_ll_sixin_popupw_clear_history);
        clickDialogButton(R.id.positive_btn);
        waitFor("the history goes", () -> !texts(list()).contains("好呀"));
    }

    @Test
    public void emojiPanelSendsAClassicEmojiAndDownloadsTheHoneyPack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Downloading the pack needs mounted external storage with free space. The stats register
        // 100,000 blocks in all, free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        UserInfo lily = signIn("qq-lily", "Lily");
        signIn("qq-me", "Mimi");
        startMain();
        openChatWith(lily);
        HerPhone her = new HerPhone(lily);

        tapFooter(R.drawable.ccp_tools_emoji);
        // The first EmojiGrid in the footer is the classic one.
        EmojiGrid classic = (EmojiGrid) find(host.top().findViewById(R.id.nav_footer), EmojiGrid.class, null);
        // A click on position 0 puts that emoji's text in the edit field; the click handler gets
        // no view.
        classic.performItemClick(null, 0, 0);
        String typed = ((EditText) find(host.top().findViewById(R.id.nav_footer), EditText.class, null)).getText().toString();
        assertFalse(typed.isEmpty());
        // The send button is found by its label text.
        find(host.top().findViewById(R.id.nav_footer), Button.class, host.top().getString(R.string.str_im_send)).performClick();
        waitFor("her phone gets the emoji", () -> her.texts().contains(typed));

        tapFooter(R.drawable.ccp_tools_emoji_honey);
        host.tap(R.id.app_panel_emoji_download);
        // Waits until a grid whose first emoji is not classic is shown, which happens only after
        // the pack has downloaded.
        waitFor("the honey pack shows", () -> visibleGrid() != null);
        visibleGrid().performItemClick(null, 0, 0);
        waitFor("her phone gets the honey emoji", () -> her.received.size() == 2);
        // A pack emoji goes as an attachment with a .gif address, not as text.
        assertTrue(her.received.get(1) instanceof IMAttachedMsg);
        assertTrue(((IMAttachedMsg) her.received.get(1)).getFileUrl().endsWith(".gif"));
    }

    @Test
    public void aRecordedVoicePlaysReportsProgressAndARingingPhonePausesIt() throws Exception {
        File voice = new File(app().getFilesDir(), "voice.amr");
        // 3 s of AMR-NB frames (12.2 kbit/s: header 0x3C and 31 bytes, 20 ms each)
        byte[] amr = java.util.Arrays.copyOf("#!AMR\n".getBytes(), 6 + 150 * 32);
        // Only the first byte of each frame is set; the rest stays zero.
        for (int i = 6; i < amr.length; i += 32) amr[i] = 0x3C;
        java.nio.file.Files.write(voice.toPath(), amr);
        List<String> heard = new CopyOnWriteArrayList<>();
        PlayerEngine engine = SecretApplication.getInstance().getRadioPlayerEngineInterface();
        engine.setListener(new PlayerEngineListener() {
            @Override public void onTrackBuffering(int percent) { }
            @Override public boolean onTrackStart() { heard.add("start"); return true; }
            @Override public void onTrackPause() { heard.add("pause"); }
            @Override public void onTrackStop() { heard.add("stop"); }
            @Override public void onTrackProgress(int seconds, int percent) { heard.add("progress"); }
            @Override public void onTrackStreamError() { heard.add("error"); }
        });
        Play play = new Play();
        // The engine plays the application's current Play, so setPlay has to come before play().
        play.setStream(Uri.fromFile(voice));
        SecretApplication.getInstance().setPlay(play);
        engine.play();
        host.run(1.5);
        // Within 1.5 s of the 3 s file, the engine must still be playing and have reported
        // progress.
        assertTrue(heard.toString(), engine.isPlaying() && heard.contains("progress"));

        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Switching the phone's call state to ringing must pause playback; a pause is reported,
        // not a stop.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.run(0.5);
        assertFalse(engine.isPlaying());
        assertTrue(heard.toString(), heard.contains("pause"));
    }

    @Test
    public void aPhotoSentWithTheGirlRightReachesHerAndOpensFullScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserInfo lily = signIn("qq-lily", "Lily");
        UserInfo me = signIn("qq-me", "Mimi");
        // the girl right is granted by the server's review; no screen of the app can approve it
        Backend.get().store.find(Users.TABLE, "userId", me.getUserId()).addProperty("rightStatus", "P");
        // Signing in again reloads her profile, now carrying the right status.
        signIn("qq-me", "Mimi");
        startMain();
        openChatWith(lily);
        HerPhone her = new HerPhone(lily);
        Activity chat = host.top();

        tapFooter(R.drawable.ccp_tools_more);
        tapFooter(R.drawable.ccp_chat_tools_photo);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The JPEG is 640 x 480.
        try (FileOutputStream f = new FileOutputStream(MediaIndex.scanned)) { // the camera writes where it was told
            photo.compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // The activity waiting for the camera gets RESULT_OK with no data, so it reads the file it
        // named.
        host.reply(Activity.RESULT_OK, null);
        waitFor("her phone gets the photo", () -> !her.received.isEmpty());
        IMAttachedMsg got = (IMAttachedMsg) her.received.get(0);
        File saved = new File(app().getCacheDir(), "her-photo.jpg");
        // Her device fetches the attachment into the cache, as her app would.
        her.device.downloadAttached(new ArrayList<>(List.of(new DownloadInfo(got.getFileUrl(), saved.getPath(), false))));
        waitFor("her phone downloads it", () -> saved.length() > 0);
        // A width of 640 shows the photo arrived at its full size.
        assertEquals(640, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        host.run(1);
        // The newest row is the last child of the list.
        list().getChildAt(list().getChildCount() - 1).findViewById(R.id.im_chatting_file_icon).performClick();
        waitFor("the viewer opens", () -> host.top() instanceof ImageViewerActivity);
        host.run(1);
        ViewPager pager = host.top().findViewById(R.id.ccp_chat_image_view_pager);
        ImageView page = (ImageView) pager.getChildAt(0);
        assertEquals(640, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        // The viewer's pager must span the whole window width.
        assertEquals(host.top().getWindow().getDecorView().getWidth(), pager.getWidth());
    }

    @Test
    public void aVoiceHeldOnTheTalkButtonReachesHerAndPlaysOnTheSpeakerOnATap() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserInfo lily = signIn("qq-lily", "Lily");
        signIn("qq-me", "Mimi");
        startMain();
        openChatWith(lily);
        HerPhone her = new HerPhone(lily);

        tapFooter(R.drawable.ccp_tools_voice);
        // The talk button is the footer's TextView with the press-and-speak label.
        View talk = find(host.top().findViewById(R.id.nav_footer), TextView.class, host.top().getString(R.string.press_and_speak));
        host.hold(talk, 2.5);
        waitFor("her phone gets the voice", () -> !her.received.isEmpty());
        // The voice goes as an attachment with the extension "amr".
        assertEquals("amr", ((IMAttachedMsg) her.received.get(0)).getExt());

        View row = list().getChildAt(list().getChildCount() - 1);
        // the length shown is the recording's, held about 2.5 s (real time passes slower on a busy machine)
        assertTrue(texts(row).toString(), texts(row).toString().matches(".*[2-9]''.*"));
        row.findViewById(R.id.ccp_chat_send_msg_layout).performClick();
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(host.top().getString(R.string.voice_listen_speaker), ShadowToast.getTextOfLatestToast());
        // A tap plays through the speaker. A toast says so and the speakerphone turns on.
        assertTrue(am.isSpeakerphoneOn());
        host.run(1);
        ImageView playing = row.findViewById(R.id.voice_chat_recd_tv_r);
        // The row's animation runs while the voice plays.
        assertTrue(((AnimationDrawable) playing.getDrawable()).isRunning());
        host.run(2);
        assertFalse(((AnimationDrawable) playing.getDrawable()).isRunning());
        // After the roughly 2.5 s recording has ended, the animation stops and the speakerphone is
        // off again.
        assertFalse(am.isSpeakerphoneOn());
    }

    // ---------- helpers ----------

    /** Her phone: a device of the SDK stand-in logged in with her voip account. */
    static final class HerPhone implements DeviceListener, OnIMListener {
        final UserInfo user;
        final Device device;
        /**
         * Filled from the device's callbacks while waitFor loops read it, hence the copy-on-write
         * list.
         */
        final List<InstanceMsg> received = new CopyOnWriteArrayList<>();

        HerPhone(UserInfo user) {
            this.user = user;
            Map<String, String> p = new HashMap<>();
            // This key makes the device log in as her voip account.
            p.put("ccp_key_sid", user.getCcpAccount().voipAccount);
            device = CCPCall.createDevice(this, p);
            device.setOnIMListener(this);
        }

        /** A text as her app sends it. */
        void send(String toVoip, String text) {
            // The body is Base64 of the text in the platform charset, and the user data has type
            // 1. The check at 581 decodes it the same way.
            device.sendInstanceMessage(toVoip, Base64Utils.encodeToString(text.getBytes()), null, userData(1));
        }

        String userData(int type) {
            CCPUserData d = new CCPUserData();
            d.uid = String.valueOf(user.getUserId());
            d.name = user.getNickName();
            d.head = user.getHeadImageSign();
            d.type = type;
            // Her data goes to JSON, then through EncodeUtil.encode. EncodeUtil.decode and Gson
            // read it back, as the bet check does.
            return EncodeUtil.encode(GsonUtil.toJson(d));
        }

        /** The texts that reached her phone, decoded as her app does. */
        List<String> texts() {
            List<String> out = new ArrayList<>();
            for (InstanceMsg m : received) {
                // Only text messages are decoded; attachments are skipped.
                if (m instanceof IMTextMsg) out.add(new String(Base64Utils.decode(((IMTextMsg) m).getMessage())));
            }
            return out;
        }

        @Override public void onConnected() { }
        @Override public void onDisconnect(Reason reason) { }
        @Override public void onFirewallPolicyEnabled() { }
        @Override public void onReceiveEvents(CCPEvents event) { }
        @Override public void onSendInstanceMessage(CloopenReason reason, InstanceMsg msg) { }
        @Override public void onDownloadAttached(CloopenReason reason, String filePath) { }
        /**
         * The only callback that records anything.
         */
        @Override public void onReceiveInstanceMessage(InstanceMsg msg) { received.add(msg); }
        @Override public void onConfirmIntanceMessage(CloopenReason reason) { }
        @Override public void onRecordingTimeOut(long time) { }
        @Override public void onFinishedPlaying() { }
        @Override public void onRecordingAmplitude(double amplitude) { }
    }

    private static Application app() {
        // Robolectric's application for the current test.
        return RuntimeEnvironment.getApplication();
    }

    /** A new process of the app: its singletons go, its files and preferences stay. */
    private void newProcess() throws Exception {
        // The host is closed at once, with no grace time, before the SDK is shut down and the
        // statics are cleared.
        host.close(Duration.ZERO);
        CCPCall.shutdown();
        // Nulling the singleton fields makes the next getInstance-style call build a new instance.
        setStatic("com.cyvitro.girlsecret.Account", "sInstance");
        setStatic("com.cyvitro.girlsecret.ccp.CCPHelper", "mInstance");
        setStatic("com.cyvitro.girlsecret.ccp.CcpDaemonService", "mService");
        setStatic("com.cyvitro.girlsecret.ccp.sqlite.CCPSqliteManager", "instance");
        // The preference caches are emptied, not nulled, so preferences are read again from their
        // files.
        clearStatic("com.cyvitro.girlsecret.utils.PreferenceManager", "sInstanceMap");
        clearStatic("com.cyvitro.girlsecret.utils.Pref", "sPrefs");
        // The chat status lives in static fields. Without this reset, a block state from before
        // the restart would still show.
        CcpChatController.mChatStatus = null;
        CcpChatController.mErrorTip = null;
    }

    private static void clearStatic(String cls, String field) throws Exception {
        // The field must be a static Map, or the cast fails.
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    private static void setStatic(String cls, String field) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        // The field is always set to null.
        f.set(null, null);
    }

    private boolean connected() {
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            // The broadcast list is not cleared by newProcess, so a connection made before a
            // restart still counts. openChatWith also checks the device for that reason.
            if ("com.voice.demo.INTENT_CONNECT_CCP".equals(i.getAction())) return true;
        }
        return false;
    }

    /** Opens "my letters" from the Me tab's grid. */
    private Activity openMyLetters() {
        host.tap(R.id.lin_mine);
        host.run(2);
        GridView grid = host.top().findViewById(R.id.gv_function_me);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Grid cells are tagged with the string id of their function. Every matching cell is
            // clicked, since the loop does not stop.
            if (Integer.valueOf(R.string.my_letter).equals(grid.getChildAt(i).getTag())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        host.run(2);
        assertTrue("top: " + host.top(), host.top() instanceof MessageActivity);
        return host.top();
    }

    /** Opens the chat with her from the main screen, as her page does, and waits for the chat service. */
    private void openChatWith(UserInfo her) {
        User u = new User();
        // Holds only the fields the chat needs: id as a string, nickname and chat account.
        u.userId = String.valueOf(her.getUserId());
        u.nickName = her.getNickName();
        u.ccpAccount = her.getCcpAccount();
        CcpChatController.toChatWith(host.top(), u);
        waitFor("the chat opens", () -> host.top() instanceof GroupChatActivity);
        // Waits for both a device and the connect broadcast, so a broadcast left from before a
        // restart cannot end the wait early.
        waitFor("the chat service connects", () -> CCPHelper.getInstance().getDevice() != null && connected());
        host.run(1);
    }

    /** Taps the footer's button showing the given picture. */
    private void tapFooter(int drawable) {
        View v = findImage(host.top().findViewById(R.id.nav_footer), drawable);
        assertNotNull("no footer button " + drawable, v);
        v.performClick();
        host.run(1);
    }

    private static View findImage(View root, int drawable) {
        // Hidden subtrees are skipped, so only buttons on show match.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof android.widget.ImageView && ((android.widget.ImageView) root).getDrawable() != null
                && shadowOf(((android.widget.ImageView) root).getDrawable()).getCreatedFromResId() == drawable) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findImage(((ViewGroup) root).getChildAt(i), drawable);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Long-presses the chat row showing the text. */
    private void longPress(String text) {
        ListView l = list();
        for (int i = 0; i < l.getChildCount(); i++) {
            if (texts(l.getChildAt(i)).contains(text)) {
                // Children are only the visible rows, so the adapter position is the first visible
                // position plus the child index. The same value is passed as the id.
                int pos = l.getFirstVisiblePosition() + i;
                // The list's long-click listener is called directly, not through a touch.
                l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i), pos, pos);
                host.run(0.5);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(l));
    }

    /** Taps an entry of the chat's title menu ("编辑"). */
    private void menu(int id) {
        View decor = host.top().getWindow().getDecorView();
        // The title's menu button is the TextView in the window whose whole text is exactly "编辑".
        View edit = find(decor, TextView.class, "编辑");
        assertNotNull(host.top() + " " + texts(decor), edit);
        edit.performClick();
        host.run(0.5);
        // The menu entry is tapped by id after the menu has had half a second to show.
        host.tap(id);
        host.run(1);
    }

    /** The emoji grid on show in the footer's panel, if one has emojis. */
    private EmojiGrid visibleGrid() {
        List<View> grids = new ArrayList<>();
        collect(host.top().findViewById(R.id.nav_footer), EmojiGrid.class, grids);
        for (View g : grids) {
            // A grid counts only if it is shown, has items and its first emoji is not classical.
            // The first such grid is returned.
            if (g.isShown() && ((EmojiGrid) g).getAdapter() != null && ((EmojiGrid) g).getAdapter().getCount() > 0
                    && ((CCPEmoji) ((EmojiGrid) g).getAdapter().getItem(0)).emojiType != EmotionUtil.EMOJI_TYPE_CLASSICAL) {
                return (EmojiGrid) g;
            }
        }
        return null;
    }

    private static void collect(View root, Class<?> cls, List<View> out) {
        // The root itself is included, and all matches are collected in depth-first order.
        if (cls.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), cls, out);
        }
    }

    /** The count shown on the Me grid's cell of a function ("" when hidden). */
    private static String badge(Activity a, int func) {
        GridView grid = a.findViewById(R.id.gv_function_me);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (Integer.valueOf(func).equals(cell.getTag())) {
                TextView count = cell.findViewById(R.id.tv_msg_item_func);
                // A hidden count reads as "", so no count is told apart from "0".
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        // A missing cell fails the test instead of returning "".
        throw new AssertionError("no grid cell " + a.getString(func));
    }

    /** The chat screen's message list. */
    private ListView list() {
        return host.top().findViewById(R.id.im_chat_list);
    }

    /** Types a text into the chat footer and taps send. */
    private void sendText(String text) {
        View footer = host.top().findViewById(R.id.nav_footer);
        ((EditText) find(footer, EditText.class, null)).setText(text);
        // The send button is found by its label. The one-second step lets the message go and its
        // row appear.
        find(footer, Button.class, host.top().getString(R.string.str_im_send)).performClick();
        host.run(1);
    }

    /** The first view of the class under root (with the given text, if one is given). */
    static View find(View root, Class<?> cls, String text) {
        // When a text is given, the view is cast to TextView, so the class must be TextView or a
        // subclass. Only a whole, exact text matches.
        if (cls.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), cls, text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps a button of the dialog on top. */
    private void clickDialogButton(int id) {
        // Only the most recently shown dialog is searched.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        View b = d.findViewById(id);
        assertNotNull("no button in the dialog", b);
        b.performClick();
    }

    /** Starts the app from its launcher as a returning user, up to the main screen. */
    private Activity startMain() {
        // With the first-start flag off, the launcher goes on as for a returning user.
        Pref.get().put("IsFirstStartApp_2.1.0", false);
        host.launch();
        // Polls up to 40 times at 0.5 s, about 20 s, for the main screen.
        for (int i = 0; i < 40 && !(host.top() instanceof MainActivity); i++) host.run(0.5);
        assertTrue("top: " + host.top(), host.top() instanceof MainActivity);
        return host.top();
    }

    /** Runs until the condition holds (network and the relay's polling go in real time). */
    private void waitFor(String what, BooleanSupplier condition) {
        // The 20 s limit is measured in wall-clock time, because network and relay polling do not
        // follow the host's clock.
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before each step, so one that already holds returns without
        // running the host.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            host.run(0.2);
        }
    }

    private static void send(android.app.PendingIntent pi) {
        try {
            pi.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            // The checked exception is rethrown unchecked so lambdas and test bodies need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible TextViews under a view (a list's rows once laid out). */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A null or non-visible view gives an empty list, and its children are skipped too.
        if (v == null || v.getVisibility() != View.VISIBLE) return out;
        // Buttons and EditTexts are TextViews, so their texts are included as well.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
