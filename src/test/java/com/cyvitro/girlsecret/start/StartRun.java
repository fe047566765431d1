package com.cyvitro.girlsecret.start;

import android.app.Activity;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.Backend;

/**
 * The start (README): the backend stand-in, then the app from its launcher activity, as a device
 * runs it, twice: a first start, and after the user's taps (system property start.taps, view id
 * names, e.g. btn_login_qq) a later start. Each screen shown goes to target/screens/ as a PNG.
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
        host.launch();
        settle(host, dir);
        Resources res = host.top().getResources();
        for (String name : System.getProperty("start.taps", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            System.out.println("tap " + name.trim());
            host.tap(res.getIdentifier(name.trim(), "id", host.top().getPackageName()));
            settle(host, dir);
        }
        System.out.println("start again");
        host.launch();
        settle(host, dir);
        System.out.println("screens shown: " + String.join(" -> ", host.shown));
    }

    /** Lets the app go on until the same screen has stayed for a while, photographing each new one. */
    private static void settle(Host host, File dir) throws Exception {
        Activity last = null;
        int still = 0;
        for (int i = 0; i < 120 && still < 8; i++) {
            Activity top = i == 0 ? host.top() : host.run(0.5);
            if (top == null) break;
            if (top != last && !top.isFinishing()) {
                System.out.println("screen: " + top.getClass().getSimpleName() + " -> " + host.shot(dir));
                last = top;
                still = 0;
            } else {
                still++;
            }
        }
    }
}
