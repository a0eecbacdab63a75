package com.zalsano.emerceupdate2voice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalsano.emerceupdate2voice.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.BackendServer;

/**
 * Starts the app as Android would (the manifest's launcher activity) against the backend stand-in,
 * runs it to the home screen, prints what the screen shows and writes a PNG of it under target/.
 * With -Dapp.tap=LABEL it then taps that home button or drawer item and shows the screen that opens.
 * Run by RunApp (see README); not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        BackendServer backend = AppHost.startBackend();
        try {
            MainActivity main = AppHost.startApp();
            show(main, "home");

            String label = System.getProperty("app.tap", "");
            if (!label.isEmpty()) {
                Dialog before = ShadowDialog.getLatestDialog();
                AppHost.tap(main, label);
                // a screen of the app, a dialog, or an intent that hands over to another app
                Intent[] next = new Intent[1];
                AppHost.runUntil(() -> (next[0] = AppHost.nextStarted(main)) != null || ShadowDialog.getLatestDialog() != before, 60000);
                if (next[0] == null) {
                    // a dialog may only precede the screen
                    AppHost.settle(3000);
                    next[0] = AppHost.nextStarted(main);
                }
                if (next[0] == null) {
                    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
                    show("dialog", AppHost.texts(dialog), dialog, "tap");
                } else if (next[0].getComponent() == null) {
                    System.out.println("=== hands over to another app: " + next[0].toUri(0) + " ===");
                } else {
                    Activity opened = AppHost.launch(next[0]);
                    AppHost.settle(3000);
                    show(opened, "tap");
                    Intent handed = AppHost.nextStarted(opened);
                    if (handed != null && handed.getComponent() == null) {
                        System.out.println("=== hands over to another app: " + handed.toUri(0) + " ===");
                    }
                }
            }
        } finally {
            backend.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        show(activity.getClass().getSimpleName(), AppHost.texts(activity), activity.getWindow().getDecorView(), name);
    }

    private static void show(String title, List<String> texts, View root, String name) throws Exception {
        System.out.println("=== " + title + " ===");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/screens/" + name + ".png");
        render(root, png);
        System.out.println("picture: " + png.getPath());
    }

    private static void render(View root, File out) throws Exception {
        int width = 480;
        int height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
