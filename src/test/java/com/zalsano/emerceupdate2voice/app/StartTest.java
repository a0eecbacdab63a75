/*
 * Drives the app's cold start under Robolectric, from the launcher's entry point through the
 * splash screen to the home screen. The backend is created in start() and stopped in stop(), and
 * AppHost.closeScreens runs before it stops. A test changes the backend's Config rows with
 * setConfig before it calls startSplash, so the app reads the new value during that start. Results
 * are checked in three places: the backend store's rows, the app's ORMLite database through
 * SQLiteDataHelper, and the Settings flags. Each OpenHelperManager.getHelper is paired with a
 * releaseHelper in a finally block, so the helper's use count returns to where it was.
 */
package com.zalsano.emerceupdate2voice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.SplashActivity;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** The app's start from the splash screen: diff update, statistics, the login branches, the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set again in start() before each test, and stopped in stop() after it, so no test reads
     * another test's store.
     */
    private BackendServer backend;

    @Before
    public void start() throws Exception {
        // ORMLite keeps its helper in a static field: an earlier test's app may hold it on its database
        OpenHelperManager.setHelper(null);
        backend = AppHost.startBackend();
    }

    @After
    public void stop() {
        // Screens are closed first and the backend second, so no activity of this test is left
        // running against a backend that has stopped.
        AppHost.closeScreens();
        backend.stop();
    }

    @Test
    public void splashFillsTheTablesSendsStatisticsOnceAndOpensTheHomeScreen() throws Exception {
        // The assertions below read the local tables and the statistics rows as soon as startApp
        // returns, so they rely on it returning only once the home screen is up.
        MainActivity main = AppHost.startApp();

        SQLiteDataHelper helper = OpenHelperManager.getHelper(main, SQLiteDataHelper.class);
        try {
            // Only speakers with eventId 0 are expected locally; optInt returns 0 when the key is
            // absent, so rows without an eventId are counted too.
            long mainEventSpeakers = backend.getStore().rows("Speakers").stream()
                    .filter(row -> row.optInt("eventId") == 0).count();
            assertEquals(mainEventSpeakers, helper.getSpeakersDAO().countOf());
            assertEquals(backend.getStore().rows("LooknFeel").size(), helper.getLFDAO().countOf());
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // Exactly one statistics row after the first start; the second start below must leave this
        // count unchanged.
        assertEquals(1, backend.getStore().rows("_Statistics").size());
        List<String> texts = AppHost.texts(main);
        // The message is the whole text list, so a failure shows what the home screen did show.
        assertTrue(texts.toString(), texts.contains("Programme") && texts.contains("Speakers"));
        View speakers = AppHost.findByText(main.getWindow().getDecorView(), "Speakers");
        // The icon is looked up in the label's parent view, so it must be a sibling of the
        // "Speakers" text; a non-null drawable means the button's image was loaded.
        assertNotNull(((ImageView) ((View) speakers.getParent()).findViewById(R.id.icon)).getDrawable());
        assertNotNull(((ImageView) main.findViewById(R.id.top_banner)).getDrawable());
        View feed = main.findViewById(R.id.animated_sponsor_feed);
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertTrue(((ViewGroup) feed).getChildCount() > 0);

        // a second start of the same version sends no statistics again
        startSplash();
        // No config changed between the two starts, so the version is the same and the count must
        // stay 1.
        AppHost.waitForActivity(MainActivity.class, 60000);
        assertEquals(1, backend.getStore().rows("_Statistics").size());
    }

    @Test
    public void genericCodeLoginRefusesAWrongCodeAndLetsTheRightOneIn() throws Exception {
        setConfig("useGenericCode", "true");
        SplashActivity splash = startSplash();

        Dialog dialog = AppHost.loginDialog(splash);
        ((EditText) dialog.findViewById(R.id.code)).setText("WRONG");
        dialog.findViewById(R.id.log_in).performClick();
        TextView error = (TextView) dialog.findViewById(R.id.error);
        // The code check is asynchronous, so the test polls for the inline error before reading
        // its text.
        AppHost.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000);
        assertEquals(splash.getString(R.string.generic_login_failed), error.getText().toString());
        // The alert is awaited on its own, because the error text can be visible before the dialog
        // has appeared.
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals("This code is not valid.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Settings.get().getBoolean("loggedIn"));

        ((EditText) dialog.findViewById(R.id.code)).setText("EMERCE2027");
        dialog.findViewById(R.id.log_in).performClick();
        // The right code ends the splash in the home screen and leaves loggedIn set.
        assertNotNull(AppHost.waitForActivity(MainActivity.class, 60000));
        assertTrue(Settings.get().getBoolean("loggedIn"));
    }

    @Test
    public void externalLoginOnStartUpIsOfferedAndACancelStillOpensTheApp() throws Exception {
        setConfig("displayExternalLoginOnStartUp", "true");
        SplashActivity splash = startSplash();

        Dialog dialog = AppHost.loginDialog(splash);
        // A password field shows this is the external login dialog rather than the one for the
        // generic code.
        assertNotNull(dialog.findViewById(R.id.password));
        dialog.findViewById(R.id.cancel).performClick();

        assertNotNull(AppHost.waitForActivity(MainActivity.class, 60000));
        // Cancelling leaves no user: the id stays at its unset value of -1 and externallyLoggedIn
        // stays false.
        assertEquals(-1, UsersUtils.getCurrentUserId());
        assertFalse(Settings.get().getBoolean("externallyLoggedIn"));
    }

    @Test
    public void loginDialogsCancelledWhileTheirCheckRunsStayCancelled() throws Exception {
        // the right code, then a cancel before the backend's answer: the app closes and lets no one in
        setConfig("useGenericCode", "true");
        SplashActivity splash = startSplash();
        Dialog dialog = AppHost.loginDialog(splash);
        ((EditText) dialog.findViewById(R.id.code)).setText("EMERCE2027");
        cancelWhileChecking(dialog);
        // A finishing splash, with no home screen opened, is how "the app closes" is checked here.
        assertTrue(splash.isFinishing());
        assertFalse(Settings.get().getBoolean("loggedIn"));

        // the external login, cancelled the same way, still opens the app
        setConfig("useGenericCode", "false");
        setConfig("displayExternalLoginOnStartUp", "true");
        splash = startSplash();
        dialog = AppHost.loginDialog(splash);
        ((EditText) dialog.findViewById(R.id.email)).setText("lisa@example.com");
        ((EditText) dialog.findViewById(R.id.password)).setText("secret1");
        cancelWhileChecking(dialog);
        assertNotNull(AppHost.waitForActivity(MainActivity.class, 60000));
    }

    /**
     * Taps log in and then cancel while the check is held back on AsyncTask's serial executor, then
     * lets the check run and its answer arrive.
     */
    private static void cancelWhileChecking(Dialog dialog) throws Exception {
        // A task that waits on this latch occupies AsyncTask.SERIAL_EXECUTOR, which runs one task
        // at a time in submission order, so the login check queued by the click below cannot start
        // until countDown.
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // An interrupted wait is rethrown as an AssertionError so it is not swallowed
                // silently.
                throw new AssertionError(e);
            }
        });
        dialog.findViewById(R.id.log_in).performClick();
        dialog.findViewById(R.id.cancel).performClick();
        // The main looper is run to idle while the check is still held, so the cancel is fully
        // handled before the check can run.
        shadowOf(Looper.getMainLooper()).idle();
        held.countDown();
        // An empty task queued after the check finishes only after the check has finished, because
        // the executor is serial; waiting on it (at most 60 s) therefore waits for the check.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get(60, TimeUnit.SECONDS);
        // The check's result is delivered on the main thread, so that thread is given time after
        // the executor is drained.
        AppHost.settle(1000);
    }

    @Test
    public void databaseHasEveryTableAndConfigKeepsItsRules() throws Exception {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try {
            // getMethods includes inherited public methods; only those declared to return exactly
            // RuntimeExceptionDao with no parameters are called, and countOf fails if a DAO's
            // table is missing.
            for (Method method : SQLiteDataHelper.class.getMethods()) {
                if (method.getReturnType() == RuntimeExceptionDao.class && method.getParameterCount() == 0) {
                    ((RuntimeExceptionDao<?, ?>) method.invoke(helper)).countOf();
                }
            }

            // With no Config rows written, useGenericCode reads false and curVersion reads 0.
            assertFalse(ConfigUnits.getBoolean(helper, "useGenericCode"));
            assertEquals(0, ConfigUnits.getInt(helper, "curVersion"));
            // The string "1" reads as true.
            ConfigUnits.saveToConfig(helper, "useGenericCode", "1", true);
            assertTrue(ConfigUnits.getBoolean(helper, "useGenericCode"));
            // With the last argument false an existing key keeps its value: 7 is stored, 8 is
            // ignored and 7 is read back; with true, 9 replaces it.
            ConfigUnits.saveToConfig(helper, "curVersion", "7", false);
            ConfigUnits.saveToConfig(helper, "curVersion", "8", false);
            assertEquals(7, ConfigUnits.getInt(helper, "curVersion"));
            ConfigUnits.saveToConfig(helper, "curVersion", "9", true);
            assertEquals(9, ConfigUnits.getInt(helper, "curVersion"));
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // With no user stored the id is -1, and loggedIn defaults to false.
        assertEquals(-1, UsersUtils.getCurrentUserId());
        assertFalse(Settings.get().getBoolean("loggedIn"));
        // The fallback of true means this passes whether the key is unset or set to true.
        assertTrue(Settings.get().getBoolean("notifications_enabled", true));
        // getCurrentUserId reads the "current_user_id" key, so writing 1 there makes it return 1.
        Settings.get().putInt("current_user_id", 1);
        assertEquals(1, UsersUtils.getCurrentUserId());
    }

    /** Replaces a Config row of the stand-in's data, as its operator would. */
    private void setConfig(String key, String value) throws Exception {
        // The old row is deleted before the new one is put, so the key does not end up with two
        // rows, old and new.
        backend.getStore().delete("Config", backend.getStore().first("Config", "key", key));
        backend.getStore().put("Config", new JSONObject().put("key", key).put("value", value));
    }

    /**
     * The cast requires the package's launcher activity to be SplashActivity; any other activity
     * would throw ClassCastException here.
     */
    static SplashActivity startSplash() {
        return (SplashActivity) AppHost.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }
}
