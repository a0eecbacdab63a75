/*
 * Drives the app end to end under Robolectric against a local backend. Tests edit the backend's
 * Store rows before the app syncs, then check the screens and what reaches the Store. setUp starts
 * a fresh backend for each test. tearDown closes the screens, stops the backend and clears
 * ORMLite's static helper, so no database carries over between tests. Helpers reshape data
 * (config, moveProgram), navigate (openSchedule, tapAndWait, select, urlShown) and search view
 * trees (find, collectStars, names, page) for the schedule, speakers and participants tests.
 */
package com.zalsano.emerceupdate2voice.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.ChatActivity;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramActivity;
import com.zalsano.emerceupdate2voice.activities.ShareActivity;
import com.zalsano.emerceupdate2voice.activities.ParticipantDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.ParticipantsActivity;
import com.zalsano.emerceupdate2voice.activities.SendEmailActivity;
import com.zalsano.emerceupdate2voice.activities.SpeakerDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.SpeakersActivity;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.RatingActivity;
import com.zalsano.emerceupdate2voice.activities.RatingsActivity;
import com.zalsano.emerceupdate2voice.activities.SelectTagsActivity;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.FilesLoader;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.ScheduleView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ZoomInImageDialog;
import com.artifex.mupdflib.PdfViewerActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import backend.BackendServer;
import backend.Store;

/** The schedule: days pager, list and calendar modes, search, filters, my schedule, program details. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * One hour in milliseconds (60 × 60 × 1000), used to turn moveProgram's fractional hour
     * offsets into time stamps.
     */
    static final long HOUR = 3600000L;

    /**
     * Replaced before each test; tests reach its Store to seed rows before the app syncs and to
     * read back what the app sent.
     */
    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Runs before any test body, so every Store edit made by a test goes to this test's own
        // server.
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        AppHost.closeScreens();
        backend.stop();
        // The app's helper is ORMLite's static one: the next test's app opens its own database.
        OpenHelperManager.setHelper(null);
    }

    /** Sets a Config value in the stand-in before the app's first sync. */
    static void config(Store store, String key, String value) throws Exception {
        // Changes, in place, the value of the first Config row whose key column matches. Call it
        // before startApp or openSchedule so that the first sync picks it up.
        store.first("Config", "key", key).put("value", value);
    }

    /** Moves a program to start at now + offset (hours), for an hour, in the event's time zone. */
    static void moveProgram(Store store, int id, double startHours) throws Exception {
        // The unquoted zeros are literal text, so 12:30:05.123 is written as 12:30:05.123000. The
        // zone is fixed so the strings follow the event's clock, not the test machine's.
        SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS000", Locale.US);
        sql.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
        // Hours are scaled before the cast, so fractions survive: -0.5 gives -1 800 000 ms, thirty
        // minutes ago.
        long start = System.currentTimeMillis() + (long) (startHours * HOUR);
        JSONObject program = store.first("Programs", "_id", id);
        // Every moved program lasts exactly one HOUR; the tests that reason about a program's end
        // rely on this.
        program.put("startTime", sql.format(start)).put("endTime", sql.format(start + HOUR));
    }

    /**
     * Starts the app, taps the Programme entry and waits up to 30 s for ProgramActivity. It then
     * lets 1.5 s of loading run before returning the screen.
     */
    static ProgramActivity openSchedule() {
        AppHost.tap(AppHost.startApp(), "Programme");
        ProgramActivity schedule = AppHost.waitForActivity(ProgramActivity.class, 30000);
        AppHost.settle(1500);
        return schedule;
    }

    /**
     * Taps the view with the given label and returns the next activity of the requested type once
     * it appears, waiting up to 30 s plus a further second of settling.
     */
    static <T extends Activity> T tapAndWait(Activity on, String label, Class<T> type) {
        AppHost.tap(on, label);
        T next = AppHost.waitForActivity(type, 30000);
        AppHost.settle(1000);
        return next;
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type that is itself
     * VISIBLE. A match that is not visible is passed over, but its children are still searched.
     * Ancestors' visibility is not checked, and null comes back when nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the item's own view inside the navigation bar, as a user tap would, so the item's
     * listener runs; then waits 1.5 s.
     */
    static void select(BottomNavigationView tabs, int itemId) {
        tabs.findViewById(itemId).performClick();
        AppHost.settle(1500);
    }

    @Test
    public void daysOpenOnTodayAndAProgramOpensItsDetails() throws Exception {
        // around today's noon, so that no programme crosses midnight at whatever hour the test runs
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"));
        // Only the hour changes; minutes and seconds stay at the current ones. Run at 15:15, noon
        // here means 12:15, so fromNow comes out at about -3.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        double fromNow = (noon.getTimeInMillis() - System.currentTimeMillis()) / (double) HOUR;
        for (int id = 1; id <= 6; id++) {
            // Programs 1–3 go to 72 hours back plus 1, 2 and 3 hours (13:00 to 15:00, three days
            // ago). Programs 4–6 go to plus 0, 1 and 2 hours (12:00 to 14:00 today). That gives
            // exactly two days.
            moveProgram(backend.getStore(), id, fromNow + (id <= 3 ? -24 * 3 + id : id - 4));
        }
        ProgramActivity schedule = openSchedule();
        TabLayout days = find(schedule.getWindow().getDecorView(), TabLayout.class);
        assertEquals(2, days.getTabCount());
        // Page 1 is the second day, today, so the pager must open on the current day rather than
        // the first.
        assertEquals(1, ((ViewPager) schedule.findViewById(R.id.schedule_days_pages)).getCurrentItem());

        ProgramDetailsActivity details = tapAndWait(schedule, "Designing for the ear", ProgramDetailsActivity.class);
        List<String> texts = AppHost.texts(details);
        assertTrue(texts.toString(), texts.contains("Designing for the ear"));
        assertTrue(texts.toString(), texts.contains("Sara Bakker"));
    }

    @Test
    public void calendarModeShowsTheDaysInAScheduleView() throws Exception {
        config(backend.getStore(), "scheduleCalendarView", "true");
        ProgramActivity schedule = openSchedule();
        // Calendar mode is checked only by a visible ScheduleView appearing somewhere in the
        // window within 30 s.
        AppHost.runUntil(() -> find(schedule.getWindow().getDecorView(), ScheduleView.class) != null, 30000);
    }

    @Test
    public void searchShowsMatchingProgramsAndEmptyTextClearsIt() throws Exception {
        ProgramActivity schedule = openSchedule();
        // The search item lives in the Toolbar's menu; expanding it creates the SearchView action
        // view used below.
        MenuItem item = find(schedule.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        AppHost.settle(500);
        // false leaves the query unsubmitted, so the results come from the text-change path alone.
        search.setQuery("voice", false);
        AppHost.settle(500);
        // The result list is looked up by the id exhibitors_search_list; it must be shown and hold
        // two matches for this query.
        ListView results = (ListView) schedule.findViewById(R.id.exhibitors_search_list);
        assertTrue(results.isShown());
        assertEquals(2, results.getAdapter().getCount());
        // Clearing the text empties the adapter instead of listing every program.
        search.setQuery("", false);
        AppHost.settle(500);
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void filtersAskForTagsThenFilterTheDays() throws Exception {
        ProgramActivity schedule = openSchedule();
        // Choosing the filters item opens SelectTagsActivity rather than switching pages.
        select((BottomNavigationView) schedule.findViewById(R.id.tabs), R.id.filters);
        SelectTagsActivity tags = AppHost.waitForActivity(SelectTagsActivity.class, 30000);
        AppHost.settle(500);
        AppHost.tap(tags, "Commerce");
        tags.finish();
        // Finishing the tag screen does not deliver its result here, so the result is fed to the
        // schedule by hand, matched to the earlier request by the SelectTagsActivity intent.
        shadowOf(schedule).receiveResult(new Intent(schedule, SelectTagsActivity.class), Activity.RESULT_OK, null);
        AppHost.settle(1500);
        List<String> texts = AppHost.texts(schedule);
        // The full list beside the filtered one shows every program once.
        assertEquals(texts.toString(), 2, Collections.frequency(texts, "Workshop: voice checkout"));
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "Opening keynote"));
        // String.valueOf turns a null subtitle into "null", so a missing subtitle fails the
        // compare instead of throwing.
        assertEquals("Filter on", String.valueOf(schedule.getSupportActionBar().getSubtitle()));
    }

    @Test
    public void favouritesComeFromTheStandInAndTheStarAddsOne() throws Exception {
        config(backend.getStore(), "externalFavoritesEnabled", "true");
        // The user id and token are written before the app starts, so the favourites request is
        // made for user 1.
        Settings.get().putInt("current_user_id", 1);
        Settings.get().putString("user_token", "token-user-1");
        ProgramActivity schedule = openSchedule();
        select((BottomNavigationView) schedule.findViewById(R.id.tabs), R.id.favorites);
        // Three seconds for the favourites fetch to land in the local database.
        AppHost.settle(3000);
        // getHelper and releaseHelper are paired in try/finally so the helper's reference count is
        // balanced before tearDown clears it.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(schedule, SQLiteDataHelper.class);
        try {
            assertTrue(helper.getProgramsDAO().queryForId(1).isFavorite());
            assertFalse(helper.getProgramsDAO().queryForId(2).isFavorite());
            assertTrue(helper.getProgramsDAO().queryForId(3).isFavorite());
            // At least one program must also come back flagged usedForMeetings.
            assertFalse(helper.getProgramsDAO().queryForEq("usedForMeetings", true).isEmpty());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void aStarInTheListOrTheDetailsAddsAndRemovesAFavourite() throws Exception {
        ProgramActivity schedule = openSchedule();
        // findByText returns the title view. The loop climbs to the row whose parent is the
        // ListView, and fails with a null parent if no ListView encloses the title.
        View row = AppHost.findByText(schedule.getWindow().getDecorView(), "Workshop: voice checkout");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        // The view with id 2 inside that row is clicked; program 2 must then be a favourite in the
        // database.
        row.findViewById(2).performClick();
        AppHost.settle(500);
        SQLiteDataHelper helper = OpenHelperManager.getHelper(schedule, SQLiteDataHelper.class);
        try {
            assertTrue(helper.getProgramsDAO().queryForId(2).isFavorite());
            ProgramDetailsActivity details = tapAndWait(schedule, "Workshop: voice checkout", ProgramDetailsActivity.class);
            // Removing the favourite from the details screen must clear the same row that the list
            // set.
            details.findViewById(R.id.favorite_remove).performClick();
            AppHost.settle(500);
            assertFalse(helper.getProgramsDAO().queryForId(2).isFavorite());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void detailsSendTheMoreInfoSwitchAndRevertItWhenSendingFails() throws Exception {
        ProgramActivity schedule = openSchedule();
        ProgramDetailsActivity details = tapAndWait(schedule, "Opening keynote", ProgramDetailsActivity.class);
        CompoundButton more = (CompoundButton) details.findViewById(R.id.more_option);
        // With the server running, this click sends a _ScheduleInterest row for program 1 and
        // leaves the switch on.
        more.performClick();
        AppHost.settle(1500);
        assertTrue(more.isChecked());
        assertNotNull(backend.getStore().first("_ScheduleInterest", "program_id", 1));
        // With the server stopped, the second click's send fails, and the switch must fall back to
        // checked rather than stay off.
        backend.stop();
        more.performClick();
        AppHost.settle(3000);
        assertTrue(more.isChecked());
    }

    /** Opens program 1, moved into its rating window (it started half an hour ago). */
    ProgramDetailsActivity openRunningProgram() throws Exception {
        // -0.5 hours puts the start thirty minutes ago and, as each move lasts an hour, the end
        // thirty minutes ahead.
        moveProgram(backend.getStore(), 1, -0.5);
        return tapAndWait(openSchedule(), "Opening keynote", ProgramDetailsActivity.class);
    }

    @Test
    public void anUnratedProgramIsRatedWithStarsAndAComment() throws Exception {
        // All Ratings rows are removed before the first sync, so the program is rated through the
        // single RatingActivity.
        for (JSONObject criterion : backend.getStore().rows("Ratings")) {
            backend.getStore().delete("Ratings", criterion);
        }
        ProgramDetailsActivity details = openRunningProgram();
        details.findViewById(R.id.program_rating_container).performClick();
        // Child 7 of the items container is the eighth item, so the rating sent must be 8, with
        // the comment typed before send.
        RatingActivity rating = AppHost.waitForActivity(RatingActivity.class, 30000);
        ((ViewGroup) rating.findViewById(R.id.items_container)).getChildAt(7).performClick();
        ((EditText) rating.findViewById(R.id.edit_text)).setText("Clear talk");
        rating.findViewById(R.id.send).performClick();
        // The wait ends when the screen finishes, which the send does on success; only then is the
        // Store read.
        AppHost.runUntil(rating::isFinishing, 30000);
        JSONObject sent = backend.getStore().first("_ScheduleRatings", "program_id", 1);
        assertEquals(8, sent.getInt("rating"));
        assertEquals("Clear talk", sent.getString("comment"));
        // Delivering the result by hand lets the details screen reload; the local program must
        // then carry rating 8.
        shadowOf(details).receiveResult(new Intent(details, RatingActivity.class), Activity.RESULT_OK, null);
        SQLiteDataHelper helper = OpenHelperManager.getHelper(details, SQLiteDataHelper.class);
        try {
            assertEquals(8, helper.getProgramsDAO().queryForId(1).getRating());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void withCriteriaSendIsRefusedUntilEachCriterionHasStars() throws Exception {
        ProgramDetailsActivity details = openRunningProgram();
        details.findViewById(R.id.ratings).performClick();
        RatingsActivity ratings = AppHost.waitForActivity(RatingsActivity.class, 30000);
        // collectStars walks depth-first, so stars arrive in layout order: 1+2+3+4+5 = 15 across
        // criterion groups of sizes 1 to 5.
        List<View> stars = new ArrayList<>();
        collectStars(ratings.getWindow().getDecorView(), stars);
        assertEquals(1 + 2 + 3 + 4 + 5, stars.size());
        // One star in the first group alone is not enough, so this send must leave _Ratings empty.
        stars.get(0).performClick();
        ratings.findViewById(R.id.send).performClick();
        AppHost.settle(1000);
        assertTrue(backend.getStore().rows("_Ratings").isEmpty());
        // last runs 1, 3, 6, 10, 15, the running totals of the group sizes. The clicks therefore
        // hit indexes 0, 2, 5, 9 and 14, the last star of each group.
        for (int last = 0, stop = 0; stop < 5; stop++) {
            last += stop + 1;
            stars.get(last - 1).performClick();
        }
        ratings.findViewById(R.id.send).performClick();
        AppHost.runUntil(ratings::isFinishing, 30000);
        // One row per criterion, five in all, each with item_id 1.
        assertEquals(5, backend.getStore().find("_Ratings", "item_id", 1).size());
    }

    @Test
    public void duringTheSessionChatWithItsUserAfterALogin() throws Exception {
        // Program 3 is moved so it started thirty minutes ago, putting its session in progress for
        // the chat.
        moveProgram(backend.getStore(), 3, -0.5);
        ProgramDetailsActivity details = tapAndWait(openSchedule(), "Panel: the talking shop", ProgramDetailsActivity.class);
        AppHost.tap(details, "Chat");
        AppHost.settle(500);
        // Chat first asks for a login, shown as a fragment tagged LOGIN_DIALOG. Its fields are
        // filled and submitted directly.
        View login = details.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG").getView();
        ((EditText) login.findViewById(R.id.email)).setText("lisa@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.log_in).performClick();
        ChatActivity chat = AppHost.waitForActivity(ChatActivity.class, 30000);
        // After login the current user is 1, who then appears as the message's author.
        assertEquals(1, UsersUtils.getCurrentUserId());
        ((EditText) chat.findViewById(R.id.message)).setText("Question for the panel");
        chat.findViewById(R.id.send).performClick();
        // Waits up to 20 s for the message to reach _Chats, then checks it went to user 4 from
        // user 1.
        AppHost.runUntil(() -> backend.getStore().first("_Chats", "text", "Question for the panel") != null, 20000);
        JSONObject sent = backend.getStore().first("_Chats", "text", "Question for the panel");
        assertEquals(4, sent.getInt("recipient_id"));
        assertEquals(1, sent.getInt("author_id"));
    }

    @Test
    public void detailsListTheSessionsEachOpeningItsProgramAndOpenPdfsAndShare() throws Exception {
        ProgramActivity schedule = openSchedule();
        ProgramDetailsActivity details = tapAndWait(schedule, "Workshop: voice checkout", ProgramDetailsActivity.class);
        // A session listed in the details opens its own ProgramDetailsActivity, for program 7.
        ProgramDetailsActivity session = tapAndWait(details, "Hands-on: ordering by speaking", ProgramDetailsActivity.class);
        assertEquals(7, session.getIntent().getIntExtra("id", 0));
        assertTrue(AppHost.texts(session).toString(), AppHost.texts(session).contains("Hands-on: ordering by speaking"));
        // The first tap on Brochure starts fetching PDF 1. The wait lasts until the file exists
        // and its loader task is done. Only the second tap opens the viewer, with the title as an
        // extra.
        AppHost.tap(details, "Brochure");
        AppHost.runUntil(() -> FilesUtils.isPdfFileExists(details, 1) && !FilesLoader.getInstance().isTaskInProgress(1), 20000);
        AppHost.tap(details, "Brochure");
        assertEquals("Brochure", AppHost.waitForActivity(PdfViewerActivity.class, 20000).getIntent().getStringExtra("title"));
        details.findViewById(R.id.share).performClick();
        assertEquals(103, AppHost.waitForActivity(ShareActivity.class, 20000).getIntent().getIntExtra("mode", 0));
    }

    /** Opens a program's details as its list does and tells whether the URL button shows. */
    static boolean urlShown(Activity from, int id) {
        // Launched with only the id extra, skipping the schedule screen.
        ProgramDetailsActivity details = (ProgramDetailsActivity) AppHost.launch(
                new Intent(from, ProgramDetailsActivity.class).putExtra("id", id));
        // The share view appearing signals that the layout is in place before the URL row is
        // checked.
        AppHost.runUntil(() -> details.findViewById(R.id.share) != null, 20000);
        // The url view's parent row is what gets hidden. isShown is the answer, and it also
        // requires every ancestor to be visible.
        return ((View) details.findViewById(R.id.url).getParent()).isShown();
    }

    @Test
    public void theUrlButtonShowsFromTheStartUntilTheHoursLimitAfterTheEnd() throws Exception {
        // Each program lasts an hour. Program 1 is running (shown), 2 starts in 30 min (hidden), 3
        // ended 23 h ago (shown) and 4 ended 25 h ago (hidden). The cut-off after the end
        // therefore lies between 23 and 25 hours.
        moveProgram(backend.getStore(), 1, -0.5);
        moveProgram(backend.getStore(), 2, 0.5);
        moveProgram(backend.getStore(), 3, -24);
        moveProgram(backend.getStore(), 4, -26);
        // The app is started once to provide an activity context; each program's details are
        // launched from it.
        MainActivity main = AppHost.startApp();
        assertTrue(urlShown(main, 1));
        assertFalse(urlShown(main, 2));
        assertTrue(urlShown(main, 3));
        assertFalse(urlShown(main, 4));
    }

    /** Sends the e-mail form empty and with a blank message (both refused), then filled in; returns the row that reached the stand-in. */
    JSONObject sendEmail(SendEmailActivity form, String message) throws Exception {
        // An empty form is refused with an error on the name field, and nothing reaches _Emails.
        form.findViewById(R.id.send).performClick();
        AppHost.settle(500);
        EditText name = (EditText) form.findViewById(R.id.send_dialog_name);
        assertNotNull(name.getError());
        assertTrue(backend.getStore().rows("_Emails").isEmpty());
        // The error is cleared so the old one cannot linger into the later steps.
        name.setError(null);
        name.setText("Lisa Jong");
        ((EditText) form.findViewById(R.id.send_dialog_email)).setText("lisa@example.com");
        ((EditText) form.findViewById(R.id.send_dialog_message)).setText("   ");
        // A message of blanks only; the only check is that send is still clickable two seconds
        // later.
        form.findViewById(R.id.send).performClick();
        AppHost.settle(2000);
        assertTrue(form.findViewById(R.id.send).isClickable());
        ((EditText) form.findViewById(R.id.send_dialog_message)).setText(message);
        form.findViewById(R.id.send).performClick();
        // The row is found by its message text, so each caller must use a message that no earlier
        // row holds.
        AppHost.runUntil(() -> backend.getStore().first("_Emails", "message", message) != null, 20000);
        return backend.getStore().first("_Emails", "message", message);
    }

    @Test
    public void aSpeakersDetailsZoomFavouriteAndEMail() throws Exception {
        AppHost.tap(AppHost.startApp(), "Speakers");
        SpeakersActivity speakers = AppHost.waitForActivity(SpeakersActivity.class, 30000);
        AppHost.settle(1000);
        SpeakerDetailsActivity details = tapAndWait(speakers, "de Vries, Anna", SpeakerDetailsActivity.class);
        List<String> texts = AppHost.texts(details);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Dr. Anna de Vries", "Voicelab", "CEO",
                "www.example.com/speakers/1", "+31201234500", "Amsterdam", "Opening keynote")));
        // Tapping the photo must open ZoomInImageDialog. After it settles, tapping the first child
        // of its content must close it within 10 s.
        details.findViewById(R.id.image).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom instanceof ZoomInImageDialog);
        AppHost.settle(1500);
        ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0).performClick();
        AppHost.runUntil(() -> !zoom.isShowing(), 10000);
        AppHost.tap(details, "Add to favorites");
        SQLiteDataHelper helper = OpenHelperManager.getHelper(details, SQLiteDataHelper.class);
        try {
            assertTrue(helper.getSpeakersDAO().queryForId(1).isFavorite());
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // Hands the speakers list, by hand, the result it would get when the details close, with
        // result code 10001 and favorite_is_changed set, so the favourites tab reloads.
        shadowOf(speakers).receiveResult(new Intent(speakers, SpeakerDetailsActivity.class), 10001,
                new Intent().putExtra("favorite_is_changed", true));
        // Tab 1 of the pager must now list only the new favourite.
        find(speakers.getWindow().getDecorView(), TabLayout.class).getTabAt(1).select();
        AppHost.settle(500);
        assertEquals(Collections.singletonList("de Vries, Anna"), names(page(speakers, 1)));
        // The details screen is still open, so its e-mail button starts SendEmailActivity for this
        // speaker.
        details.findViewById(R.id.email).performClick();
        JSONObject sent = sendEmail(AppHost.waitForActivity(SendEmailActivity.class, 30000), "May I have your slides?");
        // The e-mail row names its source table and the speaker's id.
        assertEquals("Speakers", sent.getString("table"));
        assertEquals(1, sent.getInt("item_id"));
    }

    /** The view of the pager's page at that position. */
    static View page(Activity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The page's view is null if that fragment has not created its view yet.
        return ((FragmentPageAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** The names a speakers or participants list holds, in order ("Last, First" rows). */
    static List<String> names(View page) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) page.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with no recycled view, so it does not matter
            // which rows are on screen.
            View name = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            // Only titles holding ", " are kept; rows with no title view or with other text are
            // left out.
            if (name instanceof android.widget.TextView && ((android.widget.TextView) name).getText().toString().contains(", ")) {
                names.add(((android.widget.TextView) name).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void speakersSortByNameOrCompanySearchAndFilterByTag() throws Exception {
        AppHost.tap(AppHost.startApp(), "Speakers");
        SpeakersActivity speakers = AppHost.waitForActivity(SpeakersActivity.class, 30000);
        AppHost.settle(1000);
        // By name, the lower-case surname sorts between the B and J rows, so case does not split
        // the order; sorting by company swaps the last two rows.
        assertEquals(Arrays.asList("Bakker, Sara", "de Vries, Anna", "Jansen, Mark"), names(page(speakers, 0)));
        shadowOf(speakers).clickMenuItem(R.id.action_sort_company);
        AppHost.settle(500);
        assertEquals(Arrays.asList("Bakker, Sara", "Jansen, Mark", "de Vries, Anna"), names(page(speakers, 0)));
        MenuItem item = find(speakers.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        AppHost.settle(500);
        ((SearchView) item.getActionView()).setQuery("shoptalk", false);
        // The query "shoptalk" leaves one speaker, and collapsing the search brings back all
        // three.
        AppHost.settle(500);
        assertEquals(Collections.singletonList("Jansen, Mark"), names(page(speakers, 0)));
        item.collapseActionView();
        AppHost.settle(500);
        assertEquals(3, names(page(speakers, 0)).size());
        // Tab 2 lists nobody until a tag is tapped. Picking AI keeps one speaker and sets the
        // "Filter on" subtitle.
        find(speakers.getWindow().getDecorView(), TabLayout.class).getTabAt(2).select();
        AppHost.settle(500);
        assertTrue(names(page(speakers, 2)).isEmpty());
        AppHost.tap(speakers, "AI");
        AppHost.settle(500);
        assertEquals(Collections.singletonList("Jansen, Mark"), names(page(speakers, 2)));
        assertEquals("Filter on", speakers.getSupportActionBar().getSubtitle());
    }

    @Test
    public void participantsByCompanyThenDetailsFavouriteAndEMail() throws Exception {
        AppHost.tap(AppHost.startApp(), "Participants");
        ParticipantsActivity participants = AppHost.waitForActivity(ParticipantsActivity.class, 30000);
        AppHost.settle(1000);
        // By name the two participants come in one order, and sorting by company reverses it.
        assertEquals(Arrays.asList("Smit, Eva", "Visser, Tom"), names(page(participants, 0)));
        shadowOf(participants).clickMenuItem(R.id.action_sort_company);
        AppHost.settle(500);
        assertEquals(Arrays.asList("Visser, Tom", "Smit, Eva"), names(page(participants, 0)));
        ParticipantDetailsActivity details = tapAndWait(participants, "Smit, Eva", ParticipantDetailsActivity.class);
        List<String> texts = AppHost.texts(details);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Eva Smit", "Voice Agency", "Manager", "Utrecht")));
        // Participant 2 is added as a favourite and read back from the database below.
        AppHost.tap(details, "Add to favorites");
        SQLiteDataHelper helper = OpenHelperManager.getHelper(details, SQLiteDataHelper.class);
        try {
            assertTrue(helper.getParticipantsDAO().queryForId(2).isFavorite());
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // The same e-mail helper as for speakers; here the row must name the Participants table
        // and item 2.
        details.findViewById(R.id.email).performClick();
        JSONObject sent = sendEmail(AppHost.waitForActivity(SendEmailActivity.class, 30000), "Shall we meet?");
        assertEquals("Participants", sent.getString("table"));
        assertEquals(2, sent.getInt("item_id"));
    }

    /**
     * Pre-order depth-first walk that adds every view with id star, visible or not. The list's
     * order is what the index arithmetic in the criteria test depends on.
     */
    static void collectStars(View view, List<View> stars) {
        if (view.getId() == R.id.star) {
            stars.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectStars(((ViewGroup) view).getChildAt(i), stars);
            }
        }
    }
}
