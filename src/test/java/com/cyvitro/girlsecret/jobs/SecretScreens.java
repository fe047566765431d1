package com.cyvitro.girlsecret.jobs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.SecretApplication;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.model.UserInfo;
import com.cyvitro.girlsecret.model.base.Item;
import com.cyvitro.girlsecret.model.base.ResultParser;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.BaseRequestCallBack;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.start.Host;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivity;
import com.cyvitro.girlsecret.ui.reuse.ReusingActivityHelper;
import com.google.gson.reflect.TypeToken;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Opens the app's screens as its own code starts them, runs time, and reads what they show. */
final class SecretScreens {
    /** The device of the running test. */
    static Host host;

    /**
     * Holds only static helpers over the Host set in host, which must be assigned before any other
     * method here is called.
     */
    private SecretScreens() {
    }

    /** Signs in through the app's API (as a new QQ user) and keeps the user as the app does; returns her id. */
    static int signIn(String qqId) {
        // The login answer is read as Item<UserInfo>, whose ext.login carries the session that
        // later requests sign with.
        ApiResponse login = call(ParamBuild.create().add("cmd", "Secret.login").add("thirdType", "QQ").add("thirdId", qqId)
                .add("accessToken", "t").add("sdid", SecretApplication.getInstance().getSDID()).add("ref", "login"));
        Item<UserInfo> info = ResultParser.parse(login.jsonString(), new TypeToken<Item<UserInfo>>() {}.getType());
        // This must come before getUserId, which reads the user that saveUserInfo stored.
        UserManager.saveUserInfo(info.ext.getLogin());
        return UserManager.getUserId();
    }

    /** One call through the app's BaseApi; the answer (ok or refused). */
    static ApiResponse call(ParamBuild param) {
        // The one-slot array lets the anonymous listener hand the answer out. It stays null until
        // either callback runs, so null means no answer yet.
        final ApiResponse[] got = new ApiResponse[1];
        BaseApi.requestApi(param, new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                got[0] = data;
            }

            @Override
            protected void onResponseError(Request<ApiResponse> request, ApiResponse data) {
                // A refused answer is stored too, so callers must check it for failure themselves.
                got[0] = data;
            }
        });
        // run(0.05) rounds to one 100 ms looper step. The wait is therefore at most 300 steps,
        // which is 30 s of app time and about 4.5 s of real sleep, and it ends at the first
        // answer.
        for (int i = 0; i < 300 && got[0] == null; i++) run(0.05);
        // Only a missing answer fails here; a refusal comes back to the caller.
        assertNotNull("no answer to " + param.get("cmd"), got[0]);
        return got[0];
    }

    /** Opens a fragment in the app's ReusingActivity, as BaseActivity.startFragment does. */
    static Activity open(Class<? extends Fragment> fragment, Bundle args) {
        Intent intent = ReusingActivityHelper.builder(RuntimeEnvironment.getApplication()).setFragment(fragment, args).build();
        return start(intent);
    }

    static Activity start(Intent intent) {
        // Half a second is five 100 ms steps, which lets the new screen finish its first loads.
        Activity a = host.start(intent);
        run(0.5);
        return a;
    }

    /** The screen the app opened over the given one (the host starts it as the system does); null if none. */
    static Activity next(Activity from) {
        run(0.5);
        // If the app opened nothing, the top is still from and null comes back. If the app closed,
        // top() is null, and that is returned as well.
        return host.top() == from ? null : host.top();
    }

    /** The screen finished: the host hands its result back to the one that asked for it, as the system does. */
    static void back(Activity finished) {
        // Running first lets the host see the finish, destroy the screen and deliver its result.
        // The extra second lets the caller act on that result.
        run(0.5);
        if (!finished.isFinishing()) throw new AssertionError(finished + " did not finish");
        run(1);
    }

    /** The fragment a ReusingActivity shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity a) {
        // The first fragment the manager holds is taken. A screen with none throws; one that is
        // not a ReusingActivity fails the cast.
        return (T) ((ReusingActivity) a).getSupportFragmentManager().getFragments().get(0);
    }

    /** Runs the app for about the given seconds through the host (answers arrive in real time meanwhile). */
    static void run(double seconds) {
        host.run(seconds);
    }

    /** Runs until some shown text contains the given one (at most ~8 s). */
    static boolean waitText(View root, String text) {
        // Each run(0.1) is one 100 ms step, so 80 tries give 8 s of app time.
        for (int i = 0; i < 80; i++) {
            // A partial match counts here, while tapText needs the whole text to be equal.
            if (texts(root).stream().anyMatch(t -> t.contains(text))) return true;
            run(0.1);
        }
        return false;
    }

    /** Taps the shown text (or the nearest clickable view around it), as a finger would. */
    static void tapText(View root, String text) {
        // This takes the first exact match in depth-first order among visible views.
        View v = find(root, text);
        if (v == null) throw new AssertionError("no text '" + text + "' in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Half a second lets the click's work and any screen it opens go ahead.
        run(0.5);
    }

    private static View find(View v, String text) {
        // Only the visibility flag is checked, so a view scrolled out of sight still matches. A
        // view that is not VISIBLE hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** All texts shown under root. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews, so their labels and typed text are listed as
        // well.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Uploads a small picture through the app's BaseApi.upImage, as the publisher does; its sign. */
    static String upload() {
        try {
            // The same file name is used on every call, so each upload overwrites the last
            // picture.
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
            // An 8 x 8 pixel bitmap keeps the upload small.
            Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            final String[] sign = new String[1];
            BaseApi.upImage(f.getPath(), new BaseRequestCallBack() {
                @Override
                protected void onResponseSucceed(ApiResponse res) {
                    sign[0] = res.res.getAsJsonObject().get("sign").getAsString();
                }

                @Override
                protected void onResponseError(ApiResponse res) {
                    // A refusal gives an empty sign, which ends the wait below; callers tell a
                    // refusal by "".
                    sign[0] = "";
                }
            });
            // This wait is bounded the same way as in call(): at most 300 steps of 100 ms.
            for (int i = 0; i < 300 && sign[0] == null; i++) run(0.05);
            assertNotNull("no upload answer", sign[0]);
            return sign[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view with the id in the topmost window (a popup menu or a dialog) that has one, as the window manager holds them. */
    @SuppressWarnings("unchecked")
    static View inWindows(int id) {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            // WindowManagerGlobal is a hidden framework class, so it is reached by reflection. Its
            // private mViews list holds the root view of every window added.
            Object global = g.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> views = (List<View>) f.get(global);
            // Walking from the end of the list means the window added latest wins when several
            // hold the id.
            for (int i = views.size() - 1; i >= 0; i--) {
                View v = views.get(i).findViewById(id);
                if (v != null) return v;
            }
            throw new AssertionError("no window shows " + id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes alternating key and value. Keys must be Strings, and an odd count throws on the last
     * key. Integer and Boolean values keep their type; anything else becomes its String.valueOf
     * form, so null becomes "null". Example: args("id", 5, "mine", true).
     */
    static Bundle args(Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Integer) b.putInt((String) kv[i], (Integer) v);
            else if (v instanceof Boolean) b.putBoolean((String) kv[i], (Boolean) v);
            else b.putString((String) kv[i], String.valueOf(v));
        }
        return b;
    }
}
