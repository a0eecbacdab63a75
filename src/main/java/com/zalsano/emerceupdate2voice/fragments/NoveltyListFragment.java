/*
 * Lists novelty rows from the database in one of four modes and opens a details screen when a row
 * is tapped. getCursor builds the query from mode, currentQuery and sortOrder, and update swaps
 * the result into the adapter; search, the sort menu and tag changes all go through update. In
 * FILTERS mode a tag panel appears when tags exist for action type 13, and the list stays empty
 * until at least one tag is enabled. getCursor then sets subTitle, and the tag listener pushes it
 * to the activity. The mode is saved and restored across recreation.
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
import com.zalsano.emerceupdate2voice.activities.NoveltyDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.NoveltyCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

import java.util.HashSet;
import java.util.Set;

public class NoveltyListFragment extends BaseFragment {
    /**
     * The adapter reads these columns by name, and "_id" supplies the id used in onItemClick.
     */
    private final String[] COLUMNS = new String[]{"_id", "briefDescription", "fullDescription",
            "image", "favorite", "title", "visited", "n_sequence"};
    /**
     * Sorts by n_sequence first, then by lower-cased title under UNICODE collation; for example,
     * with equal n_sequence, "beta" and "Alpha" come out as "Alpha", "beta".
     */
    private final String SORT_BY_ORDER_AND_NAME = String.format("%s, LOWER(%s) COLLATE UNICODE"
            , "n_sequence", "title");
    /**
     * FULL unless setMode is called; the FILTERS panel is built in onCreateView, so the mode must
     * be set before the view is created.
     */
    private Mode mode = Mode.FULL;
    private NoveltyCursorAdapter adapter;
    /**
     * Holds a pattern wrapped in % for the query, or null when there is no search.
     */
    private String currentQuery;
    private String sortOrder;
    /**
     * Only getCursor writes this, and only in FILTERS mode; it is null when no tag is enabled.
     */
    private String subTitle;

    /**
     * grouping
     */
    private GroupCriteria groupBy = GroupCriteria.NAME;
    private MenuItem menuSortName;

    /* filtering by tags */
    private LinearLayout tagsContainer;
    /**
     * These views stay null unless the FILTERS tag panel was set up; showTags checks tagsContainer
     * first.
     */
    private ListView tagsList;
    private TagsCursorAdapter tagAdapter;
    private TextView emptyView;
    private ListView listView;

    /**
     * Uses the upper-cased first character of the title as the section title, or "" for an empty
     * title; for example "apple" gives "A".
     */
    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor instance) {
            String s = instance.getString(instance.getColumnIndex("title"));
            if (TextUtils.isEmpty(s))
                return "";
            return String.valueOf(s.charAt(0)).toUpperCase();
        }
    };

    public NoveltyListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds items to the options menu.
        setHasOptionsMenu(true);

        // Restoring here keeps the mode after recreation, even though setMode is not called again.
        if (savedInstanceState != null)
            mode = (Mode) savedInstanceState.get("mode");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mode is an enum, so it can be stored as a Serializable.
        outState.putSerializable("mode", mode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.news_fragment, container, false);

        listView = (ListView) v.findViewById(R.id.list_view);
        emptyView = (TextView) v.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        if (mode == Mode.FILTERS)
            emptyView.setText(R.string.no_data_by_tag);

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // finds views if filtering is on
            if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(13, 0, Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                final HashSet<Integer> tagIds = dbHelper.getPreparedQueries().tagsByActionType(13, null, null, 0, Global.currentLanguage, false, false, false);
                // initialisation of tags search adapter of tags search panel
                tagAdapter = new TagsCursorAdapter(getActivity(), dbHelper.getPreparedQueries().tagsByIds(13,
                        Global.currentLanguage, tagIds, -1, false, false, false, false, TagModel.COLUMNS), 13, -1, false, LFUtils.getInteractiveColor(dbHelper));
                // Tag toggles call tagsListener, which reloads the list and refreshes the
                // subtitle.
                tagAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Clicks are forwarded to the adapter with the tag's row id.
                        tagAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        if (tagAdapter != null) {
            tagAdapter.changeCursor(null);
            tagAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // sortOrder must be set before the first cursor is built.
        sortOrder = SORT_BY_ORDER_AND_NAME;
        // adapter is still null during this getCursor call, so the novelty order is not passed on
        // yet; the update() below runs the query again with the adapter in place.
        adapter = new NoveltyCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        update();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menuSortName = menu.findItem(R.id.action_sort_name);
        MenuItem menuSortCompany = menu.findItem(R.id.action_sort_company);
        // Checks the menu item that matches the current groupBy so the menu reflects the existing
        // sort.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                return true;
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> tagIds = null;
            // in filter mode only list items when some tags are enabled
            if (mode == Mode.FILTERS) {
                // Asks for the enabled tags; an empty set means nothing is listed.
                tagIds = dbHelper.getPreparedQueries().tagsByActionType(13, null, null, 0, Global.currentLanguage, true, true, false);
                subTitle = !tagIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                // A null cursor makes the list show its empty view.
                if (tagIds.isEmpty())
                    return null;
            }

            if (adapter != null)
                adapter.setAvailableNoveltyOrder(dbHelper.getPreparedQueries().getAvailableNoveltyOrder(Global.currentLanguage));

            // VISITED passes TRUE and the other modes pass null, so only VISITED narrows by
            // visited; for example, FAVORITES with no search calls getNovelties(lang, true, null,
            // null, null, sortOrder, COLUMNS).
            return dbHelper.getPreparedQueries().getNovelties(Global.currentLanguage, mode == Mode.FAVORITES, mode == Mode.VISITED ? Boolean.valueOf(true) : null, mode == Mode.FILTERS ? tagIds : null, currentQuery, sortOrder, COLUMNS);
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    public void update() {
        // Calls made before onActivityCreated are ignored because no adapter exists yet.
        if (adapter == null)
            return;

        // changeCursor closes the previous cursor.
        adapter.changeCursor(getCursor());
    }

    public void updateSearch(String query) {
        // For example "conf" becomes "%conf%", and an empty or null query clears the search.
        if (!TextUtils.isEmpty(query))
            currentQuery = "%" + query + "%";
        else
            currentQuery = null;
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * updating groupby menu and sorts list
     */
    private void updateGroupBy(GroupCriteria criteria) {
        // The list reloads only when the criterion actually changes.
        if (groupBy != criteria) {
            groupBy = criteria;
            switch (groupBy) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_ORDER_AND_NAME;
                    break;
            }
            update();
        }
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            // update must run first because getCursor recomputes subTitle before it is passed to
            // the activity.
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }
    };

    /**
     * Does nothing when the tag panel was never set up; otherwise it also switches the empty-list
     * text to match.
     */
    public void showTags(boolean isVisible) {
        if (tagsContainer != null) {
            tagsContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            emptyView.setText(isVisible ? R.string.no_data_by_tag : R.string.nothing_to_show);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the row id and the host activity's own "title" extra on to the details
            // screen.
            Intent i = new Intent(getActivity(), NoveltyDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"));

            // The shared-image transition runs only when the row shows an image and the API level
            // is 16 or higher; both paths start the activity from the host with request code
            // 10001.
            if (view.findViewById(R.id.image).getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image");
                getActivity().startActivityForResult(i, BaseActivity.REQUEST_DETAILS, options.toBundle());
            } else {
                getActivity().startActivityForResult(i, BaseActivity.REQUEST_DETAILS);
            }
        }
    };

    private enum GroupCriteria {
        NAME, COMPANY
    }

    public enum Mode {
        FULL, FAVORITES, FILTERS, VISITED
    }
}
