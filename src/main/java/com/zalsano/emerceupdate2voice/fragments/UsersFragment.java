/*
 * Shows a searchable list of users with section headers, and lets the user sort, group and filter
 * it from the options menu. Menu actions and search text only change fields: the query, the sort
 * order, one active filter and the favorites flag. Each change then restarts loader 0, whose
 * worker reads those fields to build the users cursor; onLoadFinished hands that cursor to the
 * cursor adapter, which a section adapter wraps to draw pinned headers. A background task fills
 * the filter submenus from values found in the users data. setData must run before the fragment is
 * attached, and its values survive recreation through the saved bundle.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ChatActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.activities.UsersFilterActivity;
import com.zalsano.emerceupdate2voice.adapters.UsersCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.CommonCursorLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;
import com.zalsano.emerceupdate2voice.widgets.dialogs.SelectTagsWithGroupsDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class UsersFragment extends BaseFragment {

    /**
     * FULL lists users limited by usersIDs. FAVORITES makes the query favorites-only when the
     * fragment is not in the networking module. FILTERS limits the list to the users matched by
     * the selected tags instead of usersIDs.
     */
    public enum Mode {FULL, FAVORITES, FILTERS}
    /**
     * Bundle key for the user id set; also sent as an extra to UsersFilterActivity.
     */
    public static final String ARG_IDS = "ids";
    public static final String ARG_USERS_MODULE = "users_module";
    /**
     * Request code for UsersFilterActivity; that activity is started through the host activity, so
     * the result arrives there and not in this fragment.
     */
    public static final int FILTERS = 1007;

    private final String SORT_BY_NAME = MMUserModel.ORDER_BY_CURRENT_NAME;
    private final String SORT_BY_FIRST_NAME = MMUserModel.ORDER_BY_FIRST_NAME;
    /**
     * Expands to "CASE WHEN (company IS NULL or company = '') THEN 2 ELSE 1 END ASC, company
     * COLLATE LOCALIZED, " followed by the current-name order. Rows with no company get key 2, so
     * they sort after every row with a company; ties are then broken by name.
     */
    private final String SORT_BY_COMPANY = String.format(
            "CASE WHEN (%1$s IS NULL or %1$s = '') THEN 2 ELSE 1 END ASC, %1$s COLLATE LOCALIZED, %2$s",
            "company", MMUserModel.ORDER_BY_CURRENT_NAME);

    /**
     * Wraps mNetworkingUsersAdapter and inserts header rows; a new one is built each time the
     * grouping changes.
     */
    private SimpleSectionAdapter<Cursor> mSectionAdapter;
    private UsersCursorAdapter mNetworkingUsersAdapter;
    private PinnedSectionListView pinnedListView;
    private Mode mode = Mode.FULL;
    /**
     * Visibility of the search edit frame as last seen by the layout listener; it stays -1 until
     * the first layout pass after the menu is built.
     */
    private int currentSearchVisibility = -1;
    /**
     * -1 means there is no current user, and invitations and scores are then turned off.
     */
    private int currentUserId = -1;
    private int listHeaderColor;
    /**
     * groupBy and sortOrder are changed together in updateGroupBy, so the section headers always
     * match the row order.
     */
    private GroupCriteria groupBy = GroupCriteria.NAME;
    private String sortOrder = null;
    /**
     * null means no search; "%" is set by show-all and favorites; typed text becomes "%text%".
     */
    private String currentQuery;

    /**
     * At most one of these four is non-null at a time, because every filter listener calls
     * clearAllFilters before it sets its own field.
     */
    private String locationFilter = null;
    private String positionFilter = null;
    private String expertiseFilter = null;
    private String sectorFilter = null;
    private boolean inviteEnabled = false;
    private boolean scoreEnabled = false;
    private boolean favoritesOnly = false;
    private boolean showAllEnabled = false;
    private TextView emptyView;
    private boolean isNetworkingModule = true;
    private boolean filtersEnabled = false;
    private String filterTitle;
    private boolean isTagsAvailable;
    /**
     * Limits the users outside FILTERS mode, and is passed to the tag and filter queries.
     */
    private HashSet usersIDs = new HashSet();
    private String subTitle;

    /**
     * Must be called before the fragment is attached; otherwise the defaults FULL, networking
     * module and an empty id set are used. Returns this so it can be chained after the
     * constructor.
     */
    public UsersFragment setData(Mode mode, boolean isNetworkingModule, HashSet usersIDs) {
        this.mode = mode;
        this.isNetworkingModule = isNetworkingModule;
        this.usersIDs = usersIDs;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never be called and none of the sort, filter or
        // search items would appear.
        setHasOptionsMenu(true);

        // After recreation, the values from setData come back from onSaveInstanceState and replace
        // the field defaults.
        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.get("mode");
            isNetworkingModule = savedInstanceState.getBoolean(ARG_USERS_MODULE);
            usersIDs = (HashSet) savedInstanceState.getSerializable(ARG_IDS);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        // Mode is an enum and therefore serializable; it is stored under its own literal key.
        bundle.putSerializable("mode", mode);
        bundle.putSerializable(ARG_IDS, usersIDs);
        bundle.putBoolean(ARG_USERS_MODULE, isNetworkingModule);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pinned_list_activity, container, false);

        pinnedListView = (PinnedSectionListView) rootView.findViewById(R.id.list_view);
        pinnedListView.setOnItemClickListener(onItemClickListener);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        // Starts visible; onLoadFinished hides it once the cursor has at least one row.
        emptyView.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The helper is held only for these config reads and is always released in finally, even
        // when a query throws.
        SQLiteDataHelper helper = getHelperInternal();
        try {
            showAllEnabled = ConfigUnits.getBoolean(helper, "networkingShowAllUsersEnabled");
            listHeaderColor = LFUtils.getListHeaderColor(helper, 0);
            pinnedListView.setShadowColor(listHeaderColor);
            currentUserId = UsersUtils.getCurrentUserId();
            // Both options need a known current user, so they stay off when the id is -1.
            inviteEnabled = ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled") && currentUserId != -1;
            scoreEnabled = ConfigUnits.getBoolean(helper, "scoreEnabled") && currentUserId != -1;
            // The title of the tag-search menu item comes from the LF record with id 103.
            filterTitle = helper.getLFDAO().queryForId(LFModel.BUTTON_TAGS).getTitle();
            // Computed here, before the menu exists, because onCreateOptionsMenu uses it to decide
            // whether the tag-search item is visible.
            isTagsAvailable = helper.getPreparedQueries().tagsByActionType(62, usersIDs, null, 0, Global.currentLanguage, false, false, false).size() != 0;
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Matches the default groupBy of NAME, so the first sections and the row order agree.
        sortOrder = SORT_BY_NAME;

        // The adapter starts with no cursor; rows appear only when the loader delivers one.
        mNetworkingUsersAdapter = new UsersCursorAdapter(getActivity(), null, currentUserId, chatClickListener, inviteEnabled, scoreEnabled, true);
        mSectionAdapter = new SimpleSectionAdapter<>(getActivity(), mNetworkingUsersAdapter, R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(mSectionAdapter);
        // initLoader reuses an existing loader with id 0 if there is one. Every later change calls
        // restartLoader with the same id and callbacks.
        getLoaderManager().initLoader(0, null, mLoaderCallbacks);
    }

    /**
     * Set in onCreateOptionsMenu and read by its layout listener.
     */
    private View searchEditFrame;
    private SupportMenuItem searchItem;
    private MenuItem filterItem;
    private MenuItem filtersItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.users, menu);

        filterItem = menu.findItem(R.id.action_search_tags);
        // The tag-search item appears only in FILTERS mode, and only when tags were found in
        // onActivityCreated.
        filterItem.setVisible(isTagsAvailable && mode == Mode.FILTERS);
        filterItem.setTitle(filterTitle);
        filtersItem = menu.findItem(R.id.action_filters);
        // Hidden here; MenuFilterLoaderTask shows it once filter values were found.
        filtersItem.setVisible(false);
        filtersItem.setTitle(getString(R.string.filter));

        searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);

        searchView.setOnQueryTextListener(onQueryTextListener);
        // Collapsing the search clears the query and reloads. Both handlers return true so the
        // action view really expands and collapses.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                updateSearch(null);
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;  // Return true to expand action view
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Watches every layout pass but acts only when the frame's visibility changes, which
        // oldVisibility tracks. When the frame stops being visible, the host activity's progress
        // bar is hidden. The value is also stored for onQueryTextChange.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;

            @SuppressLint("WrongConstant")
            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility != View.VISIBLE) {
                        ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
                    }
                }
            }
        });

        // The show-all item depends on the config flag read in onActivityCreated, and the
        // favorites item on the module flag.
        menu.findItem(R.id.action_filter_show_all).setVisible(showAllEnabled);
        menu.findItem(R.id.action_sort).setVisible(true);
        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortFirstName = menu.findItem(R.id.action_sort_first_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);
        menu.findItem(R.id.action_filter_show_favorites).setVisible(isNetworkingModule);

        // The menu can be rebuilt, so the check mark is set again from groupBy to match the
        // current grouping.
        switch (groupBy) {
            case NAME:
                menuSortName.setChecked(true);
                break;
            case FIRST_NAME:
                menuSortFirstName.setChecked(true);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
        }

        // Fills the location, position, expertise and sector submenus asynchronously; the rest of
        // the menu is ready before they are filled.
        if (isNetworkingModule || mode == Mode.FULL) {
            new MenuFilterLoaderTask(menu).execute();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    private MenuItem menuSortName;
    private MenuItem menuSortFirstName;
    private MenuItem menuSortCompany;

    /**
     * Each submenu item's title is the value to filter by, so the title is copied straight into
     * the matching filter field.
     */
    private MenuItem.OnMenuItemClickListener mOnPositionFilterMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            clearAllFilters();
            positionFilter = menuItem.getTitle().toString();
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
            return true;
        }
    };

    private MenuItem.OnMenuItemClickListener mOnLocationFilterMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            clearAllFilters();
            locationFilter = menuItem.getTitle().toString();
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
            return true;
        }
    };

    private MenuItem.OnMenuItemClickListener mOnSectorFilterMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            clearAllFilters();
            sectorFilter = menuItem.getTitle().toString();
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
            return true;
        }
    };

    private MenuItem.OnMenuItemClickListener mOnExpertiseFilterMenuItemListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            clearAllFilters();
            expertiseFilter = menuItem.getTitle().toString();
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
            return true;
        }
    };

    /**
     * Also ends favorites-only, so picking any filter leaves the favorites view. currentQuery and
     * the sort order are kept.
     */
    private void clearAllFilters() {
        favoritesOnly = false;
        positionFilter = null;
        locationFilter = null;
        expertiseFilter = null;
        sectorFilter = null;
    }

    /**
     * Holds the four sorted value sets produced by MenuFilterLoaderTask for its onPostExecute.
     */
    class MenuLoaderResult {
        private Set<String> locations;
        private Set<String> positions;
        private Set<String> sectors;
        private Set<String> expertise;

        public MenuLoaderResult(Set<String> locations, Set<String> positions, Set<String> sectors, Set<String> expertise) {
            this.locations = locations;
            this.positions = positions;
            this.sectors = sectors;
            this.expertise = expertise;
        }

        public Set<String> getLocations() {
            return locations;
        }

        public Set<String> getPositions() {
            return positions;
        }

        public Set<String> getSectors() {
            return sectors;
        }

        public Set<String> getExpertise() {
            return expertise;
        }
    }

    /**
     * Reads the distinct filter values in doInBackground, then rebuilds the four filter submenus
     * on the UI side in onPostExecute.
     */
    private class MenuFilterLoaderTask extends BaseAsyncTask<MenuLoaderResult> {

        private Menu mMenu;

        private MenuFilterLoaderTask(Menu menu) {
            super(UsersFragment.this.getActivity(), false);
            mMenu = menu;
        }

        @Override
        protected MenuLoaderResult doInBackground(Void... voids) {

            // TreeSets built with this comparator sort values ignoring case and treat "Sales" and
            // "sales" as one entry; the spelling seen first is kept.
            Comparator<String> ignoreCase = new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            };

            Set<String> locations = new TreeSet<>(ignoreCase);
            Set<String> positions = new TreeSet<>(ignoreCase);
            Set<String> sectors = new TreeSet<>(ignoreCase);
            Set<String> expertise = new TreeSet<>(ignoreCase);

            // Uses the fragment's own helper, which is released in finally.
            SQLiteDataHelper helper = UsersFragment.this.getHelperInternal();
            Cursor cursor = null;
            try {
                String[] columns = new String[]{"position", "company", "sector", "expertiseShort"};
                // The "company" column fills the locations set; position, sector and
                // expertiseShort fill the others.
                cursor = helper.getPreparedQueries().getNetworkingUsersFiltersData(currentUserId, usersIDs, columns);
                // An empty cursor skips the loop and returns four empty sets.
                if (cursor.moveToFirst()) {
                    do {
                        String location = cursor.getString(cursor.getColumnIndex("company"));
                        String position = cursor.getString(cursor.getColumnIndex("position"));
                        String sector = cursor.getString(cursor.getColumnIndex("sector"));
                        String expertiseStr = cursor.getString(cursor.getColumnIndex("expertiseShort"));
                        if (isFilterNotEmpty(location)) {
                            locations.add(location);
                        }
                        if (isFilterNotEmpty(position)) {
                            positions.add(position);
                        }
                        if (isFilterNotEmpty(sector)) {
                            // Sector and expertise values may hold several entries joined by " +
                            // ", so they are split; location and position values are added whole.
                            analiseAndAddFilters(sector, sectors);
                        }
                        if (isFilterNotEmpty(expertiseStr)) {
                            analiseAndAddFilters(expertiseStr, expertise);
                        }
                    } while (cursor.moveToNext());
                }
                return new MenuLoaderResult(locations, positions, sectors, expertise);
            } finally {
                // Closes the cursor whether the loop finished or threw.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                if (helper != null) {
                    UsersFragment.this.releaseHelperInternal();
                }
            }
        }

        /**
         * Rejects null, blank or whitespace-only values, and "n/a" in any case.
         */
        private boolean isFilterNotEmpty(String sector) {
            return sector != null && !TextUtils.isEmpty(sector.trim()) && !sector.equalsIgnoreCase("n/a");
        }

        // Splits values joined with " + " into separate filter entries
        private void analiseAndAddFilters(String sector, Set<String> sectorsSet) {
            // Example: "Retail + Finance + " adds "Retail", then "Finance". The remainder is then
            // "", which the trim check skips. Pieces before a separator are added as they are,
            // without that check.
            if (sector.contains(" + ")) {
                int indexOfPlus;
                do {
                    indexOfPlus = sector.indexOf(" + ");
                    String s = sector.substring(0, indexOfPlus);
                    sector = sector.substring(indexOfPlus + 3, sector.length());
                    sectorsSet.add(s);
                } while (sector.contains(" + "));
                if (!TextUtils.isEmpty(sector.trim())) {
                    sectorsSet.add(sector);
                }
            } else {
                // No separator, so the whole value becomes one entry.
                sectorsSet.add(sector);
            }
        }

        @Override
        protected void onPostExecute(MenuLoaderResult result) {
            super.onPostExecute(result);
            // With a null result the submenus stay as they were, but the filter item below is
            // still shown.
            if (result != null) {
                MenuItem menuItem = mMenu.findItem(R.id.action_filter_location);
                if (menuItem != null) {
                    // filtersEnabled only ever turns from false to true here; it never goes back
                    // to false.
                    filtersEnabled = filtersEnabled || !result.getLocations().isEmpty();
                    // The submenu is cleared before refilling, so running the task again does not
                    // add the same entries twice.
                    menuItem.getSubMenu().clear();
                    // A submenu with no values is hidden instead of shown empty.
                    menuItem.setVisible(!result.getLocations().isEmpty());
                    for (String location : result.getLocations()) {
                        menuItem.getSubMenu().add(location).setOnMenuItemClickListener(mOnLocationFilterMenuItemListener);
                    }
                }

                menuItem = mMenu.findItem(R.id.action_filter_position);
                if (menuItem != null) {
                    filtersEnabled = filtersEnabled || !result.getPositions().isEmpty();
                    menuItem.getSubMenu().clear();
                    menuItem.setVisible(!result.getPositions().isEmpty());
                    for (String position : result.getPositions()) {
                        menuItem.getSubMenu().add(position).setOnMenuItemClickListener(mOnPositionFilterMenuItemListener);
                    }
                }

                menuItem = mMenu.findItem(R.id.action_filter_expertise);
                if (menuItem != null) {
                    filtersEnabled = filtersEnabled || !result.getExpertise().isEmpty();
                    menuItem.getSubMenu().clear();
                    menuItem.setVisible(!result.getExpertise().isEmpty());
                    for (String expertise : result.getExpertise()) {
                        menuItem.getSubMenu().add(expertise).setOnMenuItemClickListener(mOnExpertiseFilterMenuItemListener);
                    }
                }

                menuItem = mMenu.findItem(R.id.action_filter_sector);
                if (menuItem != null) {
                    filtersEnabled = filtersEnabled || !result.getSectors().isEmpty();
                    menuItem.getSubMenu().clear();
                    menuItem.setVisible(!result.getSectors().isEmpty());
                    for (String sector : result.getSectors()) {
                        menuItem.getSubMenu().add(sector).setOnMenuItemClickListener(mOnSectorFilterMenuItemListener);
                    }
                }
            }
            // The parent filter item is always made visible at the end, even when every submenu is
            // hidden.
            MenuItem menuItem = mMenu.findItem(R.id.action_filter);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
            if (filtersItem != null) {
                filtersItem.setVisible(filtersEnabled);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter_show_all:
                clearAllFilters();
                // Show-all sets the query to "%" instead of null, and it clears every filter.
                currentQuery = "%";
                getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                return true;
            case R.id.action_filter_cancel:
                // Cancel removes the query and all filters, which returns the list to its
                // unsearched state.
                currentQuery = null;
                clearAllFilters();
                getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                return true;
            case R.id.action_filter_show_favorites:
                clearAllFilters();
                currentQuery = "%";
                // Order matters: clearAllFilters resets favoritesOnly, so it must be set to true
                // after the clear.
                favoritesOnly = true;
                getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                return true;
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                return true;
            case R.id.action_sort_first_name:
                updateGroupBy(GroupCriteria.FIRST_NAME);
                return true;
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                return true;
            case R.id.action_filters:
                // Passes the current id set so the filter screen works on the same users.
                getActivity().startActivityForResult(new Intent(getActivity(), UsersFilterActivity.class).putExtra(UsersFragment.ARG_IDS, usersIDs), FILTERS);
                return true;
            case R.id.action_search_tags:
                selectTags();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until onActivityCreated has built both adapters and the inherited activity
     * field is set; otherwise it reloads with the current fields.
     */
    public void update() {
        if (mNetworkingUsersAdapter == null || mSectionAdapter == null || activity == null) {
            return;
        }
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }

    /**
     * The query is stored even when no activity is attached, so the next load still uses it.
     */
    private void updateSearch(String s) {
        if (!TextUtils.isEmpty(s)) {
            currentQuery = "%" + s + "%";
        } else {
            currentQuery = null;
        }
        if (activity == null) {
            return;
        }
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }

    private void updateGroupBy(GroupCriteria groupCriteria) {
        // Selecting the current grouping again does nothing. Calls made before the adapters exist
        // are also ignored.
        if (groupBy == groupCriteria || mNetworkingUsersAdapter == null || mSectionAdapter == null) {
            return;
        }
        groupBy = groupCriteria;

        // Each case sets the check mark, the SQL order and a sectionizer that reads the same
        // column the rows are sorted by.
        switch (groupCriteria) {
            case NAME:
                menuSortName.setChecked(true);
                sortOrder = SORT_BY_NAME;
                mSectionAdapter = new SimpleSectionAdapter<>(getActivity(), mNetworkingUsersAdapter, R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);
                break;
            case FIRST_NAME:
                menuSortFirstName.setChecked(true);
                sortOrder = SORT_BY_FIRST_NAME;
                mSectionAdapter = new SimpleSectionAdapter<>(getActivity(), mNetworkingUsersAdapter, R.layout.list_header, R.id.title, firstNameSectionizer, listHeaderColor, R.id.divider, false);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
                sortOrder = SORT_BY_COMPANY;
                mSectionAdapter = new SimpleSectionAdapter<>(getActivity(), mNetworkingUsersAdapter, R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider, false);
                break;
        }
        // The list is given the new section adapter before the reload, so the new cursor goes
        // through the new sectionizer.
        pinnedListView.setAdapter(mSectionAdapter);
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View v, int position, final long id) {

            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            // Passes on the event id and title from the host activity's intent; the event id
            // defaults to 0 when it is missing.
            intent.putExtra("event_id", getActivity().getIntent().getIntExtra("event_id", 0));
            // The adapter's row id is the user id, narrowed to int.
            intent.putExtra("user_id", (int) id);
            intent.putExtra("current_user_from_list", true);
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            // A shared-element transition named "image" is used only when the row's image is shown
            // and the platform is Jelly Bean or later.
            if (v.findViewById(R.id.image).getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(),
                                v.findViewById(R.id.image),
                                "image"
                        ).toBundle());
            } else {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
            }
        }
    };

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returns false so SearchView handles submit its own way; the list is already filtered
            // on every text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Empty text while the search frame is not visible is ignored, so no reload happens.
            // Clearing on collapse is handled by onMenuItemActionCollapse.
            if (currentSearchVisibility != View.VISIBLE && TextUtils.isEmpty(newText)) {
                return true;
            }
            updateSearch(newText);
            return true;
        }
    };

    /**
     * Groups by the first letter of last_name, and uses full_name when the last name is empty. For
     * example, "van Dijk" falls under "V".
     */
    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            if (TextUtils.isEmpty(lastName)) {
                lastName = cursor.getString(cursor.getColumnIndex("full_name"));
            }
            // Rows with no usable name get the header "".
            return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
        }
    };

    private Sectionizer<Cursor> firstNameSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            return TextUtils.isEmpty(firstName) ? "" : String.valueOf(firstName.charAt(0)).toUpperCase();
        }
    };

    /**
     * Rows with no company get the "" header; SORT_BY_COMPANY places them last, so that section
     * comes at the end.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String company = cursor.getString(cursor.getColumnIndex("company"));
            return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CommonCursorLoader(getActivity(), args, new CommonCursorLoader.CursorLoaderWorker() {
                @Override
                public Cursor loadCursor(Context context, Bundle args) {
                    // The worker opens its own helper from the context it is given and releases it
                    // in finally.
                    SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                    Cursor cursor = null;

                    try {
                        boolean allUserTags = false;
                        HashSet usersFiltered = null;

                        // In FILTERS mode the worker works out which tag ids and users the
                        // selected tags match, and sets subTitle as it goes.
                        if (mode == Mode.FILTERS) {
                            cursor = helper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, true, false);
                            // Whether tag groups exist changes how both tag queries below are run.
                            boolean isTagGroups = cursor.getCount() > 0;

                            Set<Integer> tagIds = helper.getPreparedQueries().tagsByActionType(62, null, null, 0, Global.currentLanguage, true, false, false, null, isTagGroups);
                            // An empty tag set is passed on as the allUserTags flag.
                            allUserTags = tagIds.isEmpty();
                            if (allUserTags) {
                                subTitle = null;
                            }

                            // The first tag-group cursor is closed before the variable is reused;
                            // the second one is closed in finally.
                            cursor.close();
                            cursor = helper.getPreparedQueries().getTagGroups(Global.currentLanguage, tagIds, true, false);

                            usersFiltered = (HashSet) helper.getPreparedQueries().tagsByActionType(62, null, null, 0, Global.currentLanguage, true, true, false, null, isTagGroups);
                            // subTitle is set during loading and later read by getSubTitle and
                            // selectTagsListener.
                            subTitle = !usersFiltered.isEmpty() ? getString(R.string.tags_filter_on) : null;
                            // When no users match, allUserTags is set as well.
                            if (usersFiltered.isEmpty()) {
                                allUserTags = true;
                            }
                        }

                        // The returned users cursor is not the cursor variable, so finally leaves
                        // it open for the adapter.
                        return helper.getPreparedQueries().getNetworkingUsers(
                                currentUserId,
                                isNetworkingModule ? favoritesOnly : mode == Mode.FAVORITES,
                                showAllEnabled,
                                mode != Mode.FILTERS ? usersIDs : usersFiltered,
                                currentQuery,
                                sortOrder,
                                locationFilter,
                                positionFilter,
                                expertiseFilter,
                                sectorFilter,
                                false,
                                allUserTags,
                                true,
                                UsersCursorAdapter.COLUMNS
                        );
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }

                        if (helper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                }
            });
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // moveToFirst is used both to test for rows and to choose whether the empty view is
            // shown.
            emptyView.setVisibility(data.moveToFirst() ? View.GONE : View.VISIBLE);
            // In FILTERS mode the load has just recomputed subTitle; the host gets it only while
            // this page is the one on screen (the pager also loads it beside other tabs).
            if (mode == Mode.FILTERS && getActivity() != null && getUserVisibleHint()) {
                ((BaseActivity) getActivity()).setSubTitle(subTitle);
            }
            if (!showAllEnabled) {
                // When show-all is off, the message is users_empty if there is neither a search
                // nor favorites, and nothing_to_show otherwise.
                emptyView.setText(TextUtils.isEmpty(currentQuery) && !favoritesOnly ? R.string.users_empty : R.string.nothing_to_show);
            }
            // The new cursor goes to the inner adapter; the section adapter is then notified so it
            // rebuilds its headers around the new rows.
            if (mNetworkingUsersAdapter != null && mSectionAdapter != null) {
                mNetworkingUsersAdapter.changeCursor(data);
                mSectionAdapter.notifyDataSetChanged();
                ((View) pinnedListView.getParent()).postInvalidate();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor so the adapter no longer holds data from a loader that has been
            // reset.
            if (mNetworkingUsersAdapter != null && mSectionAdapter != null) {
                mNetworkingUsersAdapter.changeCursor(null);
                ((View) pinnedListView.getParent()).postInvalidate();
            }
        }
    };

    /**
     * Opens a chat with the user whose id is stored as an Integer tag on the clicked view.
     */
    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
            chatIntent.putExtra("user_id", (Integer) v.getTag());
            chatIntent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            // Started from the fragment, unlike the profile and filter screens, so the result
            // comes back to this fragment.
            startActivityForResult(chatIntent, 0);
        }
    };

    /**
     * Returns the subtitle set by the last FILTERS-mode load; it is null when no users matched the
     * tags or in other modes.
     */
    public String getSubTitle() {
        return subTitle;
    }

    private SelectTagsWithGroupsDialog.SelectListener selectTagsListener = new SelectTagsWithGroupsDialog.SelectListener() {
        @Override
        public void selected() {
            // Reloads the list and sends the current subTitle to the host activity; onLoadFinished
            // sends it again once the reload has recomputed it.
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }

        @Override
        public void cancel() {

        }
    };

    public void selectTags() {
        // No reference to the dialog is kept; the selection comes back through selectTagsListener.
        new SelectTagsWithGroupsDialog(getActivity(), R.style.SelectTagsDialog, 62, selectTagsListener, 0, true);
    }

    /**
     * Picks the sort order and the sectionizer used to group the list; NAME is the default.
     */
    private enum GroupCriteria {
        NAME,
        FIRST_NAME,
        COMPANY
    }
}
