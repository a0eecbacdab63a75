/*
 * Exercises the news screens in Robolectric against a backend started anew for each test. Tests
 * open the list from the home screen's News button. Where a feature must be switched on, they
 * change the backend's store or the app's settings beforehand. They then check what the pager's
 * pages show and the news rows in the local database. Pages are read through the pager adapter's
 * fragments, so a page can be checked without being on screen.
 */
package com.zalsano.emerceupdate2voice.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.emerceupdate2voice.AppHost;
import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.NewsActivity;
import com.zalsano.emerceupdate2voice.activities.ShareActivity;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.activities.NewsDetailsActivity;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.NewsModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import backend.BackendServer;

/**
 * News: the list with its favourites, tag filter and search, personal favourites fetched first,
 * and a news item's details, from the home screen's News button against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * The titles of the three news items the All page must show before any filter or search.
     */
    private static final String[] TITLES = {"Programme announced", "Early bird tickets", "New: voice shopping lab"};

    /**
     * Started in start and stopped in stop; two tests change rows of its store before the screens
     * load them.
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

    private NewsActivity openNews() {
        AppHost.tap(AppHost.startApp(), "News");
        NewsActivity news = AppHost.waitForActivity(NewsActivity.class, 30000);
        AppHost.settle(500);
        return news;
    }

    /**
     * Reads a news row by id straight from the database; the finally releases the helper so each
     * getHelper stays paired even when the query throws.
     */
    private NewsModel news(int id) throws Exception {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try {
            return helper.getNewsDAO().queryForId(id);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** Whether the page at that position of the screen's pager shows the text. */
    private static boolean pageShows(NewsActivity news, int position, String text) {
        return AppHost.findByText(page(news, position), text) != null;
    }

    /**
     * Takes the fragment at that position from the adapter and returns its root view; the tests
     * use 0 for all, 1 for favourites and 2 for the tag filter.
     */
    private static View page(NewsActivity news, int position) {
        ViewPager pager = (ViewPager) news.findViewById(R.id.pager);
        return ((FragmentPageAdapter) pager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void listsNewsWithFavouritesTagFilterAndSearch() throws Exception {
        NewsActivity news = openNews();
        assertTrue(AppHost.texts(news).containsAll(Arrays.asList("All", "Favorites", "Filter")));
        for (String title : TITLES) {
            assertTrue(pageShows(news, 0, title));
        }
        // No item is a favourite yet, so the favourites page shows its empty message.
        assertTrue(pageShows(news, 1, "Nothing to show"));

        AppHost.tap(news, "Filter");
        AppHost.settle(500);
        // The filter page shows its empty message until a tag is picked; picking one also turns
        // the tab label into Filter on and keeps only the tagged items.
        assertTrue(pageShows(news, 2, "Nothing found for the selected tags"));
        AppHost.tap(news, "Commerce");
        AppHost.settle(500);
        assertTrue(AppHost.texts(news).contains("Filter on"));
        assertTrue(pageShows(news, 2, "Early bird tickets"));
        assertFalse(pageShows(news, 2, "Programme announced"));

        AppHost.tap(news, "All");
        // Search is the options menu's action view; setQuery with false filters as the text
        // changes without submitting it.
        MenuItem search = shadowOf(news).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("lab", false);
        AppHost.settle(500);
        assertTrue(pageShows(news, 0, "New: voice shopping lab"));
        assertFalse(pageShows(news, 0, "Programme announced"));
        // Collapsing the search clears it and the full list returns.
        search.collapseActionView();
        AppHost.settle(500);
        assertTrue(pageShows(news, 0, "Programme announced"));
    }

    @Test
    public void personalFavouritesAreFetchedFirstForAnExternallyLoggedInUser() throws Exception {
        // The personal news flag on the backend and an externally logged-in user, both set before
        // the screen opens, make the list fetch the user's favourites first.
        backend.getStore().first("Config", "key", "personalNewsEnabled").put("value", "true");
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        settings.putInt("current_user_id", 1);
        settings.putString("user_token", "token-user-1");
        settings.putBoolean("externallyLoggedIn", true);

        NewsActivity news = openNews();

        // Items 1 and 2 come back as the user's backend favourites and item 3 does not; the All
        // page then lists only those two.
        assertTrue(news(1).isFavoriteSetFromBackEnd());
        assertTrue(news(2).isFavoriteSetFromBackEnd());
        assertFalse(news(3).isFavoriteSetFromBackEnd());
        assertTrue(pageShows(news, 0, "Programme announced"));
        assertTrue(pageShows(news, 0, "Early bird tickets"));
        assertFalse("only the user's own news", pageShows(news, 0, "New: voice shopping lab"));
    }

    @Test
    public void newsDetailsShowItsRowsAndTheFavouriteReachesTheList() throws Exception {
        NewsActivity news = openNews();
        AppHost.tap(news, "Programme announced");
        NewsDetailsActivity details = AppHost.waitForActivity(NewsDetailsActivity.class, 30000);
        AppHost.settle(1000);
        assertTrue(AppHost.texts(details).containsAll(Arrays.asList("Programme announced", "02 nov 2026",
                "Source", "Voice", "Brochure", "Add to favorites", "Share")));
        assertTrue("the YouTube preview", details.findViewById(R.id.youtube_start) != null);
        AppHost.tap(details, "Source");
        Intent web = shadowOf(details).getNextStartedActivity();
        // The Source row starts an intent whose URI holds the item's web address.
        assertTrue(web.toString(), web.toUri(0).contains("www.example.com/news/programme"));
        AppHost.tap(details, "Share");
        assertEquals(ShareActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // Marking a favourite writes it to the database at once and flips the button's label.
        AppHost.tap(details, "Add to favorites");
        assertTrue(news(1).isFavorite());
        assertTrue(AppHost.texts(details).contains("Remove from favorites"));
        // Robolectric does not hand the details screen's result back on its own, so the code and
        // intent it set on back are delivered to the list by hand.
        details.onBackPressed();
        shadowOf(news).receiveResult(new Intent(news, NewsDetailsActivity.class),
                shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        AppHost.tap(news, "Favorites");
        AppHost.settle(500);
        // The list screen is behind the details here and is not laid out again: read its list's rows.
        ListAdapter favourites = ((ListView) page(news, 1).findViewById(R.id.list_view)).getAdapter();
        // Exactly one favourite row, with item id 1, the one just marked.
        assertEquals(1, favourites.getCount());
        assertEquals(1, favourites.getItemId(0));
    }

    @Test
    public void plainTextNewsKeepsItsLineBreaks() throws Exception {
        // With HTML descriptions off, the details screen must turn the description's newline into
        // a line break in the HTML it loads.
        backend.getStore().first("Config", "key", "newsHtmlDescriptionEnabled").put("value", "false");
        backend.getStore().first("NewsLocalization", "generatedId", 5).put("localizedNewsFullDescription", "Line one\nLine two");

        AppHost.tap(openNews(), "New: voice shopping lab");
        NewsDetailsActivity details = AppHost.waitForActivity(NewsDetailsActivity.class, 30000);
        AppHost.settle(1000);

        WebView description = (WebView) details.findViewById(R.id.full_description_web_view);
        // The shadowed WebView records the data of its last loadDataWithBaseURL call; the
        // description text is its end, after the markup around it.
        String shown = shadowOf(description).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.endsWith(">Line one<br/>Line two"));
    }
}
