package com.cyvitro.girlsecret.start;

import android.app.Activity;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import standin.Backend;

/**
 * The start (README): the backend stand-in, then the app from its launcher activity, as a device
 * runs it, twice: a first start, and after the user's taps (system property start.taps, view id
 * names, e.g. btn_login_qq, or "swipe" for a swipe to a pager's next page) a later start, the app
 * closed and ten minutes of the device's clock passed in between, its storage kept. Each screen
 * shown goes to target/screens/ (system property start.screens) as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

    @Test
    public void start() throws Exception {
        Backend.get();
        File dir = new File(System.getProperty("start.screens", "target/screens"));
        Host host = new Host();
        host.photograph(dir);
        host.launch();
        settle(host, dir);
        Resources res = host.top().getResources();
        for (String name : System.getProperty("start.taps", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            System.out.println("tap " + name.trim());
            if (name.trim().equals("swipe")) {
                host.swipe();
            } else {
                int id = res.getIdentifier(name.trim(), "id", host.top().getPackageName());
                if (id == 0) throw new IllegalArgumentException("no view id " + name.trim());
                host.tap(id);
            }
            settle(host, dir);
        }
        System.out.println("start again");
        host.close(Duration.ofMinutes(10));
        host.launch();
        settle(host, dir);
        System.out.println("screens shown: " + String.join(" -> ", host.shown));
    }

    /**
     * Lets the app go on until the same screen has stayed for 4 s, then photographs it (the host
     * photographs a screen that leaves before that).
     */
    private static void settle(Host host, File dir) throws Exception {
        Activity last = host.top();
        int still = 0;
        for (int i = 0; i < 120 && still < 8 && last != null; i++) {
            Activity top = host.run(0.5);
            still = top == last ? still + 1 : 0;
            last = top;
        }
        if (last == null) throw new IllegalStateException("the app closed");
        System.out.println("screen: " + host.shot(dir));
    }
}
