package com.zalsano.emerceupdate2voice;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main: runs AppRunner under Robolectric; an argument is the label to tap.
 */
public class RunApp {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("app.tap", String.join(" ", args));
        }
        Result result = JUnitCore.runClasses(AppRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILURE: " + failure.getTrace());
        }
        // Robolectric leaves non-daemon threads behind: without System.exit, exec:java waits forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
