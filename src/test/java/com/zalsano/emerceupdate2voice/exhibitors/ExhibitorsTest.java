/*
 * Walks the exhibitor screens and others reached from the home screen, in Robolectric against a
 * backend started anew for each test. Covered are exhibitors with sorting, search and the near-by
 * list, sponsors, novelties, market auctions, facilities, tourist info, the floor map and search
 * by tags. Each test moves through screens with open, which taps a label, waits for the next
 * screen and lets it settle. It then checks the texts collected from that screen's views. Where
 * what is laid out is not enough, helpers build every list row from its adapter or read the floor
 * plan's private fields through ReflectionHelpers. Results that screens hand back are delivered by
 * hand with receiveResult.
 */
package com.zalsano.emerceupdate2voice.exhibitors;

import static com.zalsano.emerceupdate2voice.AppHost.closeScreens;
import static com.zalsano.emerceupdate2voice.AppHost.runUntil;
import static com.zalsano.emerceupdate2voice.AppHost.settle;
import static com.zalsano.emerceupdate2voice.AppHost.startApp;
import static com.zalsano.emerceupdate2voice.AppHost.startBackend;
import static com.zalsano.emerceupdate2voice.AppHost.tap;
import static com.zalsano.emerceupdate2voice.AppHost.texts;
import static com.zalsano.emerceupdate2voice.AppHost.waitForActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.R;

import com.zalsano.emerceupdate2voice.activities.AskBtOnActivity;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.activities.AuctionDetails;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.activities.AuctionsListActivity;
import com.zalsano.emerceupdate2voice.activities.ExhibitorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.ExhibitorsActivity;
import com.zalsano.emerceupdate2voice.activities.FacilitiesActivity;
import com.zalsano.emerceupdate2voice.activities.FacilityDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.FloorMapActivity;
import com.zalsano.emerceupdate2voice.activities.MainActivity;
import com.zalsano.emerceupdate2voice.activities.NoveltyActivity;
import com.zalsano.emerceupdate2voice.activities.NoveltyDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.SearchByTagsActivity;
import com.zalsano.emerceupdate2voice.activities.SelectLocationActivity;
import com.zalsano.emerceupdate2voice.activities.SponsorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.SponsorsActivity;
import com.zalsano.emerceupdate2voice.activities.TouristInfoActivity;
import com.zalsano.emerceupdate2voice.activities.TouristInfoDetailsActivity;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.widgets.dialogs.LocationFilterDialog;
import com.zalsano.emerceupdate2voice.widgets.floorplan.PlanView;
import com.zalsano.emerceupdate2voice.widgets.spinnerwheel.WheelVerticalView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

    /**
     * Started in start and stopped last in stop; some tests add or change rows of its store while
     * a screen is open.
     */
    private BackendServer backend;

    @Before
    public void start() throws Exception {
        backend = startBackend();
    }

    @After
    public void stop() {
        // the image loader and the windows outlive the test's app: they end here, not on the next test's screens
        settle(500);
        ImageLoader.getInstance().destroy();
        closeScreens();
        backend.stop();
    }

    /** Taps the label and returns the screen it opens, settled. */
    private static <T extends Activity> T open(Activity from, String label, Class<T> type) {
        tap(from, label);
        T screen = waitForActivity(type, 20000);
        settle(1500);
        return screen;
    }

    /**
     * Checks each expected text on its own against all the screen's texts, so a failure names the
     * missing text and everything that was shown.
     */
    private static void assertShows(Activity screen, String... expected) {
        List<String> shown = texts(screen);
        for (String text : expected) {
            assertTrue(text + " not in " + shown, shown.contains(text));
        }
    }

    @Test
    public void exhibitorsListAllSortedByLocationAndSearched() {
        ExhibitorsActivity list = open(startApp(), "Exhibitors", ExhibitorsActivity.class);
        assertShows(list, "All", "Favorites", "Filter", "Nearby", "Listen BV", "ShopTalk", "Voicelab", "Stand 14");
        // by location an exhibitor has a row under each of its stands: Voicelab under 12 and 14
        shadowOf(list).clickMenuItem(R.id.action_sort_locations);
        // Sorting happens in the background, so the test waits until the two-stand exhibitor's
        // second row appears before reading the order.
        runUntil(() -> Collections.frequency(rows(list, 0), "Voicelab") == 2, 10000);
        List<String> rows = rows(list, 0);
        // Stand headers come before the exhibitors at that stand: the first stand's header sits
        // above the first row of the exhibitor with two locations, and the online booth's header
        // above that exhibitor's last row.
        assertTrue(rows.toString(), rows.indexOf("Stand 12") < rows.indexOf("Listen BV")
                && rows.lastIndexOf("Online booth") < rows.lastIndexOf("Listen BV"));
        // the search matches titles and descriptions: ShopTalk's say nothing of voice
        list.findViewById(R.id.action_search).performClick();
        ((EditText) list.findViewById(R.id.search_src_text)).setText("voice");
        // The search filters as the text changes, so the test waits until the exhibitor never
        // mentioning voice leaves the list; the other keeps both location rows.
        runUntil(() -> !rows(list, 0).contains("ShopTalk"), 10000);
        assertEquals(rows(list, 0).toString(), 2, Collections.frequency(rows(list, 0), "Listen BV"));
        // back by company the search still holds: one row each
        shadowOf(list).clickMenuItem(R.id.action_sort_company);
        // Switching back to company sort rebuilds the list with one row per exhibitor.
        runUntil(() -> Collections.frequency(rows(list, 0), "Voicelab") == 1, 10000);
        assertEquals(rows(list, 0).toString(), 1, Collections.frequency(rows(list, 0), "Listen BV"));
        assertTrue(!rows(list, 0).contains("ShopTalk"));
    }

    @Test
    public void nearbyWithBluetoothOffAsksToTurnItOnThenRefreshes() throws Exception {
        // Bluetooth starts off so that the Nearby tab sends the user to the screen asking to turn
        // it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ExhibitorsActivity list = open(startApp(), "Exhibitors", ExhibitorsActivity.class);
        tap(list, "Nearby");
        AskBtOnActivity ask = waitForActivity(AskBtOnActivity.class, 20000);
        // meanwhile a beacon near Listen BV reached the backend: the refresh brings it
        backend.getStore().put("NearBy", new JSONObject().put("generatedId", 9).put("actionId", 1)
                .put("actionType", 2).put("itemId", 3).put("isVisible", true));
        // The dialog's positive button enables Bluetooth and finishes the asking screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(ask::isFinishing, 5000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The result is delivered to the list by hand, since Robolectric does not pass it back;
        // the list then refreshes its near-by rows from the backend, now including the row just
        // added.
        shadowOf(list).receiveResult(new Intent(list, AskBtOnActivity.class), shadowOf(ask).getResultCode(), null);
        runUntil(() -> Collections.frequency(texts(list), "Listen BV") == 2, 10000);
        assertEquals(2, Collections.frequency(texts(list), "Voicelab"));
    }

    @Test
    public void nearbyExhibitorsShowWithBluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ExhibitorsActivity list = open(startApp(), "Exhibitors", ExhibitorsActivity.class);
        tap(list, "Nearby");
        settle(1500);
        // only Voicelab carries a beacon's near-by row
        List<String> shown = texts(list);
        // With Bluetooth on, the near-by page fills without asking; an exhibitor counted twice
        // shows both in the full list and on the near-by page.
        assertEquals(shown.toString(), 2, Collections.frequency(shown, "Voicelab"));
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Listen BV"));
    }

    @Test
    public void exhibitorDetailsOpenTheFloorMap() {
        ExhibitorsActivity list = open(startApp(), "Exhibitors", ExhibitorsActivity.class);
        ExhibitorDetailsActivity details = open(list, "Listen BV", ExhibitorDetailsActivity.class);
        // The locations come as one text joined by a newline, which is why the tap label spells
        // out both.
        assertShows(details, "Listen BV", "Stand 12\nOnline booth", "+31201234503", "Voice", "Research on voice interfaces.", "Cloakroom");
        details.findViewById(R.id.youtube_start).performClick();
        runUntil(() -> texts(details).contains("vid0002"), 10000);
        // For this exhibitor the locations row leads straight to the floor map, while the one with
        // two stands gets a chooser screen.
        open(details, "Stand 12\nOnline booth", FloorMapActivity.class);
    }

    @Test
    public void reloadedDetailsKeepTheirLocationCount() {
        ExhibitorsActivity list = open(startApp(), "Exhibitors", ExhibitorsActivity.class);
        ExhibitorDetailsActivity details = open(list, "Listen BV", ExhibitorDetailsActivity.class);
        // a diff update reloads the screen in place
        details.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(details, BaseActivity.ACTION_DIFF_UPDATE)));
        settle(1500);
        open(details, "Stand 12\nOnline booth", FloorMapActivity.class);
    }

    @Test
    public void exhibitorWithSeveralLocationsLetsChooseOne() {
        ExhibitorsActivity list = open(startApp(), "Exhibitors", ExhibitorsActivity.class);
        ExhibitorDetailsActivity details = open(list, "Voicelab", ExhibitorDetailsActivity.class);
        open(details, "Stand 12\nStand 14", SelectLocationActivity.class);
    }

    @Test
    public void sponsorsOpenDetails() {
        SponsorsActivity list = open(startApp(), "Sponsors", SponsorsActivity.class);
        // Sponsors are grouped under their level headers.
        assertShows(list, "Gold partners", "Acme Voice", "Globex", "Silver partners", "Initech", "Filter");
        SponsorDetailsActivity details = open(list, "Globex", SponsorDetailsActivity.class);
        assertShows(details, "Globex", "+31207654322", "Partner desk", "Payments by voice.", "Commerce");
    }

    @Test
    public void homeSponsorFeedOpensASponsor() {
        MainActivity main = startApp();
        View logo = null;
        // The logo comes from whichever feed is visible; if both were, the later one in the array
        // wins, and firstClickable gives the first clickable leaf inside it.
        for (int id : new int[] {R.id.sponsor_feed, R.id.animated_sponsor_feed}) {
            View feed = main.findViewById(id);
            if (feed.getVisibility() == View.VISIBLE) {
                logo = firstClickable(feed);
            }
        }
        logo.performClick();
        SponsorDetailsActivity details = waitForActivity(SponsorDetailsActivity.class, 20000);
        settle(1500);
        assertShows(details, "Acme Voice");
    }

    @Test
    public void noveltiesOpenDetails() {
        NoveltyActivity list = open(startApp(), "Novelties", NoveltyActivity.class);
        assertShows(list, "Filter");
        NoveltyDetailsActivity details = open(list, "Talking shelf label", NoveltyDetailsActivity.class);
        assertShows(details, "Talking shelf label", "New this year", "Download report", "Voicelab", "Stand 12", "Commerce");
    }

    @Test
    public void visitedNoveltiesHaveTheirOwnPageThatGainsTheOnesSeen() {
        NoveltyActivity list = open(startApp(), "Novelties", NoveltyActivity.class);
        // Visited is a tab of the novelty pager whose page sits at index 3, the index rows reads
        // later.
        tap(list, "Visited");
        settle(1000);
        List<String> shown = texts(list);
        // the visited page shows the one novelty the backend marks visited, beside the full list
        assertEquals(shown.toString(), 2, Collections.frequency(shown, "Voice cash register"));
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Talking shelf label"));
        // a novelty whose details were seen counts as visited once the user is back
        NoveltyDetailsActivity details = open(list, "Talking shelf label", NoveltyDetailsActivity.class);
        details.onBackPressed();
        // The result the details screen set on back is delivered to the list by hand; the visited
        // page then gains the novelty just seen.
        shadowOf(list).receiveResult(new Intent(list, NoveltyDetailsActivity.class),
                shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        runUntil(() -> rows(list, 3).contains("Talking shelf label"), 10000);
    }

    @Test
    public void auctionsOpenTheExhibitor() {
        AuctionsListActivity list = open(startApp(), "Market", AuctionsListActivity.class);
        // The market list holds two auctions.
        assertEquals(2, list.<android.widget.ListView>findViewById(com.zalsano.emerceupdate2voice.R.id.list_view).getCount());
        AuctionDetails auction = open(list, "Demo speaker set", AuctionDetails.class);
        // Clicking the auction's image opens the details of the exhibitor offering it.
        auction.findViewById(com.zalsano.emerceupdate2voice.R.id.image).performClick();
        ExhibitorDetailsActivity details = waitForActivity(ExhibitorDetailsActivity.class, 20000);
        settle(1500);
        assertShows(details, "Voicelab");
    }

    @Test
    public void facilitiesOpenDetails() {
        FacilitiesActivity list = open(startApp(), "Facilities", FacilitiesActivity.class);
        // The facility is listed under its category tab, which is picked before its row is tapped.
        tap(list, "Services");
        settle(500);
        FacilityDetailsActivity details = open(list, "Cloakroom", FacilityDetailsActivity.class);
        assertShows(details, "Cloakroom", "Listen BV", "AI");
    }

    @Test
    public void touristInfoOpensDetailsAndItsMapFiltersByTags() {
        TouristInfoActivity list = open(startApp(), "Tourist info", TouristInfoActivity.class);
        tap(list, "Sights");
        settle(500);
        TouristInfoDetailsActivity details = open(list, "Rijksmuseum", TouristInfoDetailsActivity.class);
        assertShows(details, "Rijksmuseum", "Brochure");
        // the map holds a marker for each place; a checked tag keeps the places carrying it
        tap(list, "Map");
        runUntil(() -> markers(list).containsAll(Arrays.asList("Hotel Centraal", "Rijksmuseum", "Vondelpark")), 10000);
        // The tag dialog comes from the options menu; after saving, only the places carrying the
        // checked tag keep their markers.
        shadowOf(list).clickMenuItem(R.id.action_search_tags);
        Dialog tags = ShadowDialog.getLatestDialog();
        tapRow(tags, "AI");
        tags.findViewById(R.id.save).performClick();
        runUntil(() -> !markers(list).contains("Vondelpark"), 10000);
        assertTrue(markers(list).toString(), markers(list).contains("Rijksmuseum") && !markers(list).contains("Hotel Centraal"));
    }

    @Test
    public void floorMapShowsTheFirstFloorThenTheChosenOneHighlightedByTag() {
        FloorMapActivity map = open(startApp(), "Floor plan", FloorMapActivity.class);
        assertShows(map, "Ground floor");
        // isDataSet confirms the plan has its floor data before another floor is picked.
        PlanView plan = map.findViewById(R.id.floor_map_container);
        assertTrue(plan.isDataSet());
        // two buildings give two wheels: the first building's second floor
        map.findViewById(R.id.select_floor).performClick();
        Dialog floors = ShadowDialog.getLatestDialog();
        ViewGroup wheels = floors.findViewById(R.id.spinners_container);
        assertEquals(2, wheels.getChildCount());
        ((WheelVerticalView) wheels.getChildAt(1)).setCurrentItem(1);
        floors.findViewById(R.id.ok).performClick();
        // the tag menu shows once the floor's tags are found
        runUntil(() -> texts(map).contains("First floor") && map.findViewById(R.id.action_search_tags_for_floors) != null, 10000);
        map.findViewById(R.id.action_search_tags_for_floors).performClick();
        Dialog tags = ShadowDialog.getLatestDialog();
        tapRow(tags, "Voice");
        tags.findViewById(R.id.save).performClick();
        // only Listen BV carries Voice: its Stand 12 (location 4) alone is highlighted
        runUntil(() -> highlighted(plan).equals(Collections.singletonList(4L)), 10000);
    }

    @Test
    public void floorMapShapeSharedByTwoExhibitorsOffersBoth() {
        ExhibitorsActivity list = open(startApp(), "Exhibitors", ExhibitorsActivity.class);
        ExhibitorDetailsActivity details = open(list, "Listen BV", ExhibitorDetailsActivity.class);
        FloorMapActivity map = open(details, "Stand 12\nOnline booth", FloorMapActivity.class);
        PlanView plan = map.findViewById(R.id.floor_map_container);
        runUntil(plan::isDataSet, 10000);
        // Up to three taps are tried, stopping once the fragment tagged dialog exists; the
        // AssertionError runUntil raises on timeout is caught so the next attempt can run.
        for (int attempt = 0; attempt < 3 && map.getSupportFragmentManager().findFragmentByTag("dialog") == null; attempt++) {
            tapPlan(plan, 70, 210); // the centre of Stand 12's shape (20,160 to 120,260 on the plan)
            try {
                runUntil(() -> map.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
            } catch (AssertionError slow) {
                // the plan was redrawn meanwhile: tap again
            }
        }
        settle(500);
        LocationFilterDialog dialog = (LocationFilterDialog) map.getSupportFragmentManager().findFragmentByTag("dialog");
        List<String> shown = new ArrayList<>();
        collectTexts(dialog.getDialog().getWindow().getDecorView(), shown);
        // The shared shape offers both exhibitors in the dialog.
        assertTrue(shown.toString(), shown.contains("Listen BV") && shown.contains("Voicelab"));

        // a rotation or a restarted process brings the dialog back without its list: it closes
        Bundle state = new Bundle();
        // onSaveInstanceState is protected, so it is called through reflection to fill the bundle
        // a rotation would keep; a new screen is then built from the same intent and that state.
        ReflectionHelpers.callInstanceMethod(map, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        FloorMapActivity restored = Robolectric.buildActivity(FloorMapActivity.class, map.getIntent()).setup(state).get();
        settle(500);
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void searchByTagsListsTheTaggedItemsAndOpensOne() {
        SearchByTagsActivity search = open(startApp(), "Search by tags", SearchByTagsActivity.class);
        tap(search, "Voice");
        settle(1500);
        ListView results = search.findViewById(R.id.found_by_tags);
        // Index of the exhibitor result, left at -1 until one is found; the loop keeps the last
        // exhibitor and skips items that are not localizable models.
        int exhibitor = -1;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < results.getCount(); i++) {
            Object item = results.getItemAtPosition(i);
            if (item instanceof BaseLocalizableModel) {
                found.add(((BaseLocalizableModel) item).getTitle());
                if (item instanceof ExhibitorModel) {
                    exhibitor = i;
                }
            }
        }
        assertTrue(found.toString(), found.contains("Listen BV") && found.contains("Opening keynote"));
        assertTrue(found.toString(), !found.contains("Voicelab"));
        // performItemClick needs a row view, so the adapter builds one for that position whether
        // or not it is laid out.
        results.performItemClick(results.getAdapter().getView(exhibitor, null, results), exhibitor, results.getItemIdAtPosition(exhibitor));
        ExhibitorDetailsActivity details = waitForActivity(ExhibitorDetailsActivity.class, 20000);
        settle(1500);
        assertShows(details, "Listen BV");
    }

    /** The titles of the markers on the tourist map. */
    private static List<String> markers(TouristInfoActivity screen) {
        ViewPager pager = screen.findViewById(R.id.pager);
        List<String> texts = new ArrayList<>();
        // Page 2 of the pager holds the map, and the marker titles are the texts under its map
        // container.
        collectTexts(((FragmentPageAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.map_container), texts);
        return texts;
    }

    /** Taps the row of a dialog's list that shows the text, once the list shows it. */
    private static void tapRow(Dialog dialog, String text) {
        runUntil(() -> AppHost.findByText(dialog.getWindow().getDecorView(), text) != null, 5000);
        View row = AppHost.findByText(dialog.getWindow().getDecorView(), text);
        // Climbs to the view that is a direct child of the ListView, the row the list can give a
        // position for.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The locations whose shapes the plan highlights. */
    private static List<Long> highlighted(PlanView plan) {
        List<Long> ids = new ArrayList<>();
        // mItems is private to PlanView, so it is read through reflection; each selected item adds
        // its location id, in the items' order.
        for (PlanView.PlanItem item : ReflectionHelpers.<List<PlanView.PlanItem>>getField(plan, "mItems")) {
            if (item.isSelected()) {
                ids.add(item.getLocationId());
            }
        }
        return ids;
    }

    /** Taps the plan at a point of the floor's own coordinates, after drawing it as a screen would. */
    private static void tapPlan(PlanView plan, float planX, float planY) {
        // Drawing onto a bitmap the view's size lets the plan work out the scale and offset read
        // next, as it would when shown on screen.
        plan.draw(new Canvas(Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888)));
        float scale = ReflectionHelpers.<Number>getField(plan, "mScaleFactor").floatValue();
        // Plan coordinates map to view coordinates by scaling, then subtracting the pan offset:
        // with a scale of 2 and an offset of 40, plan x 70 becomes 70 × 2 − 40 = 100.
        float x = planX * scale - ReflectionHelpers.<Number>getField(plan, "mOffsetX").floatValue();
        float y = planY * scale - ReflectionHelpers.<Number>getField(plan, "mOffsetY").floatValue();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, reach the plan's touch handling as a
        // single tap.
        plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts of every row of a list screen's page, on screen or not. */
    private static List<String> rows(Activity screen, int page) {
        ViewPager pager = screen.findViewById(R.id.pager);
        ListView view = ((FragmentPageAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.list_view);
        List<String> texts = new ArrayList<>();
        // A ListView has child views only for rows on screen, so each row is built afresh from the
        // adapter by position, with no view to recycle.
        for (int i = 0; i < view.getCount(); i++) {
            collectTexts(view.getAdapter().getView(i, null, view), texts);
        }
        return texts;
    }

    /**
     * Depth-first, returns the first clickable view that is not a group; clickable groups are
     * searched into rather than returned, and null means none was found.
     */
    private static View firstClickable(View view) {
        if (view.isClickable() && !(view instanceof ViewGroup)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first, a parent before its children, so texts come in layout order; subclasses of
     * TextView such as buttons and edit fields count too.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
