/*
 * Shows facilities grouped by category, either as the full list filtered by the user's tag choices
 * or as only the nearby ones (NEARBY mode). A LoaderManager loader fetches the category cursor off
 * the main thread. onLoadFinished then shows one of two lists: a flat ListView of a single
 * category's facilities when exactly one category comes back, or an ExpandableListView whose
 * groups pull child cursors through getChildCursor. update() restarts that loader; search changes
 * and the beacon task both end in it. Clicks in either list open FacilityDetailsActivity with the
 * facility id and its category id.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.FacilityDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.FacilitiesCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.FacilitiesExpandableListAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.tasks.GetInBeaconTagsTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class FacilitiesListFragment extends BaseFragment {

    private ExpandableListView expandableListView;
    private FacilitiesExpandableListAdapter expandableListAdapter;

    /**
     * Set through setMode before the view is built, saved in onSaveInstanceState and restored in
     * onCreate. onCreateView and onCreateOptionsMenu read it once, so a change after they have run
     * leaves the empty text and the menu item as they were.
     */
    private Mode mode = Mode.FULL;
    /**
     * Null means no search filter; otherwise it holds the pattern built by updateSearch, which
     * both the loader and getChildCursor read.
     */
    private String currentQuery;
    /**
     * Set as a side effect of onCreateLoader in FULL mode; the host reads it through getSubTitle
     * after updateSubTitleInterface fires.
     */
    private String subTitle;

    private TextView nothingToShow;
    private ListView listView;
    /**
     * Child cursor behind the flat list's current adapter, or null when none is set.
     */
    private Cursor listCursor;
    private View view;

    private UpdateInterface updateSubTitleInterface;

    /**
     * Position of the one expanded group, or -1 when none is open; onLoadFinished re-expands it
     * after a reload replaces the adapter.
     */
    private int currentOpenGroup = -1;

    private GetInBeaconTagsTask getInBeaconTagsTask = null;

    /**
     * Keeps at most one group open. Clicking an open group collapses it; clicking a closed one
     * collapses every group first, then expands it and scrolls it to the top. Returning true stops
     * the list's default expand handling from running on top of this.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int group, long l) {
            if (FacilitiesListFragment.this.expandableListView.isGroupExpanded(group)) {
                FacilitiesListFragment.this.expandableListView.collapseGroup(group);
                if (FacilitiesListFragment.this.expandableListView.getChildAt(group) != null) {
                    FacilitiesListFragment.this.expandableListView.getChildAt(group).setEnabled(true);
                }
                // No group is open now, so a later reload must not re-expand this one.
                currentOpenGroup = -1;
            } else {
                currentOpenGroup = group;
                // first, close all opened groups
                // then open selected
                for (int i = 0; i < FacilitiesListFragment.this.expandableListView.getCount(); i++) {
                    FacilitiesListFragment.this.expandableListView.collapseGroup(i);
                    if (FacilitiesListFragment.this.expandableListView.getChildAt(i) != null) {
                        FacilitiesListFragment.this.expandableListView.getChildAt(i).setSelected(false);
                    }
                }
                if (FacilitiesListFragment.this.expandableListView.getChildAt(group) != null) {
                    FacilitiesListFragment.this.expandableListView.getChildAt(group).setEnabled(true);
                }
                FacilitiesListFragment.this.expandableListView.expandGroup(group);
                // Puts the opened group's row at the top edge of the list so its children show
                // below it.
                FacilitiesListFragment.this.expandableListView.setSelectionFromTop(group, 0);
            }
            return true;
        }
    };

    /**
     * Reads the clicked child's category id from the group cursor's C._id column, and uses the
     * child id passed by the list as the facility id. Returning false lets the list run its own
     * child-click handling as well.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int group, int item, long id) {
            ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
            Cursor groupCursor = (Cursor) adapter.getGroup(group);
            int groupId = groupCursor.getInt(groupCursor.getColumnIndex("C._id"));
            startDetailsActivity((int) id, groupId, view);
            return false;
        }
    };
    /**
     * Click handling for the flat list used when only one category was loaded. Here the category
     * id comes from the row cursor's category column instead of from a group cursor.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            Adapter adapter = adapterView.getAdapter();
            Cursor groupCursor = (Cursor) adapter.getItem(i);
            int groupId = groupCursor.getInt(groupCursor.getColumnIndex("category"));
            startDetailsActivity((int) id, groupId, view);
        }
    };

    /**
     * Called by the expandable adapter for each group. It reads the group's _id and runs the same
     * child query as the flat list, so both views apply identical filters.
     */
    private FacilitiesExpandableListAdapter.ChildrenCursorListener childrenCursorListener = new FacilitiesExpandableListAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor groupCursor) {
            int categoryId = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
            return getChildCursor(categoryId);
        }
    };

    /**
     * Runs the category query on the loader's background thread. Mode, query and id set are fixed
     * when it is constructed, so later changes to the fragment's fields take effect only after the
     * loader is restarted.
     */
    private static class MyCursorLoader extends CursorLoader {

        private Mode mode;
        private Set<Integer> ids;
        private Context context;
        private String currentQuery;

        public MyCursorLoader(Context context, Mode m, String s, Set<Integer> i) {
            super(context);
            this.context = context;
            mode = m;
            currentQuery = s;
            ids = i;
        }


        @Override
        public Cursor loadInBackground() {
            SQLiteDataHelper helper = null;
            // Gets its own helper because this runs off the main thread, and releases it in
            // finally even when the query throws; the returned cursor stays open for the loader to
            // deliver.
            helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                String[] columns = new String[]{"localizedCategoryTitle"};
                // Mode RETURN_EMPTY is passed down as the boolean flag. The id set is idsExclude
                // in FULL mode and the nearby set in NEARBY mode.
                return helper.getPreparedQueries().categoriesInFacilities(Global.currentLanguage, null, ids, currentQuery, mode == Mode.RETURN_EMPTY, columns);
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            Loader<Cursor> loader = null;
            SQLiteDataHelper helper = getHelperInternal();
            try {
                if (mode == Mode.FULL) {
                    // These three tag queries differ only in their boolean arguments; their
                    // results feed the exclude set and the decision to return nothing.
                    Set<Integer> tagsIds = helper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, true, false, false, Boolean.valueOf(false), null);
                    Set<Integer> tagsIdsHidden = helper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, true, false, false, Boolean.valueOf(true), null);
                    Set<Integer> tagsIdsHidden2 = helper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, false, false, false, Boolean.valueOf(true), null);
                    Set<Integer> idsExclude = helper.getPreparedQueries().getItemsWithConditionalTags(29, Global.currentLanguage, tagsIds, tagsIdsHidden);
                    boolean tagsEmpty = tagsIds.isEmpty() && tagsIdsHidden.isEmpty();
                    // Any selected tag, shown or hidden, turns on the filter subtitle.
                    subTitle = tagsEmpty ? null : getString(R.string.tags_filter_on);
                    Mode newMode;
                    // Traced through, this yields RETURN_EMPTY whenever at least one tag set is
                    // non-empty and idsExclude is null or empty. For example, tagsIds={3},
                    // tagsIdsHidden={} and idsExclude={} give RETURN_EMPTY, while idsExclude={7}
                    // keeps FULL.
                    if (!tagsEmpty && (
                            (!tagsIds.isEmpty() && !tagsIdsHidden.isEmpty()) ?
                                    (idsExclude == null || idsExclude.isEmpty() || tagsIds.isEmpty() || tagsIdsHidden.isEmpty() && !tagsIdsHidden2.isEmpty()) :
                                    (idsExclude == null || idsExclude.isEmpty()))) {
                        newMode = Mode.RETURN_EMPTY;
                    } else {
                        newMode = mode;
                    }
                    String currentQuery = FacilitiesListFragment.this.currentQuery;
                    loader = new MyCursorLoader(getActivity(), newMode, currentQuery, idsExclude);
                } else {
                    Mode nodesMode = mode;
                    Set<Integer> nearBy = helper.getPreparedQueries().getNearBy(29);
                    // An empty nearby set or Bluetooth being off gives an empty list. A null set
                    // with Bluetooth on keeps NEARBY and passes null to the query.
                    if (nearBy != null && nearBy.isEmpty() || !isBluetoothEnabled()) {
                        nodesMode = Mode.RETURN_EMPTY;
                    }
                    String currentQuery = FacilitiesListFragment.this.currentQuery;
                    loader = new MyCursorLoader(getActivity(), nodesMode, currentQuery, nearBy);
                }
                // The finally block releases this helper before the loader ever runs; the loader
                // acquires its own.
                return loader;
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor groupCursor) {
            // With one category the grouping is skipped and its facilities go straight into the
            // flat ListView; the group cursor only supplies that category's _id.
            if (groupCursor.getCount() == 1) {
                // we need to show children cursor
                groupCursor.moveToFirst();
                setUseExpandableListView(false);
                Cursor cursor = getChildCursor(groupCursor.getInt(groupCursor.getColumnIndex("_id")));
                FacilitiesCursorAdapter adapter = new FacilitiesCursorAdapter(getActivity(), cursor);
                Cursor oldCursor = listCursor;
                listCursor = cursor;
                listView.setAdapter(adapter);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            } else {
                // we need to show all the groups
                int positionToMoveTo = expandableListView.getFirstVisiblePosition();
                View view = expandableListView.getChildAt(0);
                int top = view == null ? 0 : view.getTop();
                setUseExpandableListView(true);
                // A fresh adapter is built for each load; its child cursors come from
                // childrenCursorListener.
                expandableListAdapter = new FacilitiesExpandableListAdapter(getActivity(), groupCursor, childrenCursorListener, FacilitiesExpandableListAdapter.Mode.FACILITIES);
                expandableListView.setAdapter(expandableListAdapter);
                if (currentOpenGroup != -1) {
                    expandableListView.expandGroup(currentOpenGroup);
                }
                expandableListView.setSelectionFromTop(positionToMoveTo, top);
            }
            // Zero categories also takes the expandable branch with an empty adapter, and the
            // empty text is shown instead.
            nothingToShow.setVisibility(groupCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            if (updateSubTitleInterface != null) {
                // Lets the host refresh its subtitle from getSubTitle now that onCreateLoader has
                // set it.
                updateSubTitleInterface.update();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (listCursor != null) {
                listView.setAdapter(null);
                listCursor.close();
                listCursor = null;
            }
        }
    };

    /**
     * Exactly one of the two lists is visible at a time.
     */
    private void setUseExpandableListView(boolean use) {
        listView.setVisibility(use ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(use ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns this so the call can be chained after construction. The interface is not saved in
     * the state bundle, so after recreation it stays null until setMode is called again.
     */
    public FacilitiesListFragment setMode(Mode mode, UpdateInterface i) {
        this.mode = mode;
        updateSubTitleInterface = i;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // The mode saved under "mode" overrides any value given to setMode before recreation.
            mode = (Mode) savedInstanceState.get("mode");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable("mode", mode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourist_list_fragment, container, false);
        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        if (mode == Mode.NEARBY) {
            // empty-state text for the nearby list mentions bluetooth being off
            nothingToShow.setText(String.format(getString(R.string.near_empty_bt_off), getString(R.string.nothing_to_show)));
        }
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(childClickListener);
        // Null removes the default expand indicator from group rows.
        expandableListView.setGroupIndicator(null);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(onItemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager manager = getLoaderManager();
        Bundle bundle = getArguments();
        // Loader id 0 gets the fragment arguments. initLoader reuses an existing loader with that
        // id, so update() uses restartLoader to force a new query.
        manager.initLoader(0, bundle, loaderCallbacks);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must contain action_update_near_by, or findItem returns null here.
        menu.findItem(R.id.action_update_near_by).setVisible(mode == Mode.NEARBY);
    }

    private void startDetailsActivity(int id, int groupId, View view) {
        // Wraps a plain intent for FacilityDetailsActivity, then adds the facility id, the host
        // intent's title extra, the category id and fromFacilityModule=true.
        Intent details = new Intent(new Intent(getActivity(), FacilityDetailsActivity.class));
        details
                .putExtra("id", id)
                .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                .putExtra("group_id", groupId)
                .putExtra("fromFacilityModule", true);

        // The shared-element transition on the row's image, named "image", runs only when that
        // image is visible and the API level is 16 or higher. The row view must contain
        // R.id.image. Both branches start through the activity, so the result goes to the
        // activity.
        if (view.findViewById(R.id.image).getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= 16) {
            getActivity().startActivityForResult(details,
                    BaseActivity.REQUEST_DETAILS,
                    ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image")
                            .toBundle());
        } else {
            getActivity().startActivityForResult(details,
                    BaseActivity.REQUEST_DETAILS);
        }
    }

    /**
     * Starts a GetInBeaconTagsTask with the given full flag. When it finishes, the list reloads
     * only if the host activity still exists and is not finishing.
     */
    public void getInBeaconTags(boolean full) {
        if (getInBeaconTagsTask != null) {
            getInBeaconTagsTask = null;
        }
        getInBeaconTagsTask = new GetInBeaconTagsTask(getActivity(), full) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (FacilitiesListFragment.this.getActivity() != null && (Build.VERSION.SDK_INT <= 16 || !FacilitiesListFragment.this.getActivity().isDestroyed()) && !FacilitiesListFragment.this.getActivity().isFinishing()) {
                    FacilitiesListFragment.this.update();
                }
            }
        };
        getInBeaconTagsTask.execute();
    }

    /**
     * Builds one category's facilities cursor from the same inputs as onCreateLoader: the
     * tag-based exclude set in FULL mode, the nearby set otherwise. The caller owns the returned
     * cursor; only the helper is released here.
     */
    private Cursor getChildCursor(int categoryId) {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            if (mode == Mode.FULL) {
                Set<Integer> tagsIds = helper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, true, false, false, Boolean.valueOf(false), null);
                Set<Integer> tagsIdsHidden = helper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, true, false, false, Boolean.valueOf(true), null);
                Set<Integer> idsExclude = helper.getPreparedQueries().getItemsWithConditionalTags(29, Global.currentLanguage, tagsIds, tagsIdsHidden);
                return helper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId,
                        idsExclude, currentQuery);
            } else {
                Set<Integer> idsInclude = helper.getPreparedQueries().getNearBy(29);
                return helper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId,
                        idsInclude, currentQuery);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Does nothing while the inherited activity field is null; otherwise it reruns loader 0 with
     * the current mode and query.
     */
    public void update() {
        if (activity != null) {
            getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
        }
    }

    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            // For example "cafe" becomes "%cafe%"; null or "" stores null, which clears the
            // filter.
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false on devices without a Bluetooth adapter.
        return (adapter != null && adapter.isEnabled());
    }


    /**
     * RETURN_EMPTY is computed in onCreateLoader and handed to the loader, while FULL and NEARBY
     * come from setMode.
     */
    public enum Mode {
        FULL,
        RETURN_EMPTY,
        NEARBY
    }
}
