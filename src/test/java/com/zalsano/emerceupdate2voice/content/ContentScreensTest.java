/*
 * Exercises the screens that the home screen opens for content: pages, lists, web containers,
 * calling, route planning, the FAQ, the interaction code and the Twitter feed. Each test gets a
 * backend and the app on its home screen, taps a home button by its label through tapHome, waits
 * for the activity it expects, and checks that activity's texts or the intent that started it.
 * Intents meant for other apps (dial, mail, maps) are taken from Robolectric's queue of started
 * activities through nextStarted; a null after one shows that nothing further was queued. Some
 * steps skip the home screen: deleting a local table row, launching an activity with an intent
 * built in the test, or calling ActivityUnits directly.
 */
package com.zalsano.emerceupdate2voice.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.ContentListActivity;
import com.zalsano.emerceupdate2voice.activities.ContentPageActivity;
import com.zalsano.emerceupdate2voice.activities.FaqActivity;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.MakeCallActivity;
import com.zalsano.emerceupdate2voice.activities.MapActivity;
import com.zalsano.emerceupdate2voice.activities.ShareActivity;
import com.zalsano.emerceupdate2voice.activities.TwitterFeedActivity;
import com.zalsano.emerceupdate2voice.activities.WebViewActivity;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

/** Content pages, content lists, web containers, call number, route planner, FAQ, info item, interactions, Twitter feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentScreensTest {

    private BackendServer backend;
    /**
     * The home screen started for this test; tapHome and several intents are built from it.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        backend = AppHost.startBackend();
        main = AppHost.startApp();
    }

    @After
    public void stop() {
        AppHost.closeScreens();
        backend.stop();
    }

    private static Intent nextStarted() {
        // Removes and returns the oldest intent still queued, or null when none is left, so each
        // call sees a different intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a home button once the home screen shows it. */
    private void tapHome(String label) {
        // Labels appear only after the home screen has loaded its data, so this polls for up to 20
        // s before tapping.
        AppHost.runUntil(() -> shows(main, label), 20000);
        AppHost.tap(main, label);
    }

    private static boolean shows(Activity activity, String text) {
        // Exact match against each entry of AppHost.texts, not a substring search.
        return AppHost.texts(activity).contains(text);
    }

    @Test
    public void contentPageShowsItsPagePlaysItsVideoDialsAndMaps() {
        tapHome("About");
        ContentPageActivity page = AppHost.waitForActivity(ContentPageActivity.class, 20000);
        AppHost.runUntil(() -> shows(page, "About Emerce Voice"), 20000);
        assertTrue(shows(page, "+31201234567"));
        // Starting the YouTube block makes the video identifier appear among the page's texts.
        page.findViewById(R.id.youtube_start).performClick();
        AppHost.runUntil(() -> shows(page, "vid0001"), 20000);

        AppHost.tap(page, "+31201234567");
        AppHost.waitForActivity(MakeCallActivity.class, 10000);
        // The dial intent carries ACTION_DIAL and the tel: URI built from the number shown on the
        // page.
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31201234567", dial.getDataString());
        // A null here means the tap started exactly one dial, not two.
        assertNull(nextStarted());

        AppHost.tap(page, "Europaplein 24, Amsterdam");
        MapActivity map = AppHost.waitForActivity(MapActivity.class, 20000);
        // The latitude extra must match within 1e-6; the default of 0 would fail the check.
        assertEquals(52.3412, map.getIntent().getDoubleExtra("latitude", 0), 1e-6);
    }

    @Test
    public void contentPageOfUnknownIdShowsItsMessage() {
        ContentPageActivity page = (ContentPageActivity) AppHost.launch(
                new Intent(main, ContentPageActivity.class).putExtra("id", 999).putExtra("title", "Gone"));
        // There is no text to poll for until the page gives up, so this waits a fixed 3 s.
        AppHost.settle(3000);
        assertTrue(shows(page, main.getString(R.string.nothing_to_show)));
    }

    @Test
    public void contentListOpensPagesModulesAndWebRows() {
        tapHome("Information");
        ContentListActivity list = AppHost.waitForActivity(ContentListActivity.class, 20000);
        AppHost.runUntil(() -> shows(list, "Tickets and prices"), 20000);
        assertTrue(shows(list, "FAQ"));

        AppHost.tap(list, "Tickets and prices");
        ContentPageActivity page = AppHost.waitForActivity(ContentPageActivity.class, 20000);
        // The share button exists only once the page has rendered, so the test polls for it before
        // clicking.
        AppHost.runUntil(() -> page.findViewById(R.id.share) != null, 20000);
        page.findViewById(R.id.share).performClick();
        AppHost.waitForActivity(ShareActivity.class, 20000);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject is percent-encoded in the mailto URI ("%20" for spaces), while the body is
        // checked after Uri.decode.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:?subject=Tickets%20and%20prices"));
        assertTrue(mail.getDataString(), android.net.Uri.decode(mail.getDataString()).contains("Day ticket 95 euro"));

        page.findViewById(R.id.more_info).performClick();
        WebViewActivity pdf = AppHost.waitForActivity(WebViewActivity.class, 20000);
        // The more-info link opens the brochure's URL in the app's own web container rather than
        // handing it to another app.
        assertTrue(pdf.getIntent().getStringExtra("url").endsWith("/files/brochure.pdf"));

        // The list screen is still open, so its rows can be tapped again after the child screens
        // have opened.
        AppHost.tap(list, "Route");
        WebViewActivity route = AppHost.waitForActivity(WebViewActivity.class, 20000);
        assertEquals("https://www.example.com/route", route.getIntent().getStringExtra("url"));

        AppHost.tap(list, "FAQ");
        AppHost.waitForActivity(FaqActivity.class, 20000);

        SQLiteDataHelper helper = OpenHelperManager.getHelper(main, SQLiteDataHelper.class);
        // The row is removed straight from the local Contentlist table; the assertions below
        // expect the Press list to open page 6 by itself and finish.
        helper.getWritableDatabase().delete("Contentlist", "_id = ?", new String[]{"28"});
        // Released before the tap, so this test's getHelper and releaseHelper stay paired.
        OpenHelperManager.releaseHelper();
        tapHome("Press");
        ContentListActivity single = AppHost.waitForActivity(ContentListActivity.class, 20000);
        ContentPageActivity only = AppHost.waitForActivity(ContentPageActivity.class, 20000);
        assertEquals(6, only.getIntent().getIntExtra("id", -1));
        assertTrue(single.isFinishing());
    }

    @Test
    public void webContainerCallNumberAndRoutePlanner() {
        // The stored user id is appended to the tickets URL, giving "?user=1".
        Settings.get().putInt("current_user_id", 1);
        tapHome("Tickets");
        WebViewActivity web = AppHost.waitForActivity(WebViewActivity.class, 20000);
        assertEquals("https://www.example.com/tickets?user=1", web.getIntent().getStringExtra("url"));

        tapHome("Call us");
        AppHost.waitForActivity(MakeCallActivity.class, 20000);
        Intent dial = nextStarted();
        assertEquals("tel:+31201234567", dial.getDataString());
        assertNull(nextStarted());

        // Launched with the full tel: URI as its "phone" extra, the activity dials that URI
        // unchanged and nothing else.
        AppHost.launch(new Intent(main, MakeCallActivity.class).putExtra("phone", "tel:+31201234567"));
        assertEquals("tel:+31201234567", nextStarted().getDataString());
        assertNull(nextStarted());

        tapHome("Route planner");
        // A one-element array lets the lambda keep the intent it polled; calling nextStarted again
        // would remove the next one instead.
        Intent[] started = new Intent[1];
        AppHost.runUntil(() -> (started[0] = nextStarted()) != null, 20000);
        Intent route = started[0];
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The regex allows further decimal digits after 52.3412 and 4.8891, so coordinates printed
        // with more precision still match.
        assertTrue(route.getDataString(), route.getDataString().matches(".*daddr=52\\.3412\\d*,4\\.8891\\d*"));
    }

    @Test
    public void faqExpandsOneCategoryAndCollapsesItsSiblings() {
        tapHome("FAQ");
        FaqActivity faq = AppHost.waitForActivity(FaqActivity.class, 20000);
        AppHost.runUntil(() -> shows(faq, "General"), 20000);
        // Categories start collapsed, so no question is shown yet.
        assertFalse(shows(faq, "Is there wifi?"));

        AppHost.tap(faq, "General");
        // A fixed 500 ms wait lets the list redraw after the tap.
        AppHost.settle(500);
        assertTrue(shows(faq, "Is there wifi?"));

        AppHost.tap(faq, "Tickets");
        AppHost.settle(500);
        assertTrue(shows(faq, "Can I get a refund?"));
        // Expanding "Tickets" collapses "General", so that category's question disappears.
        assertFalse(shows(faq, "Is there wifi?"));
    }

    @Test
    public void interactionCodeDialogChecksTheCode() {
        tapHome("Interactions");
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty code dismisses this dialog and shows a new one carrying the
        // error text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different dialog instance that is showing proves a new dialog was opened, rather than
        // the old one kept.
        assertTrue(again != dialog && again.isShowing());
        assertNotNull(AppHost.findByText(again.getWindow().getDecorView(), main.getString(R.string.interactions_error)));

        findEdit(again).setText("NOPE");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog third = (AlertDialog) ShadowDialog.getLatestDialog();
        // The right code opens the web container with the URL and title stored for it.
        findEdit(third).setText("STAND12");
        third.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebViewActivity web = AppHost.waitForActivity(WebViewActivity.class, 20000);
        assertEquals("https://www.example.com/quiz", web.getIntent().getStringExtra("url"));
        assertEquals("Stand 12 quiz", web.getIntent().getStringExtra("title"));

        // Opening the module again through ActivityUnits shows the code dialog once more,
        // pre-filled with the last code entered.
        ActivityUnits.goToModuleByActionType(73, main, "Interactions", null);
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != third, 20000);
        assertEquals("STAND12", findEdit((AlertDialog) ShadowDialog.getLatestDialog()).getText().toString());
    }

    private static EditText findEdit(AlertDialog dialog) {
        return findEdit(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth-first in child order and returns the first EditText, or null if there is
     * none; callers use the result without a null check.
     */
    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void twitterFeedRefreshesRetweetsAndOffersItsInfoPage() throws Exception {
        tapHome("Twitter");
        TwitterFeedActivity feed = AppHost.waitForActivity(TwitterFeedActivity.class, 20000);
        AppHost.runUntil(() -> shows(feed, "Come see our demo at booth 12"), 20000);
        // Index order in the text list shows the booth-12 tweet is listed above the doors-open
        // one.
        assertTrue(AppHost.texts(feed).indexOf("Come see our demo at booth 12")
                < AppHost.texts(feed).indexOf("Doors open at nine #voicecommerce"));

        backend.getStore().put("_Tweets", new JSONObject().put("_id", 4).put("created_at", 1796126400000L)
                .put("screen_name", "late").put("name", "Late Comer").put("text", "Still time to register"));
        // Advancing the main looper's clock by 300 s runs any callbacks posted with delays up to
        // that long, so the feed's refresh can fetch the new row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        AppHost.runUntil(() -> shows(feed, "Still time to register"), 20000);

        android.widget.ListView tweets = feed.findViewById(R.id.tweets_list_view);
        // The retweet button of the first row opens ShareActivity with reTweet set.
        tweets.getChildAt(0).findViewById(R.id.re_tweet).performClick();
        ShareActivity share = AppHost.waitForActivity(ShareActivity.class, 20000);
        assertTrue(share.getIntent().getBooleanExtra("reTweet", false));

        shadowOf(feed).clickMenuItem(R.id.action_info);
        ContentPageActivity info = AppHost.waitForActivity(ContentPageActivity.class, 20000);
        // The info menu item opens content page 8.
        assertEquals(8, info.getIntent().getIntExtra("id", -1));
    }
}
