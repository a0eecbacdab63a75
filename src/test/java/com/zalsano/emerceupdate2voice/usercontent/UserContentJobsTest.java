/*
 * Runs the app's user content screens end to end under Robolectric against a local BackendServer,
 * with one test per job: timeline messages with cheers, reactions, edits and flags, my content,
 * the user gallery, polls, bucket goals, team likes and a qualification reached from tourist info.
 * Most tests enter from the home screen through startApp and tap, and log in through the app's
 * dialog or ExternalLoginTask when an action needs it. Results are checked in three places:
 * rendered texts, backend rows through row and the server store, and the app's SQLite database
 * through inDb. setUp gives each test a fresh backend, and tearDown closes everything and resets
 * static singletons. Failure cases swap the backend.url property or the active network, and
 * restore it afterwards.
 */
package com.zalsano.emerceupdate2voice.usercontent;

import static com.zalsano.emerceupdate2voice.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.*;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineMessageModel;
import com.zalsano.emerceupdate2voice.tasks.ExternalLoginTask;
import com.zalsano.emerceupdate2voice.tasks.SendVoteTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import uk.co.senab.photoview.PhotoView;

/** One test per job of the user content modules, from the home screen door against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserContentJobsTest {

    /**
     * Created fresh for every test by setUp and stopped by tearDown. Its store holds the
     * server-side JSON rows that the assertions read, either through row or through getStore
     * directly.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
    }

    @After
    public void tearDown() {
        // the app's last background work ends inside this test
        settle(2000);
        // Dismisses any dialog still showing before the screens close, so that no login,
        // confirmation or picker dialog outlives the activities of this test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        closeScreens();
        // Stopped only after the screens are closed, so the backend is still up for any request
        // the closing screens send.
        backend.stop();
        // the sandbox keeps static state between tests: the next test opens its own database and
        // its own image loader, which no longer draws into this test's views
        OpenHelperManager.setHelper(null);
        ImageLoader.getInstance().destroy();
    }

    /** Fills the login dialog that the app shows and logs in. */
    static void logIn(String email, String password) {
        // Takes the latest dialog that is showing as the login dialog. The caller must first
        // trigger the action that asks for a login, or this wait runs out.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.log_in).performClick();
        // The dialog closing is the sign that the login went through. The short settle that
        // follows leaves time for whatever the login unlocks.
        runUntil(() -> !dialog.isShowing(), 10000);
        settle(1000);
    }

    /** True when the app's database holds a row that matches the query. */
    static boolean inDb(String sql, String... args) {
        // Borrows the app's ORMLite helper for the same database the app writes. releaseHelper in
        // the finally block lowers the helper's use count again even when the query throws.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            // moveToFirst returns false on an empty result, so the method reports whether at least
            // one row matched. Try-with-resources closes the cursor.
            return cursor.moveToFirst();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private JSONObject row(String table, int id) {
        // Returns the first backend row of the table whose _id equals id. Tests compare the result
        // with null to detect a deletion on the server.
        return backend.getStore().first(table, "_id", id);
    }

    private BucketsActivity openOwnBuckets() {
        // The bucket list asks for a login before it opens, so the login here comes between the
        // tap and the wait for BucketsActivity.
        tap(startApp(), "Bucket list");
        logIn("lisa@example.com", "secret1");
        BucketsActivity buckets = waitForActivity(BucketsActivity.class, 20000);
        settle(1000);
        return buckets;
    }

    private TimeLineActivity openTimeline() {
        // The timeline needs no login. The helper returns only once a known message is drawn, so
        // callers can tap message texts right away.
        tap(startApp(), "Timeline");
        TimeLineActivity timeline = waitForActivity(TimeLineActivity.class, 20000);
        runUntil(() -> texts(timeline).contains("Who joins the networking drinks at six?"), 10000);
        settle(1000);
        return timeline;
    }

    @Test
    public void timelineShowsMessagesAndCountsCheersAfterLogin() throws Exception {
        TimeLineActivity timeline = openTimeline();
        List<String> texts = texts(timeline);
        // The expected texts are the four tab titles, two messages and a counter line.
        assertTrue(texts.containsAll(Arrays.asList("All", "Favorites", "Mine", "Filter", "Who joins the networking drinks at six?",
                "Great keynote this morning, the room was packed.", "2 cheers • 1 reactions")));
        // Cheering asks for a login first. After logging in, the cheer goes out without a second
        // tap.
        tap(timeline, "Cheers");
        logIn("lisa@example.com", "secret1");
        // The cheered_by array of backend message 3 must hold exactly one id, and that id is 1,
        // the logged-in user.
        runUntil(() -> row("_TimeLineMessages", 3).optJSONArray("cheered_by").length() == 1, 10000);
        assertEquals(1, row("_TimeLineMessages", 3).getJSONArray("cheered_by").getInt(0));
        settle(1000);
        // Re-reads the screen after settling. The counter line must then read 1 cheers, so the
        // view was redrawn after the cheer.
        assertTrue(texts(timeline).contains("1 cheers • 1 reactions"));

        // the filter tab asks for its tags, a chip each; checking one narrows the page to the tag's messages
        tap(timeline, "Filter");
        // The latest dialog is the tag picker, which the title check on the next line confirms.
        // Each tag appears in it as a clickable text.
        Dialog tags = ShadowDialog.getLatestDialog();
        assertNotNull(findByText(tags.getWindow().getDecorView(), "Filter timeline"));
        findByText(tags.getWindow().getDecorView(), "Sessions").performClick();
        tags.findViewById(R.id.save).performClick();
        settle(500);
        // Index 3 of the page adapter is the Filter page, following All, Favorites and Mine in the
        // tab order checked above. Its fragment view is searched directly for the narrowed list.
        View filtered = ((FragmentPageAdapter) ((ViewPager) timeline.findViewById(R.id.pager)).getAdapter()).getItem(3).getView();
        assertNotNull(findByText(filtered, "Great keynote this morning, the room was packed."));
        assertNull(findByText(filtered, "Who joins the networking drinks at six?"));
    }

    @Test
    public void newMessageWithTagReachesTheStandInAndTheList() throws Exception {
        TimeLineActivity timeline = openTimeline();
        // Writing a message asks for a login, and then opens the message editor.
        tap(timeline, "New message");
        logIn("lisa@example.com", "secret1");
        TimeLineNewMessageActivity edit = waitForActivity(TimeLineNewMessageActivity.class, 20000);
        settle(1000);
        ((EditText) edit.findViewById(R.id.message)).setText("Coffee at stand 7");
        // The tag is picked by tapping its text. The sent row then carries that tag's id as a
        // one-element array.
        tap(edit, "Networking");
        edit.findViewById(R.id.send).performClick();
        runUntil(edit::isFinishing, 10000);
        // Looks up the backend row by its text. The row is stored under user 1 with the one chosen
        // tag, and the app's local table gets a row with the same text.
        JSONObject sent = backend.getStore().first("_TimeLineMessages", "message", "Coffee at stand 7");
        assertEquals(1, sent.getInt("user_id"));
        assertEquals("[902]", sent.getJSONArray("tags").toString());
        assertTrue(inDb("SELECT _id FROM " + TimeLineMessageModel.TABLE_NAME + " WHERE message = ?", "Coffee at stand 7"));

        // edited from its row's menu, a message shows its new text when the timeline is back in front
        View row = findByText(timeline.getWindow().getDecorView(), "Who joins the networking drinks at six?");
        // Climbs from the text view until its parent is the list itself, so row becomes the whole
        // list item, which holds the message's menu button.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.message_menu).performClick();
        // Option 2 of the message menu opens the same editor, this time for the existing message.
        clickMenuItem(R.id.action_menu_option_2);
        TimeLineNewMessageActivity change = waitForActivity(TimeLineNewMessageActivity.class, 20000);
        // Pauses and stops the timeline by hand, as if the editor covered it. The restart, start
        // and resume calls further down then drive the refresh that the last assertion checks.
        Instrumentation android = new Instrumentation();
        android.callActivityOnPause(timeline);
        android.callActivityOnStop(timeline);
        ((EditText) change.findViewById(R.id.message)).setText("Drinks moved to seven");
        change.findViewById(R.id.send).performClick();
        runUntil(change::isFinishing, 10000);
        // The edit lands on backend message 3.
        assertEquals("Drinks moved to seven", row("_TimeLineMessages", 3).getString("message"));
        android.callActivityOnRestart(timeline);
        android.callActivityOnStart(timeline);
        android.callActivityOnResume(timeline);
        settle(1000);
        assertTrue(texts(timeline).contains("Drinks moved to seven"));
    }

    @Test
    public void messageDetailsListReactionsAndTakeANewOne() throws Exception {
        TimeLineActivity timeline = openTimeline();
        // React asks for a login, and then opens the message's details screen.
        tap(timeline, "React");
        logIn("lisa@example.com", "secret1");
        TimeLineMessageDetailsActivity details = waitForActivity(TimeLineMessageDetailsActivity.class, 20000);
        settle(2000);
        List<String> texts = texts(details);
        // Expects the message, an existing reaction and its tag. The texts list is passed as the
        // failure message, so a miss prints what was on screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Who joins the networking drinks at six?", "Count me in.", "Networking")));
        ((EditText) details.findViewById(R.id.reaction_edit_text)).setText("I will be there");
        details.findViewById(R.id.send).performClick();
        // The reaction must first reach the backend's _Reactions table, under user 1, before the
        // list on screen is expected to show it.
        runUntil(() -> backend.getStore().first("_Reactions", "message", "I will be there") != null, 10000);
        settle(2000);
        assertEquals(1, backend.getStore().first("_Reactions", "message", "I will be there").getInt("user_id"));
        assertTrue(texts(details).contains("I will be there"));

        details.findViewById(R.id.message_menu).performClick();
        // Option 3 of the details menu deletes the message. It must vanish from the backend row 3
        // first, and then from the local table.
        clickMenuItem(R.id.action_menu_option_3);
        runUntil(() -> row("_TimeLineMessages", 3) == null, 10000);
        settle(1000);
        assertFalse(inDb("SELECT _id FROM " + TimeLineMessageModel.TABLE_NAME + " WHERE _id = 3"));
    }

    @Test
    public void messageFlaggedFromItsMenuAfterLogin() throws Exception {
        TimeLineActivity timeline = openTimeline();
        // Tapping the message text itself opens its details without any login.
        tap(timeline, "Great keynote this morning, the room was packed.");
        TimeLineMessageDetailsActivity details = waitForActivity(TimeLineMessageDetailsActivity.class, 20000);
        settle(2000);
        details.findViewById(R.id.message_menu).performClick();
        // Option 1 asks for a login after the menu choice. Once logged in, the flag is sent
        // without a second choice.
        clickMenuItem(R.id.action_menu_option_1);
        logIn("lisa@example.com", "secret1");
        // The backend field is spelled is_flaged. The test ends as soon as it reads true.
        runUntil(() -> row("_TimeLineMessages", 2).optBoolean("is_flaged"), 10000);
    }

    /** Picks an item of the popup menu that the app shows. */
    static void clickMenuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Asserting visibility first means that a menu hiding this option fails here, instead of
        // the test running an action the user could not reach.
        assertTrue(popup.getMenu().findItem(id).isVisible());
        // Calls the menu's listener directly through the shadow, which is how the choice reaches
        // the app's handler without a real tap.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        settle(500);
    }

    @Test
    public void myContentListsTheUsersItems() {
        // My content asks for a login before it lists anything.
        tap(startApp(), "My content");
        logIn("lisa@example.com", "secret1");
        MyContentActivity myContent = waitForActivity(MyContentActivity.class, 20000);
        settle(2000);
        List<String> texts = texts(myContent);
        assertTrue(texts.containsAll(Arrays.asList("Visitor guide online", "Event guide (PDF)")));
        // Floor plan (PDF) must not appear, so the list shows only this user's items.
        assertFalse(texts.contains("Floor plan (PDF)"));

        tap(myContent, "Visitor guide online");
        WebViewActivity link = waitForActivity(WebViewActivity.class, 10000);
        // A link item opens the web view, with its address in the url extra.
        assertEquals("https://www.example.org/visitor-guide", link.getIntent().getStringExtra("url"));

        View row = findByText(myContent.getWindow().getDecorView(), "Event guide (PDF)");
        // Climbs from the title view until an ancestor holds the remove button, which is the root
        // of that row.
        while (row.findViewById(R.id.btn_remove) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btn_remove).performClick();
        // Removing the item deletes the backend link rows for content 2. Only after that is the
        // list expected to drop the item.
        runUntil(() -> backend.getStore().find("_MyContentLinks", "content_id", 2).isEmpty(), 10000);
        settle(1000);
        assertFalse(texts(myContent).contains("Event guide (PDF)"));
    }

    @Test
    public void userGalleryListsAlbumsAndDeletesOne() throws Exception {
        MainActivity main = startApp();
        // Logs in up front through the task, because the gallery module is opened by its action
        // type directly from code.
        logInNow(main);
        // as the profile's gallery button does
        ActivityUnits.goToModuleByActionType(1006, main, null, null);
        UserGalleryListActivity gallery = waitForActivity(UserGalleryListActivity.class, 20000);
        settle(1000);
        assertTrue(texts(gallery).containsAll(Arrays.asList("Conference day", "Team dinner")));
        View row = findByText(gallery.getWindow().getDecorView(), "Team dinner");
        while (row.findViewById(R.id.remove) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Album 2 must leave the backend first, and then the list on screen.
        runUntil(() -> row("_UsersAlbums", 2) == null, 10000);
        settle(1000);
        assertFalse(texts(gallery).contains("Team dinner"));
    }

    @Test
    public void pollSeriesVoteReachesTheStandInOnce() {
        // Polls open without any login.
        tap(startApp(), "Polls");
        PollsActivity polls = waitForActivity(PollsActivity.class, 20000);
        settle(2000);
        assertTrue(texts(polls).contains("Which session did you like best?"));
        tap(polls, "The workshops");
        tap(polls, "Vote");
        settle(2000);
        // Exactly one vote row for answer 22 is stored. A second send of the same vote would show
        // up here as two rows.
        assertEquals(1, backend.getStore().find("_Votes", "answer_id", 22).size());
        // the next current poll follows
        assertTrue(texts(polls).contains("How did you hear about the event?"));
    }

    @Test
    public void bucketsShowOwnGoals() {
        tap(startApp(), "Bucket list");
        settle(1000);
        logIn("lisa@example.com", "secret1");
        BucketsActivity buckets = waitForActivity(BucketsActivity.class, 20000);
        settle(2000);
        List<String> texts = texts(buckets);
        // Both tabs, the user's own goals and the entry for adding a new goal must all be present.
        assertTrue(texts.containsAll(Arrays.asList("Ongoing", "Completed", "Meet ten new people", "Give a lightning talk",
                "Visit every expo hall", "Add a new goal")));
    }

    @Test
    public void newGoalRefusedUntilTitleDueDateAndPriorityThenStored() throws Exception {
        BucketsActivity buckets = openOwnBuckets();
        tap(buckets, "Add a new goal");
        BucketDetailsActivity goal = waitForActivity(BucketDetailsActivity.class, 20000);
        settle(500);
        EditText title = (EditText) goal.findViewById(R.id.title);
        // An empty title is refused at once with an error on the title field. That error is set
        // without delay, so no wait comes before the check.
        goal.findViewById(R.id.create).performClick();
        assertEquals(goal.getString(R.string.error_title_required), String.valueOf(title.getError()));
        title.setText("Attend three workshops");
        goal.findViewById(R.id.create).performClick();
        // With a title but no due date, the due date error shows up as on-screen text. It can take
        // a moment, hence the wait.
        runUntil(() -> texts(goal).contains(goal.getString(R.string.error_due_required)), 8000);
        goal.findViewById(R.id.select_due_date).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        goal.findViewById(R.id.create).performClick();
        settle(500);
        // With no priority chosen yet, create still sends nothing and the screen stays open.
        assertNull(backend.getStore().first("_Buckets", "title", "Attend three workshops"));
        assertFalse(goal.isFinishing());
        ((ViewGroup) goal.findViewById(R.id.priority_container)).getChildAt(2).performClick();
        goal.findViewById(R.id.create).performClick();
        runUntil(() -> backend.getStore().first("_Buckets", "title", "Attend three workshops") != null, 10000);
        JSONObject stored = backend.getStore().first("_Buckets", "title", "Attend three workshops");
        assertEquals(1, stored.getInt("user_id"));
        assertEquals(3, stored.getInt("priority"));
        // The screen finishes after the goal is saved.
        runUntil(goal::isFinishing, 10000);
    }

    @Test
    public void teamLikeAfterLoginReachesTheStandIn() throws Exception {
        // The team list and its details open without any login.
        tap(startApp(), "Teams");
        TeamsActivity teams = waitForActivity(TeamsActivity.class, 20000);
        settle(1000);
        assertTrue(texts(teams).containsAll(Arrays.asList("Blue Falcons", "Green Rockets", "Red Lions")));
        tap(teams, "Red Lions");
        TeamDetailsActivity details = waitForActivity(TeamDetailsActivity.class, 20000);
        settle(1000);
        tap(details, "Add to favorites");
        logIn("lisa@example.com", "secret1");
        // Adding to favorites asks for a login. After that, team 3's liked_by array on the backend
        // must hold one id.
        runUntil(() -> row("_Teams", 3).optJSONArray("liked_by").length() == 1, 10000);
        settle(1000);
        // The button then offers the opposite action.
        assertTrue(texts(details).contains("Remove from favorites"));
    }

    @Test
    public void qualificationOpensFromARelatedItem() {
        tap(startApp(), "Tourist info");
        // Waits for any activity rather than a named class, and takes the screen that the tap
        // opened.
        Activity list = waitForActivity(Activity.class, 20000);
        settle(2000);
        // Picks a category first, then an item in it. The item's details list a related
        // qualification, which opens its own screen.
        tap(list, "Hotels");
        settle(1000);
        tap(list, "Hotel Centraal");
        TouristInfoDetailsActivity item = waitForActivity(TouristInfoDetailsActivity.class, 20000);
        settle(2000);
        tap(item, "Certified event planner");
        QualificationsDetailsActivity qualification = waitForActivity(QualificationsDetailsActivity.class, 20000);
        settle(1000);
        assertTrue(texts(qualification).contains("Qualification: Certified event planner."));
    }

    /** Logs the user in as the login dialog does. */
    static void logInNow(Activity activity) {
        // Runs the same task the login dialog runs, with no dialog involved. The wait ends once
        // UsersUtils reports user 1 as the current user.
        new ExternalLoginTask(activity, "lisa@example.com", "secret1").execute();
        runUntil(() -> UsersUtils.getCurrentUserId() == 1, 10000);
    }

    @Test
    public void pollVoteCheckFailingOrOfflineKeepsTheVoteAndSendsItOnceLater() throws Exception {
        MainActivity main = startApp();
        logInNow(main);
        // Keeps the real address so it can be restored once the failure phase is over, because
        // later requests in this test must reach the backend again.
        String backendUrl = System.getProperty("backend.url");
        // the voted check fails: the poll's answers are shown
        System.setProperty("backend.url", "http://127.0.0.1:1");
        tap(main, "Polls");
        PollsActivity polls = waitForActivity(PollsActivity.class, 20000);
        settle(2000);
        // Restored only once the poll screen has loaded, so the vote below fails for lack of a
        // network and not because of the address.
        System.setProperty("backend.url", backendUrl);
        assertTrue(texts(polls).containsAll(Arrays.asList("Which session did you like best?", "The workshops")));

        // Saves the active network and then clears it, so the app sees no connection when the vote
        // is cast, and the saved one can be put back later.
        ConnectivityManager connectivity = (ConnectivityManager) polls.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(polls, "The workshops");
        tap(polls, "Vote");
        settle(1000);
        // Offline, no vote reaches the backend. The local poll 2 row is still marked voted, with
        // not_sent set, which keeps the vote for a later send.
        assertTrue(backend.getStore().find("_Votes", "answer_id", 22).isEmpty());
        assertTrue(inDb("SELECT _id FROM Polls WHERE _id = 2 AND voted = 1 AND not_sent = 1"));

        // back online, the next screen's start sends it
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Opening Polls again from the home screen starts a new poll screen, which sends the kept
        // vote now that the network is back.
        tap(main, "Polls");
        waitForActivity(PollsActivity.class, 20000);
        runUntil(() -> !backend.getStore().find("_Votes", "answer_id", 22).isEmpty(), 10000);
        settle(1000);
        // The backend records the voter as user:1.
        assertEquals("user:1", backend.getStore().first("_Votes", "answer_id", 22).getString("voter"));
        // sent once: no refused second send flags it unsent again
        assertTrue(inDb("SELECT _id FROM Polls WHERE _id = 2 AND voted = 1 AND not_sent = 0"));

        // a second vote in the same poll is refused as already voted
        assertFalse(new SendVoteTask(main, 1, 2, 21).execute().get());
        // Counts this user's votes in poll 2. A count of one shows that the refused vote stored
        // nothing.
        assertEquals(1, backend.getStore().find("_Votes", "poll_id", 2).stream()
                .filter(vote -> "user:1".equals(vote.optString("voter"))).count());
    }

    @Test
    public void teamLikeRolledBackWhenTheStandInRefuses() {
        MainActivity main = startApp();
        logInNow(main);
        tap(main, "Teams");
        TeamsActivity teams = waitForActivity(TeamsActivity.class, 20000);
        settle(1000);
        tap(teams, "Red Lions");
        TeamDetailsActivity details = waitForActivity(TeamDetailsActivity.class, 20000);
        settle(1000);
        // Keeps the real address and points the app at one where the like request fails. The real
        // address is restored before the checks.
        String backendUrl = System.getProperty("backend.url");
        System.setProperty("backend.url", "http://127.0.0.1:1");
        tap(details, "Add to favorites");
        settle(2000);
        System.setProperty("backend.url", backendUrl);
        // After the failed request, the button still offers to add, and the local Teams row 3
        // keeps favorite 0, so the like is not kept.
        assertTrue(texts(details).contains("Add to favorites"));
        assertTrue(inDb("SELECT _id FROM Teams WHERE _id = 3 AND favorite = 0"));
    }

    @Test
    public void albumRenamedThenItsImagesOpenInAPagerWhereOneIsDownloaded() throws Exception {
        MainActivity main = startApp();
        logInNow(main);
        ActivityUnits.goToModuleByActionType(1006, main, null, null);
        UserGalleryListActivity gallery = waitForActivity(UserGalleryListActivity.class, 20000);
        settle(1000);
        View row = findByText(gallery.getWindow().getDecorView(), "Team dinner");
        ((View) row.getParent().getParent()).findViewById(R.id.edit).performClick();
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) findByText(rename.getWindow().getDecorView(), "Team dinner")).setText("Team dinner night");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new title must reach backend album 2 first, and then the list on screen.
        runUntil(() -> "Team dinner night".equals(row("_UsersAlbums", 2).optString("title")), 10000);
        runUntil(() -> texts(gallery).contains("Team dinner night"), 10000);

        tap(gallery, "Conference day");
        UserGalleryActivity album = waitForActivity(UserGalleryActivity.class, 10000);
        settle(500);
        assertTrue(texts(album).contains("Conference day"));
        GridView grid = (GridView) album.findViewById(R.id.grid);
        // The album holds two images.
        assertEquals(2, grid.getAdapter().getCount());
        // A click on grid position 1 opens the pager at that image, hence current item 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        settle(500);
        ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());

        // Grants storage write permission so that the download can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoView photo = (PhotoView) pager.getChildAt(0).findViewById(R.id.gallery_item_image);
        // Taps the photo through its tap listener, which shows a dialog with a download action.
        photo.getOnViewTapListener().onViewTap(photo, 10, 10);
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        DownloadImageActivity download = waitForActivity(DownloadImageActivity.class, 10000);
        // on the stand-in's own address, where it serves the file
        String url = System.getProperty("backend.url") + "/files/ugc_album_2.png";
        assertEquals(url, download.getIntent().getStringExtra(DownloadImageActivity.ARG_URL));
        DownloadManager manager = (DownloadManager) download.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request was queued with the system download manager.
        assertEquals(1, shadowOf(manager).getRequestCount());

        // back closes the pager, then the album
        album.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        // The first back press only hides the pager. isFinishing staying false shows the album
        // screen is still open.
        assertFalse(album.isFinishing());
    }

    @Test
    public void singlePollOfAnEventOpensItsScreenShowsAnAnswerAndTakesOneVote() throws Exception {
        tap(startApp(), "Events");
        EventsActivity events = waitForActivity(EventsActivity.class, 20000);
        settle(500);
        // The private event menu item asks for an access code. The event's details can take long
        // to open, hence the sixty-second wait.
        shadowOf(events).clickMenuItem(R.id.action_private_event);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.code)).setText("PARTNER27");
        code.findViewById(R.id.log_in).performClick();
        EventDetailsActivity event = waitForActivity(EventDetailsActivity.class, 60000);
        settle(500);
        // the event has one poll
        tap(event, "Polls");
        PollActivity poll = waitForActivity(PollActivity.class, 20000);
        runUntil(() -> texts(poll).contains("Yes"), 10000);
        assertTrue(texts(poll).containsAll(Arrays.asList("Shall we meet again?", "No")));

        View row = findByText(poll.getWindow().getDecorView(), "Yes");
        ((View) row.getParent()).findViewById(R.id.poll_answer_info).performClick();
        PollAnswerActivity answer = waitForActivity(PollAnswerActivity.class, 10000);
        runUntil(() -> texts(answer).contains("Yes"), 10000);
        // The description's container must be visible for this answer.
        assertEquals(View.VISIBLE, ((View) answer.findViewById(R.id.description).getParent()).getVisibility());

        // Votes on the poll screen, which stays open under the answer screen.
        tap(poll, "Yes");
        tap(poll, "Vote");
        runUntil(() -> texts(poll).contains("Thanks!"), 10000);
        // Poll 10 receives one vote, for answer 101, and the local answer row is marked checked.
        assertEquals(1, backend.getStore().find("_Votes", "poll_id", 10).size());
        assertEquals(101, backend.getStore().first("_Votes", "poll_id", 10).getInt("answer_id"));
        assertTrue(inDb("SELECT _id FROM PollAnswers WHERE _id = 101 AND checked = 1"));
        // the main event's poll keeps its own title
        assertTrue(inDb("SELECT owner FROM PollLocalization WHERE owner = 3 AND title = 'How did you hear about the event?'"));
    }

    @Test
    public void pollOutsideItsTimeWindowTakesNoVote() {
        MainActivity main = startApp();
        // as a poll's notification opens it; the poll opens next year
        main.startActivity(new Intent(main, PollActivity.class).putExtra("id", 4));
        PollActivity poll = waitForActivity(PollActivity.class, 20000);
        runUntil(() -> texts(poll).contains("Yes"), 10000);
        tap(poll, "Yes");
        // The vote button is clicked by its id rather than by its text.
        poll.findViewById(R.id.poll_vote).performClick();
        settle(1000);
        View row = findByText(poll.getWindow().getDecorView(), "Yes");
        // After the attempt the answer's radio button is not checked, and no vote row exists for
        // poll 4.
        assertFalse(((RadioButton) ((View) row.getParent()).findViewById(R.id.poll_answer_radio)).isChecked());
        assertTrue(backend.getStore().find("_Votes", "poll_id", 4).isEmpty());
    }

    @Test
    public void ownGoalEditedWithAGalleryImageThenRemovedFromTheList() throws Exception {
        BucketsActivity buckets = openOwnBuckets();
        tap(buckets, "Give a lightning talk");
        BucketDetailsActivity goal = waitForActivity(BucketDetailsActivity.class, 20000);
        settle(500);
        ((EditText) goal.findViewById(R.id.title)).setText("Give two lightning talks");
        // Grants storage write permission before the image is picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        goal.findViewById(R.id.select_image).performClick();
        AlertDialog source = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first item of the image source dialog starts a picker for a result. The test answers
        // that request itself, with a file URI to a PNG in the backend's data folder.
        shadowOf(source).clickOnItem(0);
        Intent pick = shadowOf(goal).getNextStartedActivityForResult().intent;
        shadowOf(goal).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/backend/data/files/ugc_album_1.png").getAbsoluteFile())));
        // The image view becomes visible once the picked file is loaded.
        runUntil(() -> goal.findViewById(R.id.image).getVisibility() == View.VISIBLE, 10000);
        goal.findViewById(R.id.create).performClick();
        // the screen finishes once the reply is back, so the stand-in's row is whole by then
        runUntil(goal::isFinishing, 20000);
        assertEquals("Give two lightning talks", row("_Buckets", 3).optString("title"));
        // The backend goal now has the new title and a positive image value.
        assertTrue(row("_Buckets", 3).optInt("image") > 0);

        settle(1000);
        View listed = findByText(buckets.getWindow().getDecorView(), "Meet ten new people");
        ((View) listed.getParent()).findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Goal 1 must leave the backend first. Then the list drops it and keeps the edited goal.
        runUntil(() -> row("_Buckets", 1) == null, 10000);
        runUntil(() -> !texts(buckets).contains("Meet ten new people"), 10000);
        assertTrue(texts(buckets).contains("Give two lightning talks"));
    }

    @Test
    public void ownGoalWithoutADueDateIsNotSavedWithToday() {
        // Removes the due date from backend goal 3 before the app loads the goal.
        row("_Buckets", 3).remove("dueDate");
        BucketsActivity buckets = openOwnBuckets();
        tap(buckets, "Give a lightning talk");
        BucketDetailsActivity goal = waitForActivity(BucketDetailsActivity.class, 20000);
        settle(500);
        goal.findViewById(R.id.create).performClick();
        runUntil(() -> texts(goal).contains(goal.getString(R.string.error_due_required)), 8000);
        // Saving is refused with the due date error, and the backend row still has no dueDate, so
        // no default date was filled in.
        assertFalse(row("_Buckets", 3).has("dueDate"));
    }

    @Test
    public void anotherUsersGoalOpensReadOnlyFromTheirProfile() {
        MainActivity main = startApp();
        logInNow(main);
        tap(main, "Attendees");
        // The attendees list and profile screens get longer waits than the others.
        ParticipantsUsersActivity users = waitForActivity(ParticipantsUsersActivity.class, 30000);
        settle(1000);
        tap(users, "Bakker, Mark");
        UserProfileActivity profile = waitForActivity(UserProfileActivity.class, 30000);
        settle(1000);
        tap(profile, "Bucket list");
        BucketsActivity buckets = waitForActivity(BucketsActivity.class, 20000);
        settle(1000);
        // their private goal stays theirs
        assertFalse(texts(buckets).contains("Close the partner deal"));
        // Another user's list offers no entry for adding a goal.
        assertFalse(texts(buckets).contains("Add a new goal"));
        View listed = findByText(buckets.getWindow().getDecorView(), "Demo the voice kit");
        // The remove button is hidden on the other user's goals.
        assertEquals(View.GONE, ((View) listed.getParent()).findViewById(R.id.remove).getVisibility());
        tap(buckets, "Demo the voice kit");
        BucketOtherDetailsActivity goal = waitForActivity(BucketOtherDetailsActivity.class, 20000);
        settle(500);
        assertTrue(texts(goal).containsAll(Arrays.asList("Demo the voice kit", "Twenty demos at our stand.", "70%", "N/A")));
        // The details screen has no create button, so the goal cannot be saved from here.
        assertNull(goal.findViewById(R.id.create));
    }
}
