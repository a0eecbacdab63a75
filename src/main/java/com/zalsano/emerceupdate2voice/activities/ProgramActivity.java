/*
 * Runs a schedule screen with a bottom tab bar and a ViewPager holding up to three
 * ScheduleDaysFragment pages: full schedule, tag filters and favorites. It also holds a search
 * fragment that is shown only while the toolbar search field is open. onCreate builds the pages
 * from database config. Tab selections move the pager, and page changes check the matching tab,
 * which keeps the two in step. Results from the detail and tag-picker screens, adapter callbacks
 * and diff updates all lead to reload methods that refresh the list fragments and the search. Most
 * methods get the database helper through getHelperInternal and release it in a finally block.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentStatePageAdapter;
import com.zalsano.emerceupdate2voice.adapters.ScheduleCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.ScheduleSearchCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.ScheduleDaysFragment;
import com.zalsano.emerceupdate2voice.fragments.SchedulePageFragment;
import com.zalsano.emerceupdate2voice.fragments.ScheduleSearchFragment;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.tasks.FetchFavoriteSchedulesTask;
import com.zalsano.emerceupdate2voice.tasks.GetMeetingsTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ProgramActivity extends BaseActivity
        implements SchedulePageFragment.SchedulePageProcessorActivity,
        ScheduleSearchCursorAdapter.UpdateFragmentListener,
        ScheduleCursorAdapter.UpdateFragmentListener {

    /**
     * Request code for launching SelectTagsActivity from the filters tab; onActivityResult checks
     * for it.
     */
    public static final int REQUEST_SELECT_TAGS = 103;

    /**
     * Pager page indices. When tags are not visible, the filter page is never added, so favorites
     * sits at index FILTERS and index FAVORITES does not exist.
     */
    private final int FULL = 0,
            FILTERS = 1,
            FAVORITES = 2;

    /**
     * filterFragment stays null when tags are unavailable, so every use outside the filters tab
     * checks it for null.
     */
    private ScheduleDaysFragment fullFragment, filterFragment, favoritesFragment;

    private BottomNavigationView tabs;
    /**
     * The tab last checked by pagerListener. It is null until the first page change; in that case
     * the first menu item is unchecked instead.
     */
    private MenuItem previosMenuItem;
    private FragmentStatePageAdapter adapter;
    private ViewPager viewPager;

    /**
     * Set by updateSearchFragment and consumed when the search frame hides: favorites reload once,
     * then the flag is cleared.
     */
    private boolean favoriteChangedInSearch = false;

    private ScheduleSearchFragment searchFragment;
    private FragmentManager fragmentManager;
    private View searchEditFrame;
    /**
     * Visibility of the search edit frame as last seen by the layout listener. It is -1 until the
     * first layout pass, and updateSearch acts only while it equals VISIBLE.
     */
    private int currentSearchVisibility = -1;
    private SupportMenuItem searchItem;
    private ArrayList<BaseFragment> fragments;
    /**
     * Decides whether the filter page exists, and so which pager index the favorites page has.
     */
    private boolean tagsAvailable;
    /**
     * Taken from the intent extra and 0 when absent; the diff update skips its event availability
     * check when it is 0.
     */
    private int eventId;

    /**
     * Carries the favorites-fetch result into updateMeetings, so favorites reload even when the
     * meetings step reports no change.
     */
    private boolean needUpdateAfterFetchFavorites = false;

    @Override
    public int getContentViewId() {
        return R.layout.programs_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {

            int interactiveColor = LFUtils.getInteractiveColor(helper);
            int minutesInSchedule = ConfigUnits.getInt(helper, "calendarInitialTimeScale");

            // Two mutually exclusive states: selected tab text and icons take the configured
            // interactive color, and unselected ones are black.
            ColorStateList colorStates = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_selected},
                            new int[]{-android.R.attr.state_selected}
                    },
                    new int[]{
                            interactiveColor,
                            getResources().getColor(R.color.black)
                    }
            );

            eventId = getIntent().getIntExtra("event_id", 0);
            String title = getIntent().getStringExtra("title");
            // Falls back to the database title when the extra is missing or empty.
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(1, helper);
            }
            setTitle(title);

            tabs = (BottomNavigationView) findViewById(R.id.tabs);
            tabs.getMenu().findItem(R.id.full).setTitle(title);
            tabs.setItemTextColor(colorStates);
            tabs.setItemTextAppearanceActive(R.style.Tabs);
            tabs.setItemTextAppearanceInactive(R.style.Tabs);
            tabs.setItemIconTintList(colorStates);
            tabs.setItemIconSize(LFUtils.getPixelsFromDp(this, 18));
            tabs.setOnNavigationItemSelectedListener(tabsListener);

            // Pages are added in the order full, filters (optional), favorites, so list position
            // equals pager index.
            fragments = new ArrayList<>();
            fullFragment = ScheduleDaysFragment.newInstance(1007, eventId, minutesInSchedule);
            fragments.add(fullFragment);

            // Whether any tags are visible for this event decides if the filter page and tab
            // exist.
            tagsAvailable = helper.getPreparedQueries().tagsIsVisible(1, eventId,
                    Global.currentLanguage, false);
            if (tagsAvailable) {
                filterFragment = ScheduleDaysFragment.newInstance(1009, eventId, minutesInSchedule);
                fragments.add(filterFragment);

            } else {
                tabs.getMenu().findItem(R.id.filters).setVisible(false);
            }

            favoritesFragment = ScheduleDaysFragment.newInstance(1008, eventId, minutesInSchedule);
            fragments.add(favoritesFragment);

            adapter = new FragmentStatePageAdapter(getSupportFragmentManager(), fragments);
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(pagerListener);


            // These calendar-mode flags overwrite the true defaults. updateAllListFragments skips
            // any fragment that is in calendar mode.
            isCalendarView = ConfigUnits.getBoolean(helper, "scheduleCalendarView");
            isFavoritesCalendarView = ConfigUnits.getBoolean(helper, "myScheduleCalendarView");


            // The flag is stored even when the welcome message is empty, so the dialog can appear
            // at most once.
            if (!Settings.get().getBoolean("schedule_firsttime")) {
                String message = LabelsModel.getLabel(helper, "Schedule_Welcome_Message");

                if (!TextUtils.isEmpty(message)) {
                    new AlertDialog.Builder(this)
                            .setTitle(getIntent().getStringExtra("title"))
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }

                Settings.get().putBoolean("schedule_firsttime", true);

            }

            // The search fragment is added and then hidden at once. It stays attached, and the
            // layout listener in onCreateOptionsMenu only toggles its visibility.
            searchFragment = new ScheduleSearchFragment().setData(eventId);
            fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.fragment_container, searchFragment).commit();
            fragmentManager.beginTransaction().hide(searchFragment).commit();

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }


    /**
     * Called when the favorites tab is picked. With external favorites enabled, it fetches
     * favorites asynchronously first and then chains into updateMeetings with the result in
     * needUpdateAfterFetchFavorites; otherwise it goes straight to updateMeetings.
     */
    private void updateMeetingsAndFavorites() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (ConfigUnits.getBoolean(helper, "externalFavoritesEnabled")) {
                // Cleared before the fetch so that a stale true from an earlier run cannot force a
                // reload.
                needUpdateAfterFetchFavorites = false;
                new FetchFavoriteSchedulesTask(this, true) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        // Skips UI work on a dead activity. It parses as (SDK > 16 &&
                        // isDestroyed()) || isFinishing(), so isDestroyed is called only from API
                        // 17, where it exists.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && isDestroyed() || isFinishing()) {
                            return;
                        }

                        if (favoritesFragment != null) {
                            needUpdateAfterFetchFavorites = result;
                            updateMeetings();
                        }
                    }
                }.execute();

            } else {
                updateMeetings();

            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The result comes back in onActivityResult under REQUEST_DETAILS.
     */
    @Override
    public void onScheduleItemClicked(int id) {
        startActivityForResult(
                new Intent(ProgramActivity.this, ProgramDetailsActivity.class)
                        .putExtra("id", id)
                        .putExtra("title", getIntent().getStringExtra("title")),
                REQUEST_DETAILS);
    }

    @Override
    public void onLocationTitleClicked(int locationId) {
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            // The floor map opens only when timeline locations are disabled; otherwise the click
            // does nothing here.
            if (!ConfigUnits.getBoolean(helper, "scheduleTimelineLocationEnabled")) {
                ActivityUnits.openFloorMapActivity(this, locationId);
            }

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_DETAILS:
                // Reloads only when the details screen returned a result code equal to
                // REQUEST_DETAILS and set favorite_is_changed.
                if (resultCode == REQUEST_DETAILS && data.getBooleanExtra("favorite_is_changed", false)) {
                    // updateAllListFragments skips favorites in calendar mode, so that case is
                    // reloaded fully here.
                    if (isFavoritesCalendarView && favoritesFragment != null) {
                        favoritesFragment.loadData(-1);
                    }
                    updateAllListFragments((Date) data.getSerializableExtra("date"));
                    searchFragment.update();
                }
                break;
            case REQUEST_SELECT_TAGS: {
                SQLiteDataHelper helper = getHelperInternal(this);
                try {
                    // Same query as in the tab listener: the currently selected tags for action
                    // type 1 and this event.
                    Set<?> selectedTags = helper.getPreparedQueries().tagsByActionType(
                            1,
                            null,
                            null,
                            eventId,
                            Global.currentLanguage,
                            true,
                            false,
                            true
                    );

                    // When the user picked at least one tag, the filters tab and page become
                    // current.
                    if (!selectedTags.isEmpty()) {
                        tabs.setSelectedItemId(R.id.filters);
                        viewPager.setCurrentItem(FILTERS);
                    }

                } finally {
                    if (helper != null) {
                        releaseHelperInternal();
                    }
                }

                // This request is launched only from the filters tab, which is visible only when
                // filterFragment was created.
                filterFragment.loadData(-1);
                break;
            }
        }

        // After any result, a pending diff update from the base class triggers the full reload.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }

    }


    /**
     * Returns false, so BottomNavigationView does not mark the item itself. pagerListener checks
     * the tab once the page changes.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener tabsListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.full:
                    setSubTitle(null);
                    viewPager.setCurrentItem(FULL);
                    break;

                case R.id.filters:
                    setSubTitle(filterFragment.getSubTitle());

                    SQLiteDataHelper helper = getHelperInternal(ProgramActivity.this);

                    try {
                        Set<?> selectedTags = helper.getPreparedQueries().tagsByActionType(
                                1,
                                null,
                                null,
                                eventId,
                                Global.currentLanguage,
                                true,
                                false,
                                true
                        );

                        // With no tags selected yet, the tag picker opens; the pager still moves
                        // to the filter page behind it.
                        if (selectedTags.isEmpty()) {
                            startActivityForResult(new Intent(ProgramActivity.this,
                                    SelectTagsActivity.class)
                                    .putExtra("action_type", 1)
                                    .putExtra("event_id", eventId), REQUEST_SELECT_TAGS);
                        }
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }

                    viewPager.setCurrentItem(FILTERS);
                    break;

                case R.id.favorites:
                    SQLiteDataHelper myHelper = getHelperInternal(ProgramActivity.this);
                    try {
                        setSubTitle(null);
                        updateMeetingsAndFavorites();
                        // Without a filter page, favorites is index 1: for example, tagsAvailable
                        // false gives FILTERS, which is 1.
                        viewPager.setCurrentItem(tagsAvailable ? FAVORITES : FILTERS);
                    } finally {
                        if (myHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
            }

            return false;
        }
    };

    /**
     * Keeps the checked tab in step with the visible page, including swipes that bypass
     * tabsListener.
     */
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {

        // This method will be invoked when a new page becomes selected.
        @Override
        public void onPageSelected(int position) {

            if (previosMenuItem != null) {
                previosMenuItem.setChecked(false);
            } else {
                tabs.getMenu().getItem(0).setChecked(false);
            }

            // Positions are only 0 to 2, so one of the cases always assigns a real menu id.
            int menuItemId = 0;

            switch (position) {
                case FULL:
                    menuItemId = R.id.full;
                    break;

                // For example, with tagsAvailable false, position 1 falls through to the favorites
                // tab.
                case FILTERS:
                    if (tagsAvailable) {
                        menuItemId = R.id.filters;
                        break;
                    }

                    // Without the filters tab, page 1 is the favorites page
                case FAVORITES:
                    menuItemId = R.id.favorites;
                    break;
            }

            tabs.getMenu().findItem(menuItemId).setChecked(true);
            previosMenuItem = tabs.getMenu().findItem(menuItemId);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.program_activity, menu);

        // Cast to SupportMenuItem to reach setOnActionExpandListener.
        searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);

        searchView.setOnQueryTextListener(onQueryTextListener);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search clears the results by passing a null query.
                updateSearch(null);
                return true;
            }
        });

        // The edit frame's visibility tells whether search is open; the listener below watches it.
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);

        // Shows the search fragment while the search field is visible, hides it otherwise
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Per-listener memory of the last handled visibility. -1 makes the first layout pass
            // act.
            int oldVisibility = -1;

            @Override
            @SuppressLint("WrongConstant")
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        fragmentManager.beginTransaction()
                                .show(searchFragment)
                                .commit();
                        // Tabs are hidden while searching so the search results fill the screen.
                        tabs.setVisibility(View.GONE);
                    } else {
                        fragmentManager.beginTransaction()
                                .hide(searchFragment)
                                .commit();
                        updateProgressBarVisibility(false);
                        tabs.setVisibility(View.VISIBLE);

                        // Favorites changed from search results are reloaded only once the search
                        // closes, not on each change.
                        if (favoriteChangedInSearch) {
                            if (favoritesFragment != null) {
                                favoritesFragment.loadData(-1);
                            }
                            favoriteChangedInSearch = false;
                        }
                    }
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Queries are ignored unless the search frame is visible, including before the first layout
     * pass, when visibility is -1.
     */
    private void updateSearch(String query) {
        if (currentSearchVisibility == View.VISIBLE) {
            searchFragment.updateSearch(query);
        }
    }

    /**
     * Callback from the search adapter. The favorites reload is deferred through
     * favoriteChangedInSearch, while list fragments update now.
     */
    @Override
    public void updateSearchFragment(Date date) {
        searchFragment.update();
        favoriteChangedInSearch = true;
        updateAllListFragments(date);
    }

    /**
     * Callback from the schedule adapter: list fragments are refreshed first, then the search
     * results.
     */
    @Override
    public void updateListFragments(Date date) {
        updateAllListFragments(date);
        searchFragment.update();
    }


    /**
     * Only list-mode fragments are updated here: full and filter by date, and favorites at its
     * current page. Calendar-mode favorites are reloaded by callers.
     */
    private void updateAllListFragments(Date date) {
        if (!isCalendarView && fullFragment != null) {
            fullFragment.updateFragmentByDate(date);
        }

        if (!isFavoritesCalendarView && favoritesFragment != null) {
            favoritesFragment.loadData(favoritesFragment.getCurrentItem());
        }

        if (filterFragment != null) {
            filterFragment.updateFragmentByDate(date);
        }
    }


    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String query) {
            // While the search frame is GONE, empty queries are not forwarded.
            if (currentSearchVisibility == View.GONE) {
                if (!TextUtils.isEmpty(query)) {
                    updateSearch(query);
                }
            } else {
                updateSearch(query);
            }

            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returns false so the SearchView applies its default submit handling.
            return false;
        }
    };

    /**
     * Defaults stay true until onCreate reads the config values.
     */
    private boolean isCalendarView = true;
    private boolean isFavoritesCalendarView = true;


    /**
     * With invitations enabled and a current user (id not -1), it fetches meetings asynchronously
     * and reloads favorites afterwards. Otherwise it reloads favorites only when the favorites
     * fetch asked for it.
     */
    private void updateMeetings() {

        final SQLiteDataHelper helper = getHelperInternal(this);
        try {
            int currentUserId = UsersUtils.getCurrentUserId();

            if (ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled") && currentUserId != -1) {
                final CustomProgressDialog progress = new CustomProgressDialog(this);
                progress.setCancelable(true);

                new GetMeetingsTask(this) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        // isDestroyed() is available from API 17
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && isDestroyed() || isFinishing()) {
                            return;
                        }

                        if (favoritesFragment != null) {
                            // For example, meetings unchanged (false) but favorites fetched (true)
                            // still reloads.
                            if (result || needUpdateAfterFetchFavorites) {
                                favoritesFragment.loadData(-1);
                            }
                        }

                        // The dismiss is skipped when the activity is finishing, because of the
                        // early return above.
                        progress.dismiss();
                    }

                }.execute();
            } else {
                if (favoritesFragment != null && needUpdateAfterFetchFavorites) {
                    favoritesFragment.loadData(-1);
                }
            }

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }


    /**
     * Reloads the schedule fragments after a diff update, or leaves the module
     * when the current event is no longer available.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        // Base-class flag; onPostExecute acts only while it is still true.
        diffUpdateRun = true;
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The background thread takes its own helper from OpenHelperManager instead of
                // getHelperInternal.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(ProgramActivity.this, SQLiteDataHelper.class);
                try {
                    // Three outcomes: null means the event is no longer available, true means no
                    // tags are selected, and false means some tags are selected.
                    if (eventId != 0 && !helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                        return null;
                    }
                    return helper.getPreparedQueries().tagsByActionType(
                            1,
                            null,
                            null,
                            eventId,
                            Global.currentLanguage,
                            true,
                            false,
                            true).isEmpty();
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    // The event is gone, so the app navigates to the module for action type 27
                    // with clear_top_flag set.
                    if (result == null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ProgramActivity.this, "", bundle);
                    } else {
                        fullFragment.loadData(-1);

                        // The filter page is reloaded only when the query found no selected tags.
                        if (filterFragment != null && result) {
                            filterFragment.loadData(-1);
                        }

                        if (favoritesFragment != null) {
                            favoritesFragment.loadData(-1);
                        }

                        // Search results are refreshed last, after all pages have reloaded.
                        searchFragment.update();
                    }
                }
            }
        }.execute();
    }
}
