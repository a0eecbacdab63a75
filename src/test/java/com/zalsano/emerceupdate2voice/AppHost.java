package com.zalsano.emerceupdate2voice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.emerceupdate2voice.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The host's part for tests and the start command: the backend stand-in on a free port of 127.0.0.1,
 * activities launched the way Android launches them, and the main looper idled while the app's
 * background tasks run.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the backend stand-in and points the app's backend setting at it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = new BackendServer(new File("stubs/backend/data"));
        System.setProperty("backend.url", server.start(0));
        return server;
    }

    /**
     * Runs the main looper until the condition holds: the app's clock moves on as real time passes,
     * so that delayed work runs too, and background tasks get time to finish.
     */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app run for a while: its tasks finish and their results reach the screen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end, millis + 10000);
    }

    /**
     * Waits for the app to start an activity of the given class, launching every activity it starts
     * on the way (as Android would), and returns it created, started and resumed.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T waitForActivity(Class<T> type, long timeoutMillis) {
        final Activity[] found = new Activity[1];
        runUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Activity launched = launch(next);
                if (type.isInstance(launched)) {
                    found[0] = launched;
                }
            }
            return found[0] != null;
        }, timeoutMillis);
        return (T) found[0];
    }

    /** The login dialog the activity shows, once it is up. */
    public static Dialog loginDialog(AppCompatActivity activity) {
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG") != null, 60000);
        settle(200);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG")).getDialog();
    }

    /** The next intent that the app or the activity started (another app's too), or null. */
    public static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null ? next : shadowOf(activity).getNextStartedActivity();
    }

    /** Launches the activity an intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the screen shows, in layout order (visible text views, buttons, titles). */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        if (activity.getTitle() != null) {
            texts.add("[title] " + activity.getTitle());
        }
        texts.addAll(texts(activity.getWindow().getDecorView()));
        return texts;
    }

    /** The texts that a view and its children show, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The visible view that shows the text (or whose content description is it), or null. */
    public static View findByText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || root.getContentDescription() != null && text.contentEquals(root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view that shows the text, or its nearest clickable parent, as a user would. */
    public static void tap(Activity activity, String text) {
        View view = findByText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        View child = view;
        while (!child.isClickable() && child.getParent() instanceof View) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            child = (View) child.getParent();
        }
        child.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes every window of the test's screens away (call it in @After): a window left with a running
     * animation (a progress spinner, a snackbar) would otherwise be drawn in the next test, whose
     * resources are new.
     */
    public static void closeScreens() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
    }

    /** Starts the app from the manifest's launcher activity and returns its home screen, settled. */
    public static MainActivity startApp() {
        // ORMLite keeps its helper in a static field: an earlier test's app may have left it open on
        // that app's database.
        OpenHelperManager.setHelper(null);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch(launcher);
        MainActivity main = waitForActivity(MainActivity.class, 120000);
        settle(3000);
        return main;
    }
}
