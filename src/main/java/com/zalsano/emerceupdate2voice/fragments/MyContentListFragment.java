/*
 * Lists content items for one event id in the current language by binding a database cursor to a
 * cursor adapter, with an empty view shown when there are no rows. Mode and event id are set
 * through setData and written to saved state, so a re-created fragment restores them. The adapter
 * is created in onActivityCreated, update() swaps in a fresh cursor, and onDestroyView detaches
 * it; a row tap hands the row view and its id to ActivityUnits.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.MyContentCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;

public class MyContentListFragment extends BaseFragment {
    /**
     * Columns requested from the content query, and so the only ones the adapter can read.
     */
    private final String[] COLUMNS = new String[]{"title",
            "_id",
            "fileUrl",
            "url"};

    public enum Mode {
        FULL
    }

    private ListView listView;
    private Mode mode = Mode.FULL;
    private int eventId;
    private MyContentCursorAdapter adapter;

    public MyContentListFragment() { }

    /**
     * Chainable setter, called before the fragment is shown; the values are also written to saved
     * state.
     */
    public MyContentListFragment setData(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // After re-creation the saved values replace the defaults, since setData is not called
            // again.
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

        View v = inflater.inflate(R.layout.my_content_activity, container, false);
        listView = (ListView) v.findViewById(R.id.items_container);

        listView.setEmptyView(v.findViewById(R.id.empty_view));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is filled here rather than in onCreateView, so listView is already assigned
        // when the adapter is set.
        adapter = new MyContentCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // CursorAdapter.changeCursor(null) closes the current cursor. Nulling the adapter
            // makes any later update() return early instead of querying for a list that no longer
            // exists.
            adapter.changeCursor(null);
            adapter = null;
        }
        super.onDestroyView();
    }

    /**
     * Queries content for eventId in Global.currentLanguage. The helper is released in finally, so
     * it is also released when the query throws.
     */
    private Cursor getCursor() {
        Cursor result = null;

        SQLiteDataHelper helper = getHelperInternal();
        try {
            result = helper.getPreparedQueries().getMyContent(Global.currentLanguage, true, -1,
                    eventId, null, COLUMNS);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        return result;
    }


    public void update() {
        // With no adapter there is no list to refresh yet, or any more; otherwise changeCursor
        // closes the previous cursor.
        if (adapter == null) {
            return;
        }
        adapter.changeCursor(getCursor());
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ActivityUnits.tryOpenMyContent(view, (int) id);
        }
    };
}
