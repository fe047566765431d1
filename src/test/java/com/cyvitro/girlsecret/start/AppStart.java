package com.cyvitro.girlsecret.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Main of the start: runs StartRun and exits 0, or 1 on a failure. */
public final class AppStart {
    private AppStart() {
    }

    public static void main(String[] args) {
        // Runs only the "start" method of StartRun.
        Result r = new JUnitCore().run(Request.method(StartRun.class, "start"));
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        // An explicit exit ends the JVM even if app threads are still alive, and gives the caller
        // a status code.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
