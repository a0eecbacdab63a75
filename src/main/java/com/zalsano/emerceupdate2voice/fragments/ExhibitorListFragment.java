/*
 * Lists exhibitors in a list with pinned section headers, with modes for all, favorite,
 * tag-filtered and nearby exhibitors, grouped by company initial or by location. getCursor builds
 * the query from the mode, eventId, search pattern and grouping. update swaps the result into the
 * cursor adapter, which a SimpleSectionAdapter wraps with the sectionizer that matches the
 * grouping. In FILTERS mode a tag list is shown, and tag changes re-run the query and refresh the
 * subtitle. Tapping a row opens the exhibitor's details for a result, and mode and eventId survive
 * recreation.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ExhibitorDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.ExhibitorsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.tasks.GetInBeaconTagsTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class ExhibitorListFragment extends BaseFragment {

    /**
     * Projection for company grouping. "title" is the column companySectionizer reads by name.
     */
    private final String[] EXHIBITORS_COLUMNS = {
            "title",
            "_id",
            "favorite",
            "image",
            "localizedExhibitorBriefDescription",
            "localizedExhibitorFullDescription"
    };
    /**
     * Projection for location grouping. locationsSectionizer reads the location title by position
     * at index 6, so it must stay the seventh column.
     */
    private final String[] LOCATIONS_WITH_EXHIBITORS = {
            "ILOC.title",
            "I._id",
            "I.favorite",
            "I.image",
            "ILOC.localizedExhibitorBriefDescription",
            "ILOC.localizedExhibitorFullDescription",
            "LLOC.localizedLocationTitle"
    };
    private Mode mode = Mode.FULL;
    /**
     * Passed to every tag, exhibitor and header colour query. It is 0 unless setMode or the saved
     * state supplies it.
     */
    private int eventId;
    private ExhibitorsCursorAdapter mExhibitorsAdapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private PinnedSectionListView pinnedListView;
    /**
     * Starts as COMPANY to match the sectionizer built in onActivityCreated. It is not saved, so
     * recreation returns to company grouping.
     */
    private GroupCriteria groupBy = GroupCriteria.COMPANY;
    private MenuItem menuSortCompany;
    private MenuItem menuSortLocations;
    private int listHeaderColor;
    private TagsCursorAdapter tagsAdapter;
    private ListView tagsList;
    private LinearLayout tagsContainer;
    private String subTitle;
    /**
     * A LIKE pattern wrapped in percent signs, or null for no text filter.
     */
    private String currentQuery;
    private TextView emptyView;

    private GetInBeaconTagsTask getInBeaconTagsTask = null;

    /**
     * The id is the row id supplied by the cursor adapter, cast to int and passed as "id" with
     * request code 10001. The shared-element transition is used only when the row's image is
     * visible and the API level is at least 16.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent i = new Intent(getActivity(), ExhibitorDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                    .putExtra("filter_mode", (mode == Mode.FILTERS));

            if (view.findViewById(R.id.image).getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= 16) {
                getActivity().startActivityForResult(i, BaseActivity.REQUEST_DETAILS,
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
            } else {
                getActivity().startActivityForResult(i, BaseActivity.REQUEST_DETAILS);
            }
        }
    };

    /**
     * Returns the upper-cased first character of the title, so "acme" gives "A". An empty title
     * gives an empty section title.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String title = cursor.getString(
                    cursor.getColumnIndex("title"));
            return (title.length() > 0) ? String.valueOf(Character.toUpperCase(title.charAt(0))) : "";
        }
    };

    private Sectionizer<Cursor> locationsSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            // Column 6 holds the location title, present only when grouping by locations
            String title = cursor.getColumnCount() > 6 ? cursor.getString(6) : null;
            // A null or empty location, or a cursor without the seventh column, yields an empty
            // section title.
            return TextUtils.isEmpty(title) ? "" : title;
        }
    };

    /**
     * update runs before setSubTitle because getCursor recomputes subTitle. Reversing the order
     * would show the previous filter state.
     */
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }
    };

    /**
     * Call this before first creation. On recreation, onCreate restores both values from the saved
     * state.
     */
    public ExhibitorListFragment setMode(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.get("mode");
            // getInt yields 0 if the key is absent.
            eventId = savedInstanceState.getInt("event_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mode", mode);
        outState.putInt("event_id", eventId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.pinned_list_activity, container, false);

        pinnedListView = (PinnedSectionListView) view.findViewById(R.id.list_view);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        pinnedListView.setEmptyView(emptyView);

        if (mode == Mode.FILTERS) {
            emptyView.setText(R.string.no_data_by_tag);
        }
        // The NEARBY empty text is the near_empty_bt_off string formatted with nothing_to_show.
        if (mode == Mode.NEARBY) {
            ((TextView) pinnedListView.getEmptyView()).setText(String.format(getString(R.string.near_empty_bt_off),
                    getString(R.string.nothing_to_show)));
        }

        SQLiteDataHelper db = getHelperInternal();
        try {
            // The tag panel is built only in FILTERS mode when tags are visible for this event.
            // Otherwise tagsAdapter and tagsContainer stay null, which update and showTags check
            // for.
            if (mode == Mode.FILTERS && db.getPreparedQueries().tagsIsVisible(2, eventId, Global.currentLanguage, false)) {
                tagsList = (ListView) view.findViewById(R.id.search_by_tags_list);
                // The container is the tag list's parent, so showing or hiding it affects the
                // whole panel.
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                tagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(db), 2, eventId, false, LFUtils.getInteractiveColor(db));
                tagsAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagsAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Hands the tapped view and tag id to the adapter. The listener set above
                        // is how the fragment learns of resulting changes.
                        tagsAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (tagsAdapter != null) {
            tagsAdapter.changeCursor(null);
            tagsAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SQLiteDataHelper db = getHelperInternal();
        try {
            listHeaderColor = LFUtils.getListHeaderColor(db, eventId);
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }
        pinnedListView.setShadowColor(listHeaderColor);

        // The list always starts with company grouping. updateGroupBy replaces the section adapter
        // when the grouping changes.
        mExhibitorsAdapter = new ExhibitorsCursorAdapter(getActivity(), getCursor());
        sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mExhibitorsAdapter, R.layout.list_header, R.id.title,
                companySectionizer, listHeaderColor, R.id.divider, false);

        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Starts the task with flag g. When it finishes, the list is refreshed only if the activity
     * still exists and is not finishing. isDestroyed is checked only above API 16.
     */
    public void getInBeaconTags(boolean g) {
        if (getInBeaconTagsTask != null) {
            getInBeaconTagsTask = null;
        }

        getInBeaconTagsTask = new GetInBeaconTagsTask(getActivity(), g) {
            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                if (getActivity() != null &&
                        (!(Build.VERSION.SDK_INT > 16) || !getActivity().isDestroyed()) &&
                        !getActivity().isFinishing()) {
                    update();
                }
            }
        };

        getInBeaconTagsTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Sorting is always offered. The nearby refresh item appears only in NEARBY mode.
        menu.findItem(R.id.action_sort).setVisible(true);

        menu.findItem(R.id.action_update_near_by).setVisible(mode == Mode.NEARBY);

        menuSortCompany = menu.findItem(R.id.action_sort_company);
        menuSortLocations = menu.findItem(R.id.action_sort_locations);
        // Checks the menu item that matches the current grouping, because the menu is rebuilt
        // after groupBy may have changed.
        switch (groupBy) {
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
            case LOCATIONS:
                menuSortLocations.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                return true;
            case R.id.action_sort_locations:
                updateGroupBy(GroupCriteria.LOCATIONS);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null, and so the empty view, when FILTERS has no selected tags, or when NEARBY has
     * no nearby ids or Bluetooth is off. The id set passed on is the tag ids in FILTERS, the
     * nearby ids in NEARBY, and null otherwise. The LOCATIONS grouping picks both the locations
     * flag and the matching projection.
     */
    private Cursor getCursor() {
        SQLiteDataHelper db = getHelperInternal();
        try {
            Set<Integer> tagsIds = null;
            if (mode == Mode.FILTERS) {
                tagsIds = db.getPreparedQueries().tagsByActionType(2, null, null, eventId, Global.currentLanguage, true, true, false);
                // subTitle is refreshed only in FILTERS mode and keeps its value in other modes.
                subTitle = tagsIds.isEmpty() ? null : getString(R.string.tags_filter_on);
                if (tagsIds.isEmpty()) {
                    return null;
                }
            }
            Set nearByIds = null;
            if (mode == Mode.NEARBY) {
                nearByIds = db.getPreparedQueries().getNearBy(2);
                if (nearByIds.isEmpty() || !isBluetoothEnabled()) {
                    return null;
                }
            }
            return db.getPreparedQueries()
                    .getExhibitors(
                            Global.currentLanguage,
                            eventId,
                            mode == Mode.FAVORITES,
                            mode == Mode.FILTERS ? tagsIds : (mode == Mode.NEARBY ? nearByIds : null),
                            currentQuery,
                            groupBy == GroupCriteria.LOCATIONS,
                            groupBy == GroupCriteria.LOCATIONS ? LOCATIONS_WITH_EXHIBITORS : EXHIBITORS_COLUMNS
                    );
        } finally {
            if (db != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Collects tag ids for this event with different flags than getCursor uses, then loads those
     * tag rows with TagModel.COLUMNS. The caller owns the helper and releases it.
     */
    private Cursor getTagsCursor(SQLiteDataHelper db) {
        HashSet<Integer> tagsIds = db.getPreparedQueries()
                .tagsByActionType(
                        2,
                        null, null, eventId, Global.currentLanguage, false, false, false);
        return db.getPreparedQueries()
                .tagsByIds(
                        2,
                        Global.currentLanguage, tagsIds, -1,
                        false, false, false, false, TagModel.COLUMNS
                );
    }

    /**
     * This is a no-op until onActivityCreated has built the adapter. In FILTERS mode it also
     * reloads the tag list, so the selection shown stays in step with the query.
     */
    public void update() {
        if (mExhibitorsAdapter == null) {
            return;
        }
        mExhibitorsAdapter.changeCursor(getCursor());
        sectionAdapter.notifyDataSetChanged();

        if (mode == Mode.FILTERS) {
            SQLiteDataHelper db = getHelperInternal();
            try {
                if (tagsAdapter != null && db.getPreparedQueries().tagsIsVisible(2, eventId, Global.currentLanguage, false)) {
                    tagsAdapter.changeCursor(getTagsCursor(db));
                }
            } finally {
                if (db != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * For example, "acme" becomes "%acme%". A null or empty query clears the text filter.
     */
    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Ignored before the adapter exists or when the grouping is unchanged. groupBy is set before
     * getCursor so the matching projection is queried. The section adapter is rebuilt because its
     * sectionizer is fixed when it is constructed. The menu items are only set once
     * onCreateOptionsMenu has run.
     */
    private void updateGroupBy(GroupCriteria newGroupBy) {
        if (mExhibitorsAdapter == null) {
            return;
        }
        if (groupBy == newGroupBy) {
            return;
        }

        groupBy = newGroupBy;
        mExhibitorsAdapter.changeCursor(getCursor());
        switch (groupBy) {
            case COMPANY:
                menuSortCompany.setChecked(true);
                sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mExhibitorsAdapter, R.layout.list_header, R.id.title,
                        companySectionizer, listHeaderColor, R.id.divider, false);
                break;
            case LOCATIONS:
                menuSortLocations.setChecked(true);
                sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mExhibitorsAdapter, R.layout.list_header, R.id.title,
                        locationsSectionizer, listHeaderColor, R.id.divider, false);
                break;
        }
        pinnedListView.setAdapter(sectionAdapter);
        update();
    }

    private boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth, which counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Acts only when the tag panel was built. The empty text switches to match whether the tag
     * filter is shown.
     */
    public void showTags(boolean show) {
        if (tagsContainer != null) {
            tagsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            emptyView.setText(show ? R.string.no_data_by_tag : R.string.nothing_to_show);
        }
    }

    public enum Mode {
        FULL,
        FAVORITES,
        FILTERS,
        NEARBY
    }

    /**
     * Picks both the projection and the sectionizer used for headers.
     */
    private enum GroupCriteria {
        COMPANY,
        LOCATIONS
    }

}
