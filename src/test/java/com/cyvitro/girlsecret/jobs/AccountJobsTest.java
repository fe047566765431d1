package com.cyvitro.girlsecret.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitro.girlsecret.Account;
import com.cyvitro.girlsecret.Constants;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.ccp.CcpDaemonService;
import com.android.volley.Request;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.widget.CustomShareBoard;
import com.cyvitro.girlsecret.ui.widget.ToggleButton;
import com.cyvitro.girlsecret.utils.Pref;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.Backend;
import standin.Users;

/** Signing in, accounts, profile, settings and the gesture lock, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PHONE = "13800138000";
    private final Host host = new Host();

    @Before
    public void freshServerAndApp() throws Exception {
        Backend.reset();
        // the app's static stores outlive a test: empty them as on a fresh install
        UserManager.logout();
        Object account = field(Account.class, "sInstance", null);
        if (account != null) ((SharedPreferences) field(Account.class, "mPreferences", account)).edit().clear().commit();
        MeJobsTest.clearAppStores();
    }

    private static Object field(Class<?> c, String name, Object of) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    @Test
    public void aDeviceBoundToAnAccountComesBackSignedInAtTheSplash() {
        guideLastPage().findViewById(R.id.btn_login_qq).performClick();
        host.run(2);
        int id = UserManager.getUserId();
        assertTrue(id > 0);
        // the app's data is cleared (as on a reinstall): no stored session, a first start again
        UserManager.logout();
        Pref.get().put("IsFirstStartApp_2.1.0", true);
        host.launch();
        host.run(5);
        assertEquals("GuideActivity", screen());
        assertTrue(UserManager.isLogin());
        assertEquals(id, UserManager.getUserId());
    }

    @Test
    public void theGuideShowsThreePagesThenJustBrowseOpensTheMainScreen() {
        View page = guideLastPage();
        ViewPager pager = (ViewPager) host.top().findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_login_scan).getVisibility());
        page.findViewById(R.id.btn_login_scan).performClick();
        host.run(2);
        assertEquals("MainActivity", screen());
        assertFalse(Pref.get().getBoolean("IsFirstStartApp_2.1.0", true));
        assertFalse(UserManager.isLogin());
    }

    @Test
    public void registerByPhoneWithTheSmsCodeAndAPassword() {
        guideLastPage().findViewById(R.id.btn_login_phone).performClick();
        host.run(1);
        tap(R.id.tv_ext); // "注册"
        assertEquals("PhoneRegist", screen());
        type(R.id.et_number, PHONE);
        tap(R.id.tv_get_number);
        type(R.id.et_other, smsCode(PHONE));
        tap(R.id.tv_bt);
        assertEquals("SettingPhonePwd", screen());
        type(R.id.et_number, "secret1");
        type(R.id.et_other, "secret1");
        tap(R.id.tv_bt);
        host.run(2);
        assertTrue(UserManager.isLogin());
        assertEquals("secret1", me().get("password").getAsString());
        assertEquals(PHONE, me().get("phone").getAsString());
        assertEquals("ChooseSexActivity", screen());
    }

    @Test
    public void signInByPhoneAWrongPasswordIsRefusedTheSmsCodeSignsIn() {
        View page = guideLastPage();
        registerOnServer(PHONE, "secret1");
        page.findViewById(R.id.btn_login_phone).performClick();
        host.run(1);
        type(R.id.et_number, PHONE);
        type(R.id.et_other, "wrong");
        tap(R.id.tv_bt);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.isLogin());
        assertEquals("GuideActivity", screen());

        page.findViewById(R.id.btn_login_phone).performClick();
        host.run(1);
        tap(R.id.tv_fast_number_login);
        type(R.id.et_number, PHONE);
        tap(R.id.tv_get_number);
        type(R.id.et_other, "00000"); // a wrong SMS code
        tap(R.id.tv_bt);
        assertEquals("验证码不正确或已过期", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.isLogin());

        page.findViewById(R.id.btn_login_phone).performClick();
        host.run(1);
        assertEquals("LoginByPhone", screen()); // stays open after the refused sign-in
        tap(R.id.tv_fast_number_login);
        assertEquals("FastPhoneLogin", screen());
        type(R.id.et_number, PHONE);
        tap(R.id.tv_get_number);
        type(R.id.et_other, smsCode(PHONE));
        tap(R.id.tv_bt);
        host.run(2);
        assertTrue(UserManager.isLogin());
        assertEquals(PHONE, me().get("phone").getAsString());
        assertEquals("ChooseSexActivity", screen());
    }

    @Test
    public void aBoyChecksHisPhoneBeforeTheMainScreen() {
        guideLastPage().findViewById(R.id.btn_login_qq).performClick();
        host.run(2);
        assertEquals("ChooseSexActivity", screen());
        tap(R.id.choose_male);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.bind_mobile_layout).getVisibility());
        type(R.id.mobile_number, PHONE);
        tap(R.id.get_sms_code);
        type(R.id.sms_code, smsCode(PHONE));
        tap(R.id.btn_next);
        host.run(2);
        assertEquals("MainActivity", screen());
        assertEquals(PHONE, me().get("phone").getAsString());
        assertEquals("M", me().get("sex").getAsString());
    }

    @Test
    public void editMyNicknameAndAnswerTheQuiz() {
        signInAsGirl();
        openMe();
        tap(R.id.tv_edit_homeheader);
        assertEquals("EditUser", screen());
        tap(R.id.lin_change_name);
        type(R.id.et_content, "小雨");
        tap(R.id.tv_ext);
        assertEquals("小雨", ((TextView) host.top().findViewById(R.id.et_name)).getText().toString());
        assertEquals("小雨", me().get("nickName").getAsString());

        tap(R.id.lin_change_tag);
        assertEquals("AnswerQuestion", screen());
        ((ListView) host.top().findViewById(R.id.result_list)).getChildAt(0).performClick();
        host.run(1.5);
        tap(R.id.tv_flowerfae_tilte_left); // "上一题": the first answer taken back, the second row given
        for (int i = 0; i < 8; i++) {
            ListView list = (ListView) host.top().findViewById(R.id.result_list);
            list.getChildAt(i == 0 ? 1 : 0).performClick();
            host.run(1.5);
        }
        host.run(2);
        assertEquals("EditUser", screen());
        assertEquals(8, me().getAsJsonArray("featureX").size());
        assertEquals("95后", me().getAsJsonArray("featureX").get(0).getAsJsonObject().get("feature").getAsString());
        for (com.google.gson.JsonElement f : me().getAsJsonArray("featureX")) // every answer in the sentence
            assertTrue(text(R.id.tv_feature).contains(f.getAsJsonObject().get("feature").getAsString()));
        // the next time she opens the app, the Me tab shows her new name
        host.launch();
        host.run(5);
        openMe();
        assertEquals("小雨", ((TextView) host.top().findViewById(R.id.tv_username_homeheader)).getText().toString());
    }

    @Test
    public void settingsKeepAToggleClearTheCacheCheckTheVersionShareTheAppShowTheAgreementAndSignOut() {
        signInAsGirl();
        openMe();
        tap(R.id.tv_setting_homeheader);
        assertEquals("Setting", screen());
        host.top().findViewById(R.string.antiHarass).findViewById(R.id.toggle_btn).performClick();
        host.run(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(2);
        assertEquals("1", me().get("antiHarass").getAsString());
        assertTrue(Pref.getUser().getBoolean("antiHarass", false));

        File cache = host.top().getCacheDir(); // netCache, uil-images, volley
        tap(R.string.clear_cache);
        assertEquals("已清理缓存", ShadowToast.getTextOfLatestToast());
        assertEquals("[uil-images]", Arrays.toString(cache.list())); // the image loader's, made anew
        assertEquals("[journal]", Arrays.toString(ImageLoader.getInstance().getDiskCache().getDirectory().list()));
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        tap(R.string.check_verison); // hers is the latest: nothing offered
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        System.setProperty("standin.version", "2.2.0"); // the server gets a newer one
        tap(R.string.check_verison);
        System.clearProperty("standin.version");
        assertTrue(MeJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("发现新版本 2.2.0"));
        tap(R.string.share_application);
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(board instanceof CustomShareBoard && board.isShowing());
        board.getContentView().findViewById(R.id.wechat).performClick();
        host.run(1);
        assertFalse(board.isShowing());
        assertEquals(host.top().getString(R.string.share_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(CustomShareBoard.getUmSocialService().getShareContent().endsWith("/html/mmshare.html"));
        tap(R.string.user_agreement);
        assertEquals("BaseWebView", screen());
        host.top().onBackPressed();
        host.run(1);

        assertNotNull(host.service(CcpDaemonService.class));
        tap(R.id.logout_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        host.run(1);
        assertFalse(UserManager.isLogin());
        assertEquals(View.GONE, host.top().findViewById(R.id.logout_layout).getVisibility());
        assertNull(host.service(CcpDaemonService.class));
    }

    @Test
    public void theGestureLockIsSetInSettingsAskedForAfterTheIntervalAndTheLastWrongTrySignsOut() {
        signInAsGirl();
        openMe();
        tap(R.id.tv_setting_homeheader);
        host.top().findViewById(R.string.use_password).findViewById(R.id.toggle_btn).performClick();
        host.run(1);
        assertEquals("LockActivity", screen());
        int[] pattern = {0, 1, 2, 5};
        draw(pattern);
        draw(pattern);
        assertEquals("Setting", screen());
        assertFalse(Account.getInstance(host.top()).getPassword().isEmpty());

        // the user leaves the app for longer than the lock interval and comes back
        Activity setting = host.top();
        awayLongerThanTheLockInterval(setting);
        assertEquals("LockActivity", screen());
        // the right pattern unlocks; the next time it is asked for, she draws wrong ones
        draw(pattern);
        assertEquals("Setting", screen());
        awayLongerThanTheLockInterval(setting);
        assertEquals("LockActivity", screen());
        for (int left = Constants.MAX_ERROR_COUNT - 1; left >= 1; left--) {
            draw(new int[]{0, 3, 6, 7});
            assertEquals(host.top().getString(R.string.lock_wrong_pattern, left),
                    ((TextView) host.top().findViewById(R.id.lock_tip_text)).getText().toString());
        }
        draw(new int[]{0, 3, 6, 7});
        assertFalse(UserManager.isLogin());
        assertTrue(Account.getInstance(host.top()).getPassword().isEmpty());
    }

    @Test
    public void myNewAvatarIsPickedCroppedUploadedAndShownOnTheMeTab() throws Exception {
        signInAsGirl();
        // the server operator's review makes her a girl (no screen of the app sets the sex F)
        me().addProperty("sex", "F");
        photoOnDevice("IMG_me.jpg", 0xd02040);
        openMe(); // the Me tab reads her profile from the server
        tap(R.id.tv_edit_homeheader);
        Activity edit = host.top();
        tap(R.id.lin_change_head);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "从相册中上传"
        host.run(0.5);
        // the device's gallery (not the app's) lists the media index; she picks the newest photo
        Cursor photos = edit.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        photos.moveToFirst();
        host.reply(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photos.getString(0)))));
        Activity crop = host.top();
        assertEquals("CropImageActivity", screen());
        ArrayList<View> ok = new ArrayList<>();
        crop.getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        for (int i = 0; i < 20 && me().get("headImageSign").getAsString().isEmpty(); i++) host.run(0.5);
        host.run(1); // the server's answer reaches the app
        String sign = me().get("headImageSign").getAsString();
        assertNotNull(Backend.get().store.file("cdn.sample-app.example/image/" + sign));
        assertEquals(edit.getString(R.string.change_head_succed), ShadowToast.getTextOfLatestToast());
        // the next time she opens the app, the Me tab shows her new (red) face
        host.launch();
        host.run(5);
        openMe();
        host.run(3);
        Bitmap face = ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.iv_userportrait_homeheader)).getDrawable()).getBitmap();
        int c = face.getPixel(face.getWidth() / 2, face.getHeight() / 2);
        assertTrue(Integer.toHexString(c), Color.red(c) > 150 && Color.green(c) < 100);
    }

    @Test
    public void theGestureLockIsResetInSettingsAndTurnedOffWithThePatternAsked() {
        signInAsGirl();
        openMe();
        tap(R.id.tv_setting_homeheader);
        View toggle = host.top().findViewById(R.string.use_password).findViewById(R.id.toggle_btn);
        toggle.performClick();
        host.run(1);
        int[] first = {0, 1, 2, 5};
        int[] second = {6, 7, 8, 5};
        draw(first);
        draw(first);
        assertEquals("Setting", screen());

        tap(R.string.reset_password);
        assertEquals(host.top().getString(R.string.lock_modify_lock), text(R.id.lock_title));
        draw(first); // the old pattern first
        assertEquals(host.top().getString(R.string.lock_draw_lock), text(R.id.lock_tip_text));
        draw(second);
        draw(second);
        assertEquals("Setting", screen());

        // turning the lock off asks for the pattern: the old one no longer opens it
        toggle.performClick();
        host.run(1);
        assertEquals("LockActivity", screen());
        draw(first);
        assertEquals(host.top().getString(R.string.lock_wrong_pattern, Constants.MAX_ERROR_COUNT - 1), text(R.id.lock_tip_text));
        draw(second);
        assertEquals("Setting", screen());
        assertTrue(Account.getInstance(host.top()).getPassword().isEmpty());
        assertFalse(((ToggleButton) toggle).getToggleState());
        assertTrue(UserManager.isLogin());
    }

    @Test
    public void aSignedOutUserIsAskedToSignInAndTheScreenGoesOn() {
        guideLastPage().findViewById(R.id.btn_login_scan).performClick();
        host.run(2);
        tap(R.id.lin_diary);
        assertEquals("Diary", screen());
        tap(R.id.iv_open);
        assertEquals("LoginFragment", screen());
        tap(R.id.btn_login_qq);
        host.run(2);
        assertTrue(UserManager.isLogin());
        assertEquals("DiaryPager", screen());
        // DefaultLoginCallback registered the device for push under the new account
        assertEquals(UserManager.getUserId(), Backend.get().store.table("push").get(0).get("userId").getAsInt());
    }

    // ---------- the user's hands ----------

    /** The first start up to the guide's last page (the user swipes twice); returns that page. */
    private View guideLastPage() {
        host.launch();
        host.run(5);
        assertEquals("GuideActivity", screen());
        ViewPager pager = (ViewPager) host.top().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        host.run(1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE) return page;
        }
        throw new IllegalStateException("no sign-in page");
    }

    /** Signs in with QQ on the guide and chooses "girl": the main screen. */
    private void signInAsGirl() {
        guideLastPage().findViewById(R.id.btn_login_qq).performClick();
        host.run(2);
        tap(R.id.choose_female);
        assertEquals("MainActivity", screen());
    }

    /** The top screen: the shown fragment of a fragment host, else the activity. */
    private String screen() {
        Activity a = host.top();
        if (a instanceof FragmentActivity && ((FragmentActivity) a).getSupportFragmentManager().getFragments() != null
                && !a.getClass().getSimpleName().equals("MainActivity")) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) return f.getClass().getSimpleName();
            }
        }
        return a.getClass().getSimpleName();
    }

    /** Closes what the main screen pops up (ad, sign-in reminder) and opens the Me tab. */
    private void openMe() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        tap(R.id.lin_mine);
    }

    private void tap(int id) {
        boolean inDialog = false;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) inDialog |= d.isShowing() && d.findViewById(id) != null;
        // a view of the screen: the user first closes what pops up over it (ad, sign-in reminder)
        if (!inDialog) for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        View v = host.top().findViewById(id);
        if (v != null) v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true); // scrolled to
        host.run(0.2);
        host.tap(id);
        host.run(2);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** A photo taken on the device in one colour, entered in its media index as a camera app does. */
    private static void photoOnDevice(String name, int rgb) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "jpg", f);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private void type(int id, String text) {
        host.type(id, text);
    }

    /** She leaves the screen and comes back after more than the lock interval (the pause time lies that far back). */
    private void awayLongerThanTheLockInterval(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        Pref.getUser().put(Constants.Key.LAST_PAUSED_TIME, System.currentTimeMillis() - Constants.LOCK_TIME_SPACE - 1000);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        host.run(1);
    }

    /** Draws the cells (row * 3 + column) on the lock screen's pattern view. */
    private void draw(int[] cells) {
        View v = host.top().findViewById(R.id.lock_lpv);
        float cw = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float ch = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = v.getPaddingLeft() + (cells[i] % 3 + 0.5f) * cw;
            float y = v.getPaddingTop() + (cells[i] / 3 + 0.5f) * ch;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        host.run(1);
    }

    /** The code the backend stand-in made and logged for the phone (what the user reads in the SMS). */
    private static String smsCode(String phone) {
        for (JsonObject r : Backend.get().store.table("sms")) {
            if (r.get("phone").getAsString().equals(phone)) return r.get("code").getAsString();
        }
        throw new AssertionError("no SMS code for " + phone);
    }

    /** The server's row of the signed-in user. */
    private static JsonObject me() {
        JsonObject u = Users.find(Backend.get().store, UserManager.getUserId());
        assertNotNull(u);
        return u;
    }

    private static final class Quiet extends BaseGirlListener {
        @Override
        protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
        }
    }

    /** A phone account made earlier (on another device) through the app's API calls. */
    private void registerOnServer(String phone, String password) {
        BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.getSMSVerifyCode").add("phone", phone)
                .add("type", "register"), new Quiet());
        host.run(1);
        BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.login").add("thirdType", "PHONE").add("thirdId", phone)
                .add("passWord", password).add("smsCode", smsCode(phone)).add("ref", "register"), new Quiet());
        host.run(1);
    }
}
