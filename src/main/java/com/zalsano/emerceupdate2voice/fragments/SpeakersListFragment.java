/*
 * Shows an event's speakers from SQLite as a list with pinned section headers, in one of three
 * modes: all speakers, favorites only, or speakers matching the active tag filters. The host sets
 * mode and event with setData. The lifecycle then builds the views, loads a cursor through
 * getCursor, and wraps the speaker adapter in a section adapter whose sectionizer fits the current
 * grouping. Changes to sort order, search text or tag toggles all go through update, which reloads
 * the cursor using the stored sortOrder and currentQuery. Tapping a row opens the speaker details
 * screen for a result.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.SpeakerDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.SpeakersCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class SpeakersListFragment extends BaseFragment {

    /**
     * Columns requested from getSpeakers; both sectionizers read "localizedSpeakerFullName" and
     * "company" from each row by name, so those two must stay in this list.
     */
    private final String[] SPEAKERS_COLUMNS = new String[]{"_id", "localizedSpeakerFirstName", "localizedSpeakerFullName",
            "localizedSpeakerBriefDescription", "image", "company",
            "insertion", "nameTitle", "favorite",
            "position"};
    /**
     * ORDER BY text for name grouping: full name first, then first name as tie-breaker, both with
     * Android's LOCALIZED collation so the order follows the device locale.
     */
    private final String SORT_BY_NAME = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
            "localizedSpeakerFullName", "localizedSpeakerFirstName");
    /**
     * The CASE puts null or empty companies in bucket 2, after every named company, e.g. "Beta",
     * "", "Acme" order as Acme, Beta, blank. Within a company, speakers sort by full name and then
     * first name, and the blank "" section from companySectionizer ends up last.
     */
    private final String SORT_BY_COMPANY = String.format("CASE WHEN (%1$s IS NULL  or %1$s = '') THEN 2 ELSE 1 END ASC, %1$s COLLATE LOCALIZED, %2$s COLLATE LOCALIZED, %3$s COLLATE LOCALIZED",
            "company", "localizedSpeakerFullName", "localizedSpeakerFirstName");

    /**
     * Chooses which speakers load: FULL passes no filter, FAVORITES asks getSpeakers for favorites
     * only, and FILTERS limits the list to tag ids and may show the tag panel.
     */
    public enum Mode {
        FULL,
        FAVORITES,
        FILTERS
    }

    /**
     * Grouping picked from the sort menu; it sets both the ORDER BY text and the sectionizer.
     */
    private enum GroupCriteria {
        NAME,
        COMPANY
    }

    /**
     * Fluent setter for the host to call after construction; both values are also saved in
     * onSaveInstanceState, so they survive recreation without a second call.
     */
    public SpeakersListFragment setData(final Mode mode, final int eventId) {
        this.mode = mode;
        this.eventId = eventId;
        return this;
    }

    private int eventId;
    private Mode mode = Mode.FULL;
    private GroupCriteria groupBy = GroupCriteria.NAME;
    /**
     * Current ORDER BY text, SORT_BY_NAME or SORT_BY_COMPANY; it must be set before any cursor
     * load.
     */
    private String sortOrder;
    /**
     * Search text wrapped in % on both sides, or null for no search; set by updateSearch.
     */
    private String currentQuery;
    private PinnedSectionListView pinnedListView;
    private TextView emptyView;
    private MenuItem menuSortName;
    private MenuItem menuSortCompany;
    private SpeakersCursorAdapter adapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private int listHeaderColor;
    /**
     * Set by getCursor in FILTERS mode and null when the tag set is empty; shown by the host as a
     * subtitle.
     */
    private String subTitle;
    private LinearLayout tagsContainer;
    private ListView tagsList;
    private TagsCursorAdapter tagsAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // After recreation the values from setData are gone, so they are read back from the keys
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.get("mode");
            eventId = savedInstanceState.getInt("event_id");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        outState.putSerializable("mode", mode);
        outState.putInt("event_id", eventId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.pinned_list_activity, container, false);

        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        emptyView = (TextView) v.findViewById(R.id.empty_view);
        pinnedListView.setEmptyView(emptyView);

        // In FILTERS mode an empty list means no speaker matches the tags, so the empty view says
        // that instead of the layout's default text.
        if (mode == Mode.FILTERS) {
            emptyView.setText(R.string.no_data_by_tag);
        }

        tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final SQLiteDataHelper sqLiteDataHelper = getHelperInternal();
        try {
            // The tag panel is built only in FILTERS mode and only when the query reports visible
            // tags for this event and language. Otherwise tagsContainer stays null, which turns
            // showTags into a no-op and makes update skip tag reloads.
            if (mode == Mode.FILTERS && sqLiteDataHelper.getPreparedQueries().tagsIsVisible(4, eventId, Global.currentLanguage, false)) {
                // The container is the list's parent, so the layout must nest search_by_tags_list
                // directly in a LinearLayout or this cast fails.
                tagsContainer = ((LinearLayout) tagsList.getParent());
                tagsContainer.setVisibility(View.VISIBLE);

                tagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(sqLiteDataHelper), 4, eventId,
                        false, LFUtils.getInteractiveColor(sqLiteDataHelper));
                tagsAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagsAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // The row id goes to the adapter, which toggles that tag and reports
                        // through tagsListener, which reloads the speakers.
                        tagsAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
            // Read while the helper is still held; used for the pinned shadow and by every section
            // adapter built later.
            listHeaderColor = LFUtils.getListHeaderColor(sqLiteDataHelper, eventId);
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
        pinnedListView.setShadowColor(listHeaderColor);

        // Grouping resets to name each time the activity is created. The check mark is set here
        // only if the menu already exists; otherwise onCreateOptionsMenu sets it from groupBy.
        groupBy = GroupCriteria.NAME;
        sortOrder = SORT_BY_NAME;
        if (menuSortName != null) {
            menuSortName.setChecked(true);
        }
        // getCursor reads sortOrder, so the order must be set before this call.
        adapter = new SpeakersCursorAdapter(getActivity(), getCursor());
        // The section adapter wraps the speaker adapter and adds headers computed by the
        // sectionizer from each cursor row.
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title,
                alphabetSectionizer, listHeaderColor, R.id.divider, false);

        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the tags cursor, and the adapter is dropped so later update
        // calls skip the tag reload.
        if (tagsAdapter != null) {
            tagsAdapter.changeCursor(null);
            tagsAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_sort).setVisible(true);

        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);

        // Re-syncs the check mark with groupBy, because the menu can be rebuilt after the grouping
        // has changed.
        switch (groupBy) {
            case NAME:
                menuSortName.setChecked(true);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                return true;
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the speakers query from mode, language, event, search and sort order. In FILTERS mode
     * it also refreshes subTitle.
     */
    private Cursor getCursor() {
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal();
        try {
            Set<Integer> tagIds = null;
            if (mode == Mode.FILTERS) {
                // Fetches the tag ids used for filtering; its flags differ from getTagsCursor,
                // which lists the offered tags with all flags false.
                tagIds = sqLiteDataHelper.getPreparedQueries().tagsByActionType(
                        4, null,
                        null, eventId, Global.currentLanguage, true, true, false);
                subTitle = !tagIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                // No active tag filters: nothing to show
                if (tagIds.isEmpty()) {
                    return null;
                }
            }

            // The tag set is passed only in FILTERS mode and the favorites flag is true only in
            // FAVORITES mode, so FULL queries with neither.
            return sqLiteDataHelper.getPreparedQueries().getSpeakers(Global.currentLanguage, eventId,
                    mode == Mode.FAVORITES, mode == Mode.FILTERS ? tagIds : null,
                    currentQuery, sortOrder, SPEAKERS_COLUMNS);
        } finally {
            if (sqLiteDataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Lists the tags offered in the panel: first their ids, then their rows with TagModel.COLUMNS.
     * The caller owns the helper and releases it.
     */
    private Cursor getTagsCursor(SQLiteDataHelper sqLiteDataHelper) {
        final HashSet<Integer> tagsIds = sqLiteDataHelper.getPreparedQueries()
                .tagsByActionType(4, null, null, eventId, Global.currentLanguage, false, false, false);
        return sqLiteDataHelper.getPreparedQueries().tagsByIds(4, Global.currentLanguage, tagsIds, -1,
                false, false, false, false, TagModel.COLUMNS);
    }

    /**
     * Does nothing until onActivityCreated has built the adapters. changeCursor swaps in the new
     * rows, then the section adapter is notified so its headers are recomputed.
     */
    public void update() {
        if (adapter == null) {
            return;
        }

        adapter.changeCursor(getCursor());
        sectionAdapter.notifyDataSetChanged();

        // The tag panel is reloaded too, but only if it was built and the tags are still reported
        // visible.
        if (mode == Mode.FILTERS) {
            SQLiteDataHelper sqLiteDataHelper = getHelperInternal();
            try {
                if (tagsAdapter != null && sqLiteDataHelper.getPreparedQueries()
                        .tagsIsVisible(4, eventId, Global.currentLanguage, false)) {
                    tagsAdapter.changeCursor(getTagsCursor(sqLiteDataHelper));
                }
            } finally {
                if (sqLiteDataHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * A null or empty query clears the search; otherwise "ann" becomes "%ann%". The list reloads
     * immediately either way.
     */
    public void updateSearch(final String query) {
        if (!TextUtils.isEmpty(query)) {
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }

        update();
    }

    /**
     * Holds whatever the last getCursor call set; outside FILTERS mode it stays null.
     */
    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Does nothing if the grouping is unchanged. Otherwise it builds a new section adapter, since
     * the sectionizer is fixed when the adapter is created, and update reloads in the new order so
     * each section's rows stay together. It is reached only from a menu selection, so the menu
     * items are already set.
     */
    private void updateGroupBy(final GroupCriteria groupBy) {
        if (this.groupBy != groupBy) {
            this.groupBy = groupBy;

            switch (groupBy) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title,
                            alphabetSectionizer, listHeaderColor, R.id.divider, false);
                    break;
                case COMPANY:
                    menuSortCompany.setChecked(true);
                    sortOrder = SORT_BY_COMPANY;
                    sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title,
                            companySectionizer, listHeaderColor, R.id.divider, false);
                    break;
            }

            pinnedListView.setAdapter(sectionAdapter);
            update();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The row id is the speaker's _id; the details screen also gets the filter flag and
            // the title from this activity's own intent.
            final Intent eventIntent = new Intent(getActivity(),
                    SpeakerDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("filter_mode", mode == Mode.FILTERS)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"));

            // The shared image transition is used only when the row's image is visible and the API
            // level is 16 (JELLY_BEAN) or higher. Either way the result comes back to the activity
            // under REQUEST_DETAILS.
            if (view.findViewById(R.id.image).getVisibility() == View.VISIBLE &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().startActivityForResult(
                        eventIntent,
                        BaseActivity.REQUEST_DETAILS,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(), view.findViewById(R.id.image), "image").toBundle());
            } else {
                getActivity().startActivityForResult(
                        eventIntent,
                        BaseActivity.REQUEST_DETAILS);
            }
        }
    };

    /**
     * The header is the uppercased first letter of the full name, e.g. "de Vries" gives "D"; a
     * null or empty name gives an empty title.
     */
    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(final Cursor item) {
            final String name = item.getString(item.getColumnIndex("localizedSpeakerFullName"));
            return TextUtils.isEmpty(name) ? "" : String.valueOf(name.charAt(0)).toUpperCase();
        }
    };

    /**
     * Same rule on company, e.g. "acme" gives "A"; blank companies share the "" section that
     * SORT_BY_COMPANY places last.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(final Cursor item) {
            final String company = item.getString(item.getColumnIndex("company"));
            return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
        }
    };

    /**
     * Acts only when the tag panel exists, and switches the empty text so it matches whether the
     * tags are shown.
     */
    public void showTags(final boolean show) {
        if (tagsContainer != null) {
            tagsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            emptyView.setText(show ? R.string.no_data_by_tag : R.string.nothing_to_show);
        }
    }

    /**
     * update runs first so getCursor recomputes subTitle before it is passed to the host, which
     * must be a BaseActivity.
     */
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }
    };
}
