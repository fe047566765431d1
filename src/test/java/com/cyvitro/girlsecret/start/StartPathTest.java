/*
 * Drives the app's start inside Robolectric through a Host, against a Backend that each test
 * resets, and checks where a first start and a later start lead. The first test stops at the
 * guide. The second test walks through the guide, signs in, picks a sex and posts through the API.
 * It then closes the app, relaunches it and finds that post in the home feed. Every step goes
 * through Host's launch, run, swipe, tap, top and close, and the tests depend on their order.
 */
package com.cyvitro.girlsecret.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.UserManager;
import com.cyvitro.girlsecret.net.request.ApiResponse;
import com.cyvitro.girlsecret.net.request.BaseApi;
import com.cyvitro.girlsecret.net.request.BaseGirlListener;
import com.cyvitro.girlsecret.net.request.ParamBuild;
import com.cyvitro.girlsecret.ui.activity.ChooseSexActivity;
import com.cyvitro.girlsecret.ui.activity.GuideActivity;
import com.cyvitro.girlsecret.ui.activity.MainActivity;
import com.cyvitro.girlsecret.ui.activity.SplashActivity;
import com.cyvitro.girlsecret.ui.fragment.GirlSecret;
import com.cyvitro.girlsecret.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;

import standin.Backend;

/** The program's start, through the Host as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartPathTest {
    private final Host host = new Host();

    @Before
    public void freshServerAndDevice() {
        Backend.reset();
        // the app's statics outlive a test's cleared storage: a fresh device
        UserManager.logout();
        // commit writes synchronously, so the preferences are already empty when the test's launch
        // reads them.
        Pref.get().edit().clear().commit();
    }

    @Test
    public void aFirstStartGoesThroughTheSplashToTheGuide() {
        Activity first = host.launch();
        assertEquals(SplashActivity.class, first.getClass());
        // Running the host moves the app past the splash screen, so the top activity changes
        // before the next assertion.
        host.run(2);
        assertEquals(GuideActivity.class, host.top().getClass());
        // The splash must be finished, not left under the guide in the back stack.
        assertTrue(first.isDestroyed());
        assertEquals(0, ((ViewPager) host.top().findViewById(R.id.viewpager)).getCurrentItem());
        // the sign-in buttons wait on the guide's last page
        assertThrows(IllegalStateException.class, () -> host.tap(R.id.btn_login_qq));
    }

    @Test
    public void aLaterStartOpensTheMainScreenWithTheHomeFeedFromTheServer() {
        host.launch();
        host.run(2);
        // Two swipes move the pager from page 0 to 1 and then to 2, which is where the sign-in
        // button sits.
        host.swipe();
        host.run(1);
        host.swipe();
        host.run(1);
        host.tap(R.id.btn_login_qq);
        host.run(3);
        assertEquals(ChooseSexActivity.class, host.top().getClass());
        // signed in: something of hers for the feed (the app keeps a feed it has fetched for a minute)
        post("Rain", "It rained all day and I stayed in");
        host.tap(R.id.choose_female);
        host.run(3);
        assertEquals(MainActivity.class, host.top().getClass());

        // Ten minutes is well past the one minute that a fetched feed is kept, so the relaunch has
        // to ask the server again.
        host.close(Duration.ofMinutes(10));
        assertEquals(SplashActivity.class, host.launch().getClass());
        // Once signed in, the splash leads straight to MainActivity without the guide.
        host.run(4);
        Activity main = host.top();
        assertEquals(MainActivity.class, main.getClass());
        ShadowTabHost tabs = Shadow.extract(main.findViewById(android.R.id.tabhost));
        for (String tab : new String[]{"secret", "diary", "publish", "friend", "mine"}) {
            assertNotNull("tab " + tab, tabs.getSpecByTag(tab));
        }
        // The home fragment is looked up by the same tag as the first tab, "secret".
        Fragment home = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("secret");
        assertTrue(home instanceof GirlSecret && home.isVisible());
        // shown only looks through visible views, so the post must be on screen, not just held by
        // an adapter.
        assertNotNull("the post in the home feed", shown(home.getView(), "It rained all day and I stayed in"));
    }

    /** Posts a secret as the signed-in user through the app's API and waits for the answer. */
    private void post(String title, String content) {
        // A one-element array lets the anonymous listener set a flag that the enclosing method can
        // read.
        final boolean[] done = {false};
        BaseApi.requestApi(ParamBuild.create().add("cmd", "Secret.addSecret").add("title", title)
                .add("content", content).add("anonymous", "N"), new BaseGirlListener() {
            @Override
            protected void onResponseSucceed(Request<ApiResponse> request, ApiResponse data) {
                done[0] = true;
            }
        });
        // The loop ends early once the listener sets the flag; after 100 steps it gives up. A
        // failed request never sets the flag, because only success is overridden, so it ends in
        // the assertion below.
        for (int i = 0; i < 100 && !done[0]; i++) host.run(0.1);
        assertTrue("the post was taken", done[0]);
    }

    /**
     * Searches depth-first and returns the first TextView whose text contains the given string. A
     * view that is not shown, for example under a hidden ancestor, is skipped together with its
     * whole subtree.
     */
    private static TextView shown(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = shown(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
