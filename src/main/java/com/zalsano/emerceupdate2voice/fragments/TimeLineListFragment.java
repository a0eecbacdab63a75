/*
 * Shows timeline messages from the local database in a list and re-queries them on demand. The
 * mode, event id and title come from the arguments set in newInstance, and the mode and event id
 * also survive in the saved state. onActivityCreated builds the cursor adapter once, then update()
 * and updateSearch() swap in a fresh cursor from getCursor. Pull-to-refresh only forwards to the
 * checkNewMessages callback, so the host must call hideRefresh to stop the spinner. getSubTitle
 * reports the tag-filter state computed by the most recent FILTERS query.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.TimeLineMessageDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.TimeLineCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class TimeLineListFragment extends BaseFragment {

  public enum Mode {
    ALL, FAVORITE, MY, FILTERS;
  }
  private static final String ARG_TYPE = "type";
  private static final String ARG_TITLE = "title";

  /**
   * Read from the arguments in onCreate, then replaced by the saved value when the fragment is
   * restored.
   */
  private Mode mode;

  private ListView list;
  private String title;
  private SwipeRefreshLayout refresh;
  private UpdateInterface checkNewMessages;
  private UpdateInterface userLoggedInListenerForActivity;
  private int eventId;
  private String subTitle;
  /**
   * Holds a SQL LIKE pattern wrapped in percent signs, or null when no search is active.
   */
  private String currentQuery;

  public void setCheckNewMessages(UpdateInterface checkNewMessages) {
    this.checkNewMessages = checkNewMessages;
  }

  public void setUserLoggedInListenerForActivity(UpdateInterface userLoggedInListenerForActivity) {
    this.userLoggedInListenerForActivity = userLoggedInListenerForActivity;
  }

  public static TimeLineListFragment newInstance(Mode mode, String title, int eventId) {
    TimeLineListFragment fragment = new TimeLineListFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_TYPE, mode);
    args.putString(ARG_TITLE, title);
    args.putInt("event_id", eventId);
    fragment.setArguments(args);
    return fragment;
  }

  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The row id comes from the adapter and is narrowed to int; the title sent is the fragment's
      // own argument.
      startActivityForResult(new Intent(getActivity(), TimeLineMessageDetailsActivity.class).
          putExtra("id", (int) id).putExtra("event_id", eventId).
          putExtra(ARG_TITLE, title), BaseActivity.REQUEST_DETAILS);
    }
  };

  private TimeLineCursorAdapter adapter;

  /**
   * Gives the adapter one fixed listener that forwards to whatever activity listener is set at
   * call time, so the activity may attach it later or not at all.
   */
  private UpdateInterface userLoggedInListener = new UpdateInterface() {
    @Override
    public void update() {
      if (userLoggedInListenerForActivity != null) userLoggedInListenerForActivity.update();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mode = (Mode) getArguments().getSerializable(ARG_TYPE);
    title = getArguments().getString(ARG_TITLE);
    eventId = getArguments().getInt("event_id", 0);
    // On restore the saved mode and event id win over the arguments, while the title is always
    // taken from the arguments.
    if (savedInstanceState != null) {
      mode = (Mode) savedInstanceState.get("mode");
      eventId = savedInstanceState.getInt("event_id");
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    outState.putSerializable("mode", mode);
    outState.putInt("event_id", eventId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.timeline_list, container, false);
    list = (ListView) view.findViewById(android.R.id.list);
    list.setOnItemClickListener(onItemClickListener);
    list.setEmptyView(view.findViewById(R.id.empty_view));
    ((TextView) view.findViewById(R.id.empty_view)).setText(R.string.timeline_nothing_to_show);
    refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
    refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light,
        R.color.holo_blue_light, R.color.holo_orange_light);

    refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        if (checkNewMessages != null) checkNewMessages.update();
      }
    });

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The helper reference is released in finally, even if building the adapter or the first query
    // throws.
    SQLiteDataHelper dataHelperInternal = getHelperInternal();
    try {
      // The adapter's title comes from the host activity's intent extra, not from this fragment's
      // title argument.
      adapter = new TimeLineCursorAdapter(getActivity(), getCursor(),
          getActivity().getIntent().getStringExtra(ARG_TITLE), userLoggedInListener, eventId);
      list.setAdapter(adapter);
    } finally {
      if (dataHelperInternal != null) releaseHelperInternal();
    }
  }

  @Override
  public void onDestroyView() {
    if (adapter != null) adapter.changeCursor(null);
    adapter = null;
    super.onDestroyView();
  }

  public void hideRefresh() {
    if (refresh != null) refresh.setRefreshing(false);
  }

  public void update() {
    // Before onActivityCreated there is no adapter, so early calls do nothing; changeCursor also
    // closes the previous cursor.
    if (adapter != null) adapter.changeCursor(getCursor());
  }

  public void updateSearch(String currentQuery) {
    if (!TextUtils.isEmpty(currentQuery)) {
      // For example "expo" becomes "%expo%", so any message containing it matches; null or empty
      // input clears the search.
      this.currentQuery = "%" + currentQuery + "%";
    } else {
      this.currentQuery = null;
    }
    update();
  }

  private Cursor getCursor() {
    Cursor cursor = null;
    SQLiteDataHelper dataDataHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
    try {
      Set<Integer> tags = null;
      // FILTERS first checks whether any tag groups exist, then gets the tags for action type 66;
      // with none it returns a null cursor and the list shows its empty view.
      if (mode == Mode.FILTERS) {
        cursor = dataDataHelper.getPreparedQueries().getTagGroups(Global.currentLanguage,
            null, true, false);
        boolean tagGroupsExists = cursor.getCount() > 0;
        tags = dataDataHelper.getPreparedQueries().
            tagsByActionType(66, null, null, eventId,
                Global.currentLanguage, true, false, false, null, tagGroupsExists);
        if (tags.isEmpty()) {
          subTitle = null;
          return null;
        }
        // The first group cursor is closed before the variable is reused so it does not leak; the
        // finally block closes only the last one.
        cursor.close();
        cursor = dataDataHelper.getPreparedQueries().getTagGroups(Global.currentLanguage,
            tags, false, true);
        tags = dataDataHelper.getPreparedQueries().
            tagsByActionType(66, null, null, eventId,
                Global.currentLanguage, true, true, false, null, tagGroupsExists);
        // The second tag query differs from the first only in one flag, and its result decides
        // both the subtitle and whether anything is listed.
        subTitle = tags.isEmpty() ? null : getString(R.string.tags_filter_on);
        if (tags.isEmpty()) return null;
      }
      int currentUserId = UsersUtils.getCurrentUserId();
      // The returned message cursor is never stored in cursor, so the finally block leaves it open
      // for the adapter to own.
      return dataDataHelper.getPreparedQueries().getTimeLineMessages(currentUserId, mode == Mode.FAVORITE,
          mode == Mode.MY, mode == Mode.FILTERS ? tags : null,
          currentQuery, eventId, TimeLineCursorAdapter.COLUMNS);
    } finally {
      if (cursor != null && !cursor.isClosed()) cursor.close();
      if (dataDataHelper != null) OpenHelperManager.releaseHelper();
    }
  }

  public String getSubTitle() {
    return subTitle;
  }
}
