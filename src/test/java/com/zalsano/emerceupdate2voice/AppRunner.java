package com.zalsano.emerceupdate2voice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalsano.emerceupdate2voice.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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
                AppHost.tap(main, label);
                Activity opened = AppHost.waitForActivity(Activity.class, 60000);
                AppHost.settle(3000);
                show(opened, "tap");
            }
        } finally {
            backend.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : AppHost.texts(activity)) {
            System.out.println("  " + text);
        }
        File png = new File("target/screens/" + name + ".png");
        render(activity, png);
        System.out.println("picture: " + png.getPath());
    }

    private static void render(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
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
