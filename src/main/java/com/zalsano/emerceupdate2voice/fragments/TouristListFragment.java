/*
 * Lists tourist items grouped by category, loaded in the background through a cursor loader. When
 * the load yields one category, a flat list of that category's items is shown; otherwise an
 * expandable list of categories is shown, each group fetching its children on demand, with at most
 * one group open and the scroll position kept across reloads. In FULL mode, tag filters for action
 * type 15 work out which items are allowed and may turn the load into an empty result, while
 * FAVORITE limits results to favourites. Callers set the mode with setMode, then use update() and
 * updateSearch() to restart the loader. The subtitle callback runs after each load so the host can
 * read getSubTitle.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.TouristInfoDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.TouristCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.TouristExpandableAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class TouristListFragment extends BaseFragment {

  public enum Mode {
    FULL, FAVORITE, RETURN_EMPTY;
  }

  private TextView nothingToShow;

  private ExpandableListView expandableListView;
  private ListView listView;

  private Mode mode = Mode.FULL;
  private TouristExpandableAdapter expandableListAdapter;
  /**
   * -1 means no group is open; otherwise it is the group to expand again after each reload.
   */
  private int currentOpenGroup = -1;
  private UpdateInterface updateSubTitleInterface;
  private String subTitle;

  private View view;
  private String currentQuery;

  /**
   * Acts as an accordion: tapping an open group closes it, and tapping a closed one closes the
   * rest, opens it and scrolls it to the top. Returning true stops the default toggle from undoing
   * this.
   */
  private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
      if (expandableListView.isGroupExpanded(groupPosition)) {
        expandableListView.collapseGroup(groupPosition);
        if (expandableListView.getChildAt(groupPosition) != null)
          expandableListView.getChildAt(groupPosition).setEnabled(true);
        currentOpenGroup = -1;
      } else {
        currentOpenGroup = groupPosition;
        int groupCount = expandableListView.getCount();
        for (int i = 0; i < groupCount; i++) {
          expandableListView.collapseGroup(i);
          if (expandableListView.getChildAt(i) != null) expandableListView.getChildAt(i).setSelected(false);
        }
        if (expandableListView.getChildAt(groupPosition) != null)
          expandableListView.getChildAt(groupPosition).setEnabled(true);
        expandableListView.expandGroup(groupPosition);
        expandableListView.setSelectionFromTop(groupPosition, 0);
      }
      return true;
    }
  };

  private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
      Cursor cursor = (Cursor) (parent.getExpandableListAdapter().getGroup(groupPosition));
      // Group rows expose the category id under the alias "C._id", which is passed on to the
      // details screen as its group id.
      int categoryId = cursor.getInt(cursor.getColumnIndex("C._id"));
      startDetailsActivity((int) id, categoryId, v);
      return false;
    }
  };

  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
      // Rows in the flat list carry their own "category" column, so no group cursor is needed
      // here.
      int categoryId = cursor.getInt(cursor.getColumnIndex("category"));
      startDetailsActivity((int) id, categoryId, view);
    }
  };

  /**
   * Exactly one of the two lists is visible at a time.
   */
  private void setUseExpandableListView(boolean useExpandable) {
    listView.setVisibility(useExpandable ? View.GONE : View.VISIBLE);
    expandableListView.setVisibility(useExpandable ? View.VISIBLE : View.GONE);
  }

  /**
   * Runs the category query off the main thread, getting and releasing a database helper for each
   * load. The ids restrict which items count, and RETURN_EMPTY is passed as the final query flag.
   */
  private static class MyCursorLoader extends CursorLoader {
    private Mode mode;
    private Set<Integer> ids;
    private Context context;
    private String currentQuery;

    public MyCursorLoader(Context context, Mode mode, String currentQuery, Set<Integer> ids) {
      super(context);
      this.context = context;
      this.mode = mode;
      this.currentQuery = currentQuery;
      this.ids = ids;
    }

    @Override
    public Cursor loadInBackground() {
      // The helper is released in finally, so it is released even if the query throws.
      SQLiteDataHelper dataDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
      try {
        return dataDataHelper.getPreparedQueries().categoriesInTourists(Global.currentLanguage,
            new String[]{"localizedCategoryTitle"}, null, mode == Mode.FAVORITE, ids,
            currentQuery, mode == Mode.RETURN_EMPTY);
      } finally {
        if (dataDataHelper != null) OpenHelperManager.releaseHelper();
      }
    }
  }

  private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int cursor, Bundle args) {
      // Only FULL mode applies tag filtering; the three tag sets differ only in their boolean
      // flags.
      if (mode == Mode.FULL) {
        SQLiteDataHelper dataHelperInternal = getHelperInternal();
        Set<Integer> noConditionedTags;
        Set<Integer> conditionedTags;
        Set<Integer> selectedTags;
        Set<Integer> addressesWithConditionedTags;
        try {
          noConditionedTags = dataHelperInternal.getPreparedQueries().
              tagsByActionType(15, null, null, 0,
                  Global.currentLanguage, true, false, false, false, null);
          conditionedTags = dataHelperInternal.getPreparedQueries().
              tagsByActionType(15, null, null, 0,
                  Global.currentLanguage, true, false, false, true, null);
          selectedTags = dataHelperInternal.getPreparedQueries().
              tagsByActionType(15, null, null, 0,
                  Global.currentLanguage, false, false, false, true, null);
          addressesWithConditionedTags = dataHelperInternal.getPreparedQueries().
              getItemsWithConditionalTags(15, Global.currentLanguage,
                  noConditionedTags, conditionedTags);
        } finally {
          if (dataHelperInternal != null) releaseHelperInternal();
        }

        // The filter counts as on when either tag set is non-empty, and the subtitle is set here,
        // before the load, for the callback in onLoadFinished to pick up.
        boolean filterOn = (!noConditionedTags.isEmpty() || !conditionedTags.isEmpty());
        subTitle = filterOn ? getString(R.string.tags_filter_on) : null;
        // With an active filter and no matching items the loader returns an empty result
        Mode currentMode;
        // Both branches come to the same rule: with the filter on, the load is forced empty
        // exactly when addressesWithConditionedTags is null or empty. For example,
        // noConditionedTags {3}, conditionedTags {} and no matching addresses give RETURN_EMPTY.
        if (filterOn) {
          if (noConditionedTags.isEmpty() || conditionedTags.isEmpty() ||
              ((noConditionedTags.isEmpty() || conditionedTags.isEmpty()) && !selectedTags.isEmpty())) {
            if (addressesWithConditionedTags == null || addressesWithConditionedTags.isEmpty()) {
              currentMode = Mode.RETURN_EMPTY;
            } else {
              currentMode = mode;
            }
          } else {
            if (addressesWithConditionedTags == null || addressesWithConditionedTags.isEmpty() ||
                noConditionedTags.isEmpty() || conditionedTags.isEmpty()) {
              currentMode = Mode.RETURN_EMPTY;
            } else {
              currentMode = mode;
            }
          }
        } else {
          currentMode = mode;
        }
        // The address set is passed even when the filter is off.
        return new MyCursorLoader(getActivity(), currentMode, currentQuery, addressesWithConditionedTags);
      } else {
        // FAVORITE and RETURN_EMPTY loads get no id restriction.
        return new MyCursorLoader(getActivity(), mode, currentQuery, null);
      }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
      // A single category is shown as a flat list of its items; moveToFirst is needed before its
      // _id can be read.
      if (cursor.getCount() == 1) {
        cursor.moveToFirst();
        setUseExpandableListView(false);
        Object oldAdapter = listView.getAdapter();
        TouristCursorAdapter simpleCursorAdapter = new TouristCursorAdapter(getActivity(),
            getChildCursor((cursor.getInt(cursor.getColumnIndex("_id")))));
        listView.setAdapter(simpleCursorAdapter);
        if (oldAdapter instanceof TouristCursorAdapter) {
          Cursor oldCursor = ((TouristCursorAdapter) oldAdapter).getCursor();
          if (oldCursor != null && !oldCursor.isClosed()) oldCursor.close();
        }
      } else {
        // The scroll offset is captured before the adapter is replaced, because setting a new
        // adapter would otherwise jump back to the top.
        int firstVisiblePosition = expandableListView.getFirstVisiblePosition();
        View v = expandableListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        setUseExpandableListView(true);
        expandableListAdapter = new
            TouristExpandableAdapter(getActivity(), cursor, childrenCursorListener);
        expandableListView.setAdapter(expandableListAdapter);
        if (currentOpenGroup != -1) expandableListView.expandGroup(currentOpenGroup);
        expandableListView.setSelectionFromTop(firstVisiblePosition, top);
      }
      // The empty message is toggled by hand because neither list has an empty view set.
      nothingToShow.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
      if (updateSubTitleInterface != null) {
        updateSubTitleInterface.update();
      }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    }
  };

  /**
   * The expandable adapter calls this for each group cursor to get that category's items.
   */
  private TouristExpandableAdapter.ChildrenCursorListener childrenCursorListener =
      new TouristExpandableAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor cursor) {
          return getChildCursor(cursor.getInt(cursor.getColumnIndex("_id")));
        }
      };

  /**
   * Returns this for chaining. The mode is kept in saved state, but the callback is not and must
   * be set again after re-creation.
   */
  public TouristListFragment setMode(Mode mode, UpdateInterface updateSubTitleInterface) {
    this.mode = mode;
    this.updateSubTitleInterface = updateSubTitleInterface;
    return this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    if (savedInstanceState != null) {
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
    expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
    expandableListView.setOnGroupClickListener(groupClickListener);
    expandableListView.setOnChildClickListener(childClickListener);
    expandableListView.setGroupIndicator(null);
    listView = (ListView) view.findViewById(R.id.list);
    listView.setOnItemClickListener(onItemClickListener);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Loader id 0 must match the id used by restartLoader in update().
    getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
  }

  private void startDetailsActivity(int id, int categoryId, View v) {
    Intent intent = new Intent(getActivity(), TouristInfoDetailsActivity.class)
        .putExtra("id", id)
        .putExtra("title", getActivity().getIntent().getStringExtra("title"))
        .putExtra("group_id", categoryId);
    // The request is started from the activity, so the result goes to the activity rather than
    // this fragment.
    getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
  }

  private Cursor getChildCursor(int categoryId) {
    SQLiteDataHelper dataHelperInternal = getHelperInternal();
    try {
      // FULL recomputes the tag sets on every call, FAVORITE restricts to favourites, and
      // RETURN_EMPTY falls to default and returns null.
      switch (mode) {
        case FULL:
          HashSet<Integer> noConditionedTags = dataHelperInternal.getPreparedQueries().
              tagsByActionType(15, null, null, 0,
                  Global.currentLanguage, true, false, false, false, null);
          HashSet<Integer> conditionedTags = dataHelperInternal.getPreparedQueries().
              tagsByActionType(15, null, null, 0,
                  Global.currentLanguage, true, false, false, true, null);
          HashSet<Integer> addressesWithConditionedTags = dataHelperInternal.getPreparedQueries().
              getItemsWithConditionalTags(15, Global.currentLanguage,
                  noConditionedTags, conditionedTags);
          return dataHelperInternal.getPreparedQueries().
              touristsByCategory(Global.currentLanguage, categoryId, addressesWithConditionedTags, false, currentQuery);
        case FAVORITE:
          return dataHelperInternal.getPreparedQueries().touristsByCategory(
              Global.currentLanguage, categoryId, null, true, currentQuery);
        default:
          return null;
      }
    } finally {
      if (dataHelperInternal != null) releaseHelperInternal();
    }
  }

  public void update() {
    // The restart runs only while the inherited activity reference is set; otherwise the request
    // is dropped.
    if (activity != null) {
      getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
    }
  }

  public void updateSearch(String currentQuery) {
    // For example "museum" becomes "%museum%"; null or empty input clears the search before the
    // reload.
    if (!TextUtils.isEmpty(currentQuery)) {
      this.currentQuery = "%" + currentQuery + "%";
    } else {
      this.currentQuery = null;
    }
    update();
  }

  public String getSubTitle() {
    return subTitle;
  }
}
