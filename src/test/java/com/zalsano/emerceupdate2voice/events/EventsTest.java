/*
 * Drives the events screens end to end in Robolectric. Each test starts a new backend, opens the
 * home screen and taps through the events list, the preview, the download and the details screens.
 * It then checks the result three ways: the texts on screen, rows in the app's SQLite database
 * read through ORMLite, and rows in the backend's store. The helpers share no state but the
 * backend field. The tests rely on local ids that the asserts tie to titles: 2 is the public expo
 * event, 3 the private event and 5 the event that asks for a login code.
 */
package com.zalsano.emerceupdate2voice.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.EventDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.EventPreviewActivity;
import com.zalsano.emerceupdate2voice.activities.EventsActivity;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;

/**
 * Events: the list and its tabs, downloading a public or private event, the event's details and
 * removing it again, from the home screen's Events button against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * A new one per test, started in start and stopped in stop; the asserts read its store to see
     * what the app sent it.
     */
    private BackendServer backend;

    @Before
    public void start() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void stop() {
        AppHost.closeScreens();
        backend.stop();
    }

    /**
     * Starts the app, taps the home screen's Events button and waits up to 30 seconds for the list
     * screen, then settles half a second so the list is filled before callers read its texts.
     */
    private EventsActivity openEvents() {
        AppHost.tap(AppHost.startApp(), "Events");
        EventsActivity events = AppHost.waitForActivity(EventsActivity.class, 30000);
        AppHost.settle(500);
        return events;
    }

    private EventPreviewActivity openPreview(String title) {
        AppHost.tap(openEvents(), title);
        EventPreviewActivity preview = AppHost.waitForActivity(EventPreviewActivity.class, 30000);
        // The preview counts as ready only once its Download button shows, which can be later than
        // the screen opening; waiting here keeps the callers' taps from missing it.
        AppHost.runUntil(() -> AppHost.findByText(preview.getWindow().getDecorView(), "Download") != null, 30000);
        return preview;
    }

    /**
     * Reads the event row straight from the database, not from the screens; ORMLite's queryForId
     * gives null when no row has that id, which the private-code test allows for.
     */
    private EventModel event(int id) throws Exception {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        // ORMLite counts each getHelper call, and the finally pairs it with releaseHelper even
        // when the query throws.
        try {
            return helper.getEventsDAO().queryForId(id);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Runs a single-value query such as SELECT COUNT(*) and returns the first column of its first
     * row; tests use it to see which tables still hold an event's rows.
     */
    private long count(String sql) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try {
            return android.database.DatabaseUtils.longForQuery(helper.getReadableDatabase(), sql, null);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** Where the app's last started activity leads, or "" when it started none. */
    private static String nextStarted(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A short class name is relative to the app's package, so an app screen reads as
        // .activities.EventPreviewActivity, the form the asserts compare; an intent with no
        // component, such as an implicit one, also gives an empty string.
        return next == null || next.getComponent() == null ? "" : next.getComponent().getShortClassName();
    }

    /**
     * Finds the title's text view and walks up its parents to the first clickable one, the row
     * taking the clicks, so views inside that row can be looked up by id.
     */
    private static View row(EventsActivity events, String title) {
        View view = AppHost.findByText(events.getWindow().getDecorView(), title);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Whether the page at that position of the screen's pager shows the text. */
    private static boolean pageShows(EventsActivity events, int position, String text) {
        ViewPager pager = (ViewPager) events.findViewById(R.id.pager);
        // Takes the page from the adapter's fragment rather than the pager's current child, so a
        // page can be checked whether or not it is the one shown; the tests use 1 for favourites,
        // 2 for past and 3 for the tag filter.
        View page = ((FragmentPageAdapter) pager.getAdapter()).getItem(position).getView();
        return AppHost.findByText(page, text) != null;
    }

    /**
     * Fills the code dialog and presses its log-in button; the 1.5-second settle lets the
     * backend's answer arrive before the caller reads the dialog.
     */
    private static void enterCode(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.code)).setText(code);
        dialog.findViewById(R.id.log_in).performClick();
        AppHost.settle(1500);
    }

    private static boolean shows(Dialog dialog, String text) {
        return AppHost.findByText(dialog.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void listsUpcomingPublicEventsByMonthWithFavouritesAndPastTabs() throws Exception {
        EventsActivity events = openEvents();
        List<String> texts = AppHost.texts(events);
        // The All tab lists upcoming public events under month headers plus the tab and filter
        // labels; the private event and the past event must not appear there.
        assertTrue(texts.containsAll(java.util.Arrays.asList("All", "Favorites", "Past", "Filter",
                "September 2027", "Voice Expo 2027", "October 2028", "Autumn conference 2028")));
        // Month headers come in date order, so the earlier month has the lower index in the
        // collected texts.
        assertTrue(texts.indexOf("September 2027") < texts.indexOf("October 2028"));
        assertFalse(texts.contains("Partner day"));
        assertFalse(texts.contains("Winter meetup 2024"));

        // Clicks the view with id 2 inside the expo event's row; the next assert shows this marks
        // event 2 as a favourite in the database.
        row(events, "Voice Expo 2027").findViewById(2).performClick();
        AppHost.settle(500);
        assertTrue(event(2).isFavorite());
        AppHost.tap(events, "Favorites");
        AppHost.settle(500);
        // The favourites page then holds the marked event and not the unmarked one.
        assertTrue(pageShows(events, 1, "Voice Expo 2027"));
        assertFalse(pageShows(events, 1, "Autumn conference 2028"));

        AppHost.tap(events, "Past");
        AppHost.settle(500);
        // The past event, hidden from All, has its own page.
        assertTrue(pageShows(events, 2, "Winter meetup 2024"));

        AppHost.tap(events, "Filter");
        Dialog tags = ShadowDialog.getLatestDialog();
        View tag = AppHost.findByText(tags.getWindow().getDecorView(), "Commerce");
        // Climbs from the tag's text to the row that is a direct child of the list, because
        // performItemClick needs that row with its position and item id.
        while (!(tag.getParent() instanceof AdapterView)) {
            tag = (View) tag.getParent();
        }
        AdapterView<?> tagList = (AdapterView<?>) tag.getParent();
        int position = tagList.getPositionForView(tag);
        tagList.performItemClick(tag, position, tagList.getItemIdAtPosition(position));
        tags.findViewById(R.id.save).performClick();
        AppHost.settle(500);
        // After saving the picked tag, the filter page keeps only the events carrying it.
        assertTrue(pageShows(events, 3, "Autumn conference 2028"));
        assertFalse(pageShows(events, 3, "Voice Expo 2027"));

        AppHost.tap(events, "All");
        AppHost.tap(events, "Voice Expo 2027");
        // An event not yet downloaded opens its preview, not its details.
        assertEquals(".activities.EventPreviewActivity", nextStarted(events));
    }

    @Test
    public void downloadsAPublicEventFromItsPreview() throws Exception {
        EventPreviewActivity preview = openPreview("Voice Expo 2027");
        assertTrue(AppHost.texts(preview).containsAll(java.util.Arrays.asList("Voice Expo 2027", "Free", "Europaplein 24, Amsterdam")));
        // Before any download the app has stored no push registration id.
        assertTrue(android.text.TextUtils.isEmpty(Settings.get().getString("GCM regId")));

        AppHost.tap(preview, "Download");
        EventDetailsActivity details = AppHost.waitForActivity(EventDetailsActivity.class, 60000);

        // A successful download finishes the preview behind the details screen and marks event 2
        // downloaded.
        assertTrue(preview.isFinishing());
        assertTrue(event(2).isDownload());
        String regId = Settings.get().getString("GCM regId");
        // The backend's registration is looked up by the id the app saved, and its events list
        // must hold exactly the event's code.
        JSONObject registration = backend.getStore().first("_PushRegistrations", "regId", regId);
        assertNotNull("registered for push first", registration);
        assertEquals("[\"EXPO27\"]", registration.get("events").toString());
        assertTrue("its notifications fetched", count("SELECT COUNT(*) FROM PushNotification WHERE eventId = 2") > 0);
        AppHost.settle(500);
        assertTrue(AppHost.texts(details).contains("Voice Expo 2027"));
    }

    @Test
    public void withoutNetworkTheDownloadSaysSoAndStays() throws Exception {
        EventPreviewActivity preview = openPreview("Voice Expo 2027");
        ConnectivityManager connectivity = (ConnectivityManager) preview.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the shadowed ConnectivityManager reports the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        AppHost.tap(preview, "Download");
        AppHost.settle(1000);

        // Offline, the preview shows the message, stays open, starts no screen, and neither the
        // local database nor the backend records a download or registration.
        assertTrue(AppHost.texts(preview).contains("No internet connection"));
        assertFalse(preview.isFinishing());
        assertEquals("", nextStarted(preview));
        assertFalse(event(2).isDownload());
        assertTrue(backend.getStore().rows("_PushRegistrations").isEmpty());
    }

    @Test
    public void privateEventCodeDownloadsTheEventOnlyWhenRight() throws Exception {
        EventsActivity events = openEvents();
        // The private-event action is an options menu item, so it is clicked through the shadow
        // rather than tapped by its text.
        shadowOf(events).clickMenuItem(R.id.action_private_event);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // A wrong code keeps the dialog open with an error; the private event may have no local
        // row yet, hence the null check, and none of its content pages are stored.
        enterCode(dialog, "NOPE27");
        assertTrue(shows(dialog, "This code is not valid"));
        assertTrue(dialog.isShowing());
        assertFalse(event(3) != null && event(3).isDownload());
        assertEquals(0, count("SELECT COUNT(*) FROM ContentPages WHERE eventId = 3"));

        // The right code closes the dialog and downloads the event straight into its details
        // screen.
        enterCode(dialog, "PARTNER27");
        EventDetailsActivity details = AppHost.waitForActivity(EventDetailsActivity.class, 60000);
        assertFalse(dialog.isShowing());
        assertTrue(event(3).isDownload());
        AppHost.settle(500);
        assertTrue(AppHost.texts(details).contains("Partner day"));
    }

    @Test
    public void eventNeedingALoginChecksItsCodeBeforeDownloading() throws Exception {
        EventPreviewActivity preview = openPreview("Autumn conference 2028");
        AppHost.tap(preview, "Download");
        Dialog dialog = ShadowDialog.getLatestDialog();

        // A wrong code here gets a different message from the private-event dialog's and leaves
        // event 5 not downloaded; the right one then downloads it.
        enterCode(dialog, "AUTUMN27");
        assertTrue(shows(dialog, "This event could not be opened"));
        assertFalse(event(5).isDownload());

        enterCode(dialog, "AUTUMN28");
        AppHost.waitForActivity(EventDetailsActivity.class, 60000);
        assertTrue(event(5).isDownload());
    }

    @Test
    public void eventDetailsShowItsModulesBadgeAndRows() throws Exception {
        // The logged-in user is written to the settings before any screen opens, so it is in place
        // when the details screen builds its rows.
        Settings user = Settings.get(RuntimeEnvironment.getApplication());
        user.putInt("current_user_id", 1);
        user.putString("user_token", "token-user-1");
        AppHost.tap(openPreview("Voice Expo 2027"), "Download");
        EventDetailsActivity details = AppHost.waitForActivity(EventDetailsActivity.class, 60000);
        AppHost.settle(1000);
        List<String> texts = AppHost.texts(details);
        assertTrue(texts.containsAll(java.util.Arrays.asList("Programme", "Speakers", "News", "Notifications",
                "About this event", "Remove event", "Share")));
        assertFalse("no polls for this event", texts.contains("Polls"));
        // The badge is the text laid out right after the button's label: a positive number with no
        // leading zero.
        assertTrue("a badge with the unread count on the notifications button",
                texts.get(texts.indexOf("Notifications") + 1).matches("[1-9][0-9]*"));

        // Each row starts its own screen: the dates row the calendar screen, the address the map,
        // the room the floor map, and Share the share screen.
        AppHost.tap(details, "tue 14 sep - wed 15 sep");
        assertEquals(".activities.CreateEventInGoogleCalendarActivity", nextStarted(details));
        AppHost.tap(details, "Europaplein 24, Amsterdam");
        assertEquals(".activities.MapActivity", nextStarted(details));
        AppHost.tap(details, "Room A");
        assertEquals(".activities.FloorMapActivity", nextStarted(details));
        AppHost.tap(details, "Share");
        assertEquals(".activities.ShareActivity", nextStarted(details));
        AppHost.tap(details, "Register");
        Intent register = shadowOf(details).getNextStartedActivity();
        // Register opens a screen handed the event's registration page in its url extra.
        assertEquals("https://www.example.com/register/expo27", register.getStringExtra("url"));
    }

    @Test
    public void removingADownloadedEventDropsItsDataAndPushLink() throws Exception {
        AppHost.tap(openPreview("Voice Expo 2027"), "Download");
        EventDetailsActivity details = AppHost.waitForActivity(EventDetailsActivity.class, 60000);
        AppHost.settle(1000);
        // A fresh list is launched while the details stay open, so it sees the download; a
        // downloaded event's row opens its details instead of the preview.
        EventsActivity list = (EventsActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class));
        AppHost.settle(500);
        AppHost.tap(list, "Voice Expo 2027");
        assertEquals("downloaded: its details open", ".activities.EventDetailsActivity", nextStarted(list));

        // Removal asks for confirmation; the positive button confirms, and the details screen
        // finishes once the event is removed.
        AppHost.tap(details, "Remove event");
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(details::isFinishing, 30000);
        AppHost.settle(1500);

        // Removing clears the downloaded flag and the event's content pages, programme and
        // notification rows, and empties the events list of the first registration in the
        // backend's store.
        assertFalse(event(2).isDownload());
        assertEquals(0, count("SELECT COUNT(*) FROM ContentPages WHERE eventId = 2"));
        assertEquals(0, count("SELECT COUNT(*) FROM Programs WHERE eventId = 2"));
        assertEquals(0, count("SELECT COUNT(*) FROM PushNotification WHERE eventId = 2"));
        JSONObject registration = backend.getStore().rows("_PushRegistrations").get(0);
        assertEquals("[]", registration.get("events").toString());

        // A list launched afterwards treats the event as not downloaded again, so its row opens
        // the preview.
        list = (EventsActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class));
        AppHost.settle(500);
        AppHost.tap(list, "Voice Expo 2027");
        assertEquals(".activities.EventPreviewActivity", nextStarted(list));
    }
}
