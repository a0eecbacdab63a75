package com.zalsano.emerceupdate2voice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.SettingsActivity;
import com.zalsano.emerceupdate2voice.activities.SpeakersActivity;
import com.zalsano.emerceupdate2voice.activities.SplashActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.tasks.ExternalLoginTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

/** The home screen's doors: login-checked modules, the drawer, settings and every home button. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Per-test backend; tests seed its store and read it back to check what the app sent.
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
        AppHost.closeScreens();
        // Global is static and the language test switches to Dutch, so the first language is put
        // back for later tests.
        Global.currentLanguage = Global.AVAILABLE_LANGUAGES.get(0);
        backend.stop();
    }

    @Test
    public void moduleThatNeedsLoginAsksForItAndTheRightPasswordStoresTheUser() {
        MainActivity main = AppHost.startApp();
        AppHost.tap(main, "My profile");

        Dialog dialog = AppHost.loginDialog(main);
        ((EditText) dialog.findViewById(R.id.email)).setText("lisa@example.com");
        ((EditText) dialog.findViewById(R.id.password)).setText("wrong");
        dialog.findViewById(R.id.log_in).performClick();
        TextView error = (TextView) dialog.findViewById(R.id.error);
        // The login runs in the background, so the error view only becomes visible after the
        // backend's answer; no user may be stored after the wrong password.
        AppHost.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000);
        assertEquals(main.getString(R.string.external_login_failed), error.getText().toString());
        assertEquals(-1, UsersUtils.getCurrentUserId());

        ((EditText) dialog.findViewById(R.id.password)).setText("secret1");
        dialog.findViewById(R.id.log_in).performClick();
        assertNotNull(AppHost.waitForActivity(UserProfileActivity.class, 30000));
        assertEquals(1, UsersUtils.getCurrentUserId());
        assertEquals("token-user-1", Settings.get().getString("user_token"));
    }

    @Test
    public void drawerOpensModulesProfileAndSettingsAndLogsOut() throws Exception {
        // Seeds a push registration for this device owned by user 1, so the log-out step can check
        // that it is detached (user_id back to -1).
        backend.getStore().put("_PushRegistrations", new JSONObject().put("_id", 1).put("regId", "device-1")
                .put("user_id", 1).put("events", new JSONArray()).put("downloaded", new JSONArray()));
        Settings.get().putString("GCM regId", "device-1");
        AppHost.startApp();
        logIn();
        // the next start shows the drawer of a signed-in user
        StartTest.startSplash();
        MainActivity main = AppHost.waitForActivity(MainActivity.class, 60000);
        AppHost.settle(1000);
        View drawer = main.findViewById(R.id.left_drawer);
        ((DrawerLayout) drawer.getParent()).openDrawer(GravityCompat.START, false);
        AppHost.settle(500);

        List<String> items = new ArrayList<>();
        for (TextView text : textViews(drawer.findViewById(R.id.tree))) {
            items.add(text.getText().toString());
        }
        // The whole item list goes into the message, so a missing module shows what the drawer did
        // show.
        assertTrue(items.toString(), items.contains("Programme") && items.contains("Speakers"));
        tapIn(drawer, "Speakers");
        assertNotNull(AppHost.waitForActivity(SpeakersActivity.class, 20000));

        assertEquals(View.VISIBLE, drawer.findViewById(R.id.user_profile).getVisibility());
        drawer.findViewById(R.id.user_profile).performClick();
        assertNotNull(AppHost.waitForActivity(UserProfileActivity.class, 20000));
        drawer.findViewById(R.id.settings).performClick();
        assertNotNull(AppHost.waitForActivity(SettingsActivity.class, 20000));

        // The helper taken here must be released in finally, or the static ORMLite helper stays
        // held into the next test.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(main, SQLiteDataHelper.class);
        try {
            // Stores a user value before log-out so that the check below shows log-out deleted the
            // user's data.
            ConfigUnits.saveToConfig(helper, "user_notification_timestamp", "1", true);
            drawer.findViewById(R.id.log_out).performClick();
            assertNotNull(AppHost.waitForActivity(SplashActivity.class, 20000));
            assertEquals(-1, backend.getStore().first("_PushRegistrations", "regId", "device-1").getInt("user_id"));
            assertEquals(-1, UsersUtils.getCurrentUserId());
            assertNull(Settings.get().getString("user_token"));
            // the user's data is deleted to its last step
            assertNull(ConfigUnits.getString(helper, "user_notification_timestamp"));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void settingsSwitchLanguageAndPush() {
        Settings.get().putBoolean("notifications_enabled", false);
        MainActivity main = AppHost.startApp();
        AppHost.tap(main, "Settings");
        SettingsActivity settings = AppHost.waitForActivity(SettingsActivity.class, 20000);

        settings.findViewById(R.id.notifications_switcher).performClick();
        // The switch works in the background, so the test waits for the setting before checking
        // that the backend holds the device's registration; the second click must remove it again.
        AppHost.runUntil(() -> Settings.get().getBoolean("notifications_enabled"), 20000);
        String regId = Settings.get().getString("GCM regId");
        assertNotNull(backend.getStore().first("_PushRegistrations", "regId", regId));
        settings.findViewById(R.id.notifications_switcher).performClick();
        AppHost.runUntil(() -> !Settings.get().getBoolean("notifications_enabled"), 20000);
        assertNull(backend.getStore().first("_PushRegistrations", "regId", regId));

        settings.findViewById(R.id.language_switcher).performClick();
        // Picks the second language in the list; the app restarts into MainActivity, and the Dutch
        // label on it proves the new language took hold.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        MainActivity dutch = AppHost.waitForActivity(MainActivity.class, 30000);
        AppHost.settle(1000);
        assertEquals("nl", Settings.get().getString("app_language"));
        List<String> texts = AppHost.texts(dutch);
        assertTrue(texts.toString(), texts.contains("Sprekers"));
    }

    @Test
    public void everyHomeButtonOpensItsScreen() {
        MainActivity main = AppHost.startApp();
        logIn();
        Set<String> labels = new LinkedHashSet<>();
        collectButtons(main.findViewById(R.id.buttons_container), labels);
        // More than 20 labels guards against the collector finding nothing and the loop below
        // passing without checking anything.
        assertTrue(labels.toString(), labels.size() > 20);
        for (String label : labels) {
            // Clears queued intents and remembers the latest dialog, so the wait only notices what
            // this tap started or showed.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            Dialog shown = ShadowDialog.getLatestDialog();
            AppHost.tap(main, label);
            Intent[] next = new Intent[1];
            // a screen, another app's intent or a dialog (the interaction code)
            AppHost.runUntil(() -> (next[0] = AppHost.nextStarted(main)) != null || ShadowDialog.getLatestDialog() != shown, 20000);
            // Intents without a component hand over to another app and dialogs only need to
            // appear; only screens of the app are launched and checked.
            if (next[0] != null && next[0].getComponent() != null) {
                Activity screen = AppHost.launch(next[0]);
                AppHost.settle(300);
                // the call screen hands over to the dialler and closes
                assertTrue(label, !screen.isFinishing() || screen.getClass() == MainActivity.class
                        || shadowOf(screen).getNextStartedActivity() != null);
            }
        }
    }

    private static void logIn() {
        // Logs in through the task directly, without the dialog, and waits until user 1 is stored.
        new ExternalLoginTask(RuntimeEnvironment.getApplication(), "lisa@example.com", "secret1").execute();
        AppHost.runUntil(() -> UsersUtils.getCurrentUserId() == 1, 20000);
    }

    private static void collectButtons(View view, Set<String> labels) {
        // Home buttons carry their label as a tag under R.id.title; the LinkedHashSet keeps layout
        // order and drops repeated labels.
        if (view.getTag(R.id.title) != null) {
            labels.add((String) view.getTag(R.id.title));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    private static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        // Empty text views are skipped, so only visible item names are returned.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private static void tapIn(View root, String text) {
        View view = AppHost.findByText(root, text);
        // Climbs from the view showing the text to the nearest clickable ancestor, which holds the
        // click handler.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // A short settle lets the click's work run on the main looper before the caller waits for
        // its result.
        AppHost.settle(100);
    }
}
