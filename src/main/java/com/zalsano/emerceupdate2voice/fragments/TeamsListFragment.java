/*
 * Lists teams from the local SQLite helper, either all of them or only favorites, optionally
 * narrowed by a search pattern. The adapter is created in onActivityCreated with a cursor from
 * getCursor. update() and updateSearch() swap in a fresh cursor, and onDestroyView drops it.
 * Tapping a row opens the team details screen, with a shared image transition when the row shows
 * an image.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.TeamDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.TeamsCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

public class TeamsListFragment extends BaseFragment {

    /**
     * Columns requested for each team row. _ID supplies the id that the click listener passes on.
     */
    private final String[] COLUMNS = { BaseColumns._ID, "favorite", "title", "right_item_id" };

    private ListView listView;
    private TeamsCursorAdapter adapter;
    /**
     * FAVORITE makes getCursor ask for favorite teams only.
     */
    private Mode mode = Mode.FULL;
    private String currentQuery;

    public enum Mode {
        FULL, FAVORITE;
    }

    /**
     * Returns this so it can be chained. It should be called before the fragment is created, since
     * a saved mode restored in onCreate overrides it.
     */
    public TeamsListFragment setData(Mode mode) {
        this.mode = mode;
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
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.list_activity, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        // The ListView shows this view on its own whenever the adapter is empty.
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter exists only from this point on. update() does nothing before then.
        adapter = new TeamsCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // changeCursor(null) closes the current cursor. Clearing adapter makes later update()
            // calls no-ops.
            adapter.changeCursor(null);
            adapter = null;
        }
    }

    private Cursor getCursor() {
        SQLiteDataHelper db = getHelperInternal();
        try {
            // The cursor is returned to the caller, while the helper is released in the finally
            // block.
            return db.getPreparedQueries().getTeams(Global.currentLanguage, mode == Mode.FAVORITE, null, currentQuery, COLUMNS);
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is cast to int for the details screen. The title is forwarded from the
            // hosting activity's own intent.
            Intent intent = new Intent(getActivity(), TeamDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"));
            // The shared-element transition needs the "image" view to be visible and Jelly Bean or
            // later. Otherwise the screen is started without options.
            if (view.findViewById(R.id.image).getVisibility() == View.VISIBLE && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS, ActivityOptionsCompat
                        .makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
            } else {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
            }
        }
    };

    public void update() {
        if (adapter == null) {
            return;
        }
        // changeCursor closes the previous cursor, so repeated searches leave no cursors open.
        adapter.changeCursor(getCursor());
    }

    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            // For example, "ab" becomes "%ab%" for a substring match. Empty or null text removes
            // the filter.
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }
        TeamsListFragment.this.update();
    }
}
