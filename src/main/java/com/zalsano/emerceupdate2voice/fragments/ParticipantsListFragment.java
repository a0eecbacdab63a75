/*
 * Shows one event's participants as a list with pinned section headers, filled from a database
 * cursor and sortable and groupable by full name, first name or company. setData picks the mode
 * and event before the fragment is shown, and onCreate and onSaveInstanceState carry both across
 * recreation. onCreateView inflates the list, and onActivityCreated reads the header color and
 * wraps a cursor adapter in a section adapter. After that, the sort menu, updateSearch and
 * update() all rebuild the cursor through getCursor from shared state: mode, eventId, currentQuery
 * and sortOrder.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ParticipantDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.ParticipantsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class ParticipantsListFragment extends BaseFragment {

    /**
     * Projection handed to getParticipants; the sectionizers read localizedParticipantFullName,
     * localizedParticipantFirstName and company by name, so those columns must stay in it.
     */
    private final String[] COLUMNS = {
            "_id",
            "localizedParticipantFirstName",
            "localizedParticipantFullName",
            "localizedParticipantBriefDescription",
            "image",
            "company",
            "insertion",
            "nameTitle",
            "favorite",
            "position",
    };

    /**
     * The first sort key must match the column the sectionizer in use reads, so rows sharing a
     * first letter are contiguous and each header appears once; the second key only breaks ties.
     */
    private final String SORT_BY_NAME =
            "localizedParticipantFullName" + " COLLATE LOCALIZED, " +
                    "localizedParticipantFirstName" + " COLLATE LOCALIZED";

    private final String SORT_BY_FIST_NAME =
            "localizedParticipantFirstName" + " COLLATE LOCALIZED, " +
                    "localizedParticipantFullName" + " COLLATE LOCALIZED";

    // Participants without a company are sorted to the end
    private final String SORT_BY_COMPANY =
            String.format(
                    "CASE WHEN (%1$s IS NULL  or %1$s = '') THEN 2 ELSE 1 END ASC, " +
                            "%1$s COLLATE LOCALIZED, " +
                            "%2$s COLLATE LOCALIZED, " +
                            "%3$s COLLATE LOCALIZED",
                    "company",
                    "localizedParticipantFullName",
                    "localizedParticipantFirstName");

    /**
     * The value held in groupBy picks, all together, the sort order, the sectionizer and the
     * checked sort menu item; updateGroupBy keeps these three in step.
     */
    private enum GroupCriteria {
        NAME,
        FIRST_NAME,
        COMPANY
    }

    /**
     * FAVORITES asks getParticipants for favorites only; FILTERS loads tag filters, sets the
     * subtitle, changes the empty-list text and is passed on to the details screen.
     */
    public enum Mode {
        FULL,
        FAVORITES,
        FILTERS
    }

    private PinnedSectionListView pinnedListView;
    private ParticipantsCursorAdapter mParticipantsAdapter;

    private SimpleSectionAdapter<Cursor> sectionAdapter;

    /**
     * Stays FULL if setData is never called and no saved state exists.
     */
    private Mode mode = Mode.FULL;

    /**
     * Holds a LIKE pattern already wrapped in percent signs, or null for no search.
     */
    private String currentQuery;
    private String sortOrder;
    /**
     * groupBy is not written to the saved state, so after recreation grouping starts again at
     * NAME, matching the SORT_BY_NAME that onActivityCreated sets.
     */
    private GroupCriteria groupBy = GroupCriteria.NAME;
    /**
     * Only written in FILTERS mode; in other modes it stays null.
     */
    private String subTitle;

    private int eventId;
    private int listHeaderColor;

    /**
     * Assigned in onCreateOptionsMenu; updateGroupBy is reached only from menu selection, so they
     * are set by then.
     */
    private MenuItem menuSortName;
    private MenuItem menuSortFirstName;
    private MenuItem menuSortCompany;

    /**
     * Returns this so it can be chained after construction; it must run before onCreateView,
     * because mode decides the empty text there, and eventId is read in onActivityCreated.
     */
    public ParticipantsListFragment setData(Mode mode, int eventId) {

        this.mode = mode;
        this.eventId = eventId;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Saved values replace whatever setData supplied, so a recreated fragment keeps its mode
        // and event.
        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.get("mode");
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));

        // In FILTERS mode an empty list means no participant matched the active tags, so the empty
        // text says so.
        if (mode == Mode.FILTERS) {
            ((TextView) v.findViewById(R.id.empty_view)).setText(R.string.no_data_by_tag);
        }

        return v;
    }

    @Override
    public void onDestroyView() {

        if (mParticipantsAdapter != null) {
            mParticipantsAdapter.changeCursor(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The helper is used only to read the header color and is released in finally even if that
        // read throws; the release happens only when a helper was obtained.
        SQLiteDataHelper helper = getHelperInternal();

        try {
            listHeaderColor = LFUtils.getListHeaderColor(helper, eventId);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        pinnedListView.setShadowColor(listHeaderColor);

        // Set before getCursor is called below, so the first query is sorted to suit
        // alphabetSectionizer and the default NAME grouping.
        sortOrder = SORT_BY_NAME;

        mParticipantsAdapter = new ParticipantsCursorAdapter(getActivity(), getCursor());
        // The section adapter wraps the cursor adapter and inserts a header row wherever the
        // sectionizer's title changes between rows, so list positions count headers as well as
        // participants.
        sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mParticipantsAdapter,
                R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider,
                false);
        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.action_sort).setVisible(true);

        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortFirstName = menu.findItem(R.id.action_sort_first_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);

        // Checks the item for the current grouping whenever the menu is built, so a rebuilt menu
        // shows the active sort.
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

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each sort choice consumes the event; any other item falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                return true;
            case R.id.action_sort_first_name:
                updateGroupBy(GroupCriteria.FIRST_NAME);
                return true;
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Cursor getCursor() {

        SQLiteDataHelper helper = getHelperInternal();

        try {
            // Stays null unless in FILTERS mode, and is only passed on in that mode.
            Set filters = null;

            if (mode == Mode.FILTERS) {
                filters = helper.getPreparedQueries().tagsByActionType(14, null, null, 0, Global.currentLanguage, true, true, false);

                // An empty filter set clears the subtitle, so the host shows no filter notice.
                if (!filters.isEmpty()) {
                    subTitle = getString(R.string.tags_filter_on);
                } else {
                    subTitle = null;
                }
            }

            // The returned cursor is built from the current language, the event, a favorites flag,
            // the tag filters, the search pattern and the sort order; the helper is still released
            // in finally after the query returns.
            return helper.getPreparedQueries().getParticipants(Global.currentLanguage, eventId, mode == Mode.FAVORITES, mode == Mode.FILTERS ? filters : null, currentQuery, sortOrder, COLUMNS);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Does nothing until onActivityCreated has built the adapter; after that it swaps in a freshly
     * queried cursor and notifies the section adapter so the headers are worked out again.
     */
    public void update() {

        if (mParticipantsAdapter == null) {
            return;
        }

        mParticipantsAdapter.changeCursor(getCursor());
        sectionAdapter.notifyDataSetChanged();
    }

    public void updateSearch(String query) {

        // For example "ann" becomes "%ann%", a substring match; null or empty clears the search.
        if (!TextUtils.isEmpty(query)) {
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }

        update();
    }

    /**
     * Only reflects the filter state after getCursor has run at least once.
     */
    public String getSubTitle() {

        return subTitle;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent intent = new Intent(getActivity(), ParticipantDetailsActivity.class);
            // The clicked row id is narrowed to int for the details screen.
            intent.putExtra("id", (int) id);
            intent.putExtra("filter_mode", mode == Mode.FILTERS);
            // Forwards the title the host activity was started with.
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));

            // The shared-element transition is used only when the row's image is visible and the
            // platform is at least Jelly Bean; otherwise the details screen starts without it.
            if (view.findViewById(R.id.image).getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                        view.findViewById(R.id.image), "image").toBundle();
                // Started on the activity, so the result is delivered to the activity rather than
                // to this fragment.
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS, options);
            } else {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
            }
        }
    };

    private void updateGroupBy(GroupCriteria criteria) {

        // Choosing the grouping already active does nothing, so the list is not requeried.
        if (groupBy != criteria) {
            groupBy = criteria;

            switch (groupBy) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    // A new section adapter is built on each change because the sectionizer is
                    // passed in through its constructor.
                    sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mParticipantsAdapter,
                            R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider,
                            false);
                    break;
                case FIRST_NAME:
                    menuSortFirstName.setChecked(true);
                    sortOrder = SORT_BY_FIST_NAME;
                    sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mParticipantsAdapter,
                            R.layout.list_header, R.id.title, firstNameSectionizer, listHeaderColor, R.id.divider,
                            false);
                    break;
                case COMPANY:
                    menuSortCompany.setChecked(true);
                    sortOrder = SORT_BY_COMPANY;
                    sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mParticipantsAdapter,
                            R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider,
                            false);
                    break;
            }

            // The new adapter is attached before update so the requeried cursor and change notice
            // reach the adapter now on screen.
            pinnedListView.setAdapter(sectionAdapter);

            update();
        }
    }

    /**
     * Groups by the first letter of the full name, upper-cased: "van Dijk" gives "V"; a null or
     * empty name gives an empty header title.
     */
    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor instance) {
            String val = instance.getString(instance.getColumnIndex("localizedParticipantFullName"));
            return TextUtils.isEmpty(val) ? "" : String.valueOf(val.charAt(0)).toUpperCase();
        }
    };

    /**
     * Same rule applied to the first name, matching SORT_BY_FIST_NAME.
     */
    private Sectionizer<Cursor> firstNameSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor instance) {
            String val = instance.getString(instance.getColumnIndex("localizedParticipantFirstName"));
            return TextUtils.isEmpty(val) ? "" : String.valueOf(val.charAt(0)).toUpperCase();
        }
    };

    /**
     * SORT_BY_COMPANY puts rows with no company last, so they collect under one empty-titled
     * header at the end of the list.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor instance) {
            String val = instance.getString(instance.getColumnIndex("company"));
            return TextUtils.isEmpty(val) ? "" : String.valueOf(val.charAt(0)).toUpperCase();
        }
    };
}
