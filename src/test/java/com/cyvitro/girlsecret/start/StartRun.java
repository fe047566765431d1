package com.cyvitro.girlsecret.start;

import android.app.Activity;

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
 * runs it, twice: a first start, and after the user's gestures (system property start.taps) a
 * later start, the app closed and ten minutes of the device's clock passed in between, its storage
 * kept. The items of start.taps, split at commas: a view id name (a tap on it, e.g. btn_login_qq),
 * else a text shown (a tap on it), "@name" (a tap on the picture showing that drawable, e.g. a
 * menu's button), "swipe" (to a pager's next page), "back" (the back key), "shake", "name=text"
 * (types the text into that text field; "\," is a comma in it) and "hold:name:seconds" (a finger
 * held down on the view). Each screen shown goes to target/screens/ (system property
 * start.screens) as a PNG.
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
        // Splits at commas not preceded by a backslash. "\," then becomes a plain comma, so
        // "title=a\, b" types "a, b".
        for (String item : System.getProperty("start.taps", "").split("(?<!\\\\),")) {
            item = item.trim().replace("\\,", ",");
            if (item.isEmpty()) continue;
            System.out.println("tap " + item);
            // hold:name:seconds needs exactly three parts. "hold" alone, or with more colons,
            // falls through to the other forms.
            String[] hold = item.split(":");
            if (item.equals("swipe")) {
                host.swipe();
            } else if (item.equals("back")) {
                host.back();
            } else if (item.equals("shake")) {
                host.shake();
            } else if (hold[0].equals("hold") && hold.length == 3) {
                host.hold(id(host, hold[1]), Double.parseDouble(hold[2]));
            } else if (item.startsWith("@")) {
                host.tapImage(host.top().getResources().getIdentifier(item.substring(1), "drawable", host.top().getPackageName()));
            } else if (item.contains("=")) {
                host.type(id(host, item.substring(0, item.indexOf('='))), item.substring(item.indexOf('=') + 1));
            } else if (id(host, item) == 0) {
                host.tapText(item);
            } else {
                host.tap(id(host, item));
            }
            settle(host, dir);
        }
        System.out.println("start again");
        host.close(Duration.ofMinutes(10));
        host.launch();
        settle(host, dir);
        System.out.println("screens shown: " + String.join(" -> ", host.shown));
    }

    private static int id(Host host, String name) {
        return host.top().getResources().getIdentifier(name, "id", host.top().getPackageName());
    }

    /**
     * Lets the app go on until the same screen has stayed for 4 s, then photographs it (the host
     * photographs a screen that leaves before that).
     */
    private static void settle(Host host, File dir) throws Exception {
        Activity last = host.top();
        int still = 0;
        // Up to 120 steps of 0.5 s (60 s). Eight unchanged steps in a row make the 4 s of
        // stillness. A null top means no activity is left.
        for (int i = 0; i < 120 && still < 8 && last != null; i++) {
            Activity top = host.run(0.5);
            // Any change of the top activity starts the count again.
            still = top == last ? still + 1 : 0;
            last = top;
        }
        if (last == null) throw new IllegalStateException("the app closed");
        System.out.println("screen: " + host.shot(dir));
    }
}
