/*
 * Lists floors and locations for a set of location ids and reports the tapped location to the host
 * activity. onAttach requires that activity to implement LocationSelectionListener. onCreateView
 * reads the ids from the activity's intent, and onActivityCreated queries with them to fill a
 * SimpleCursorAdapter. update reruns the query and swaps the cursor once the adapter exists.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import java.util.Collection;

public class SelectLocationFragment extends BaseFragment {

    public interface LocationSelectionListener {
        void onLocationSelected(int locationId);
    }

    private SimpleCursorAdapter mLocationsAdapter;
    private ListView listView;
    private LocationSelectionListener mExtListener;
    private Collection<Integer> ids;
    /**
     * Projection for floorsWithLocationsByIds; the adapter binds the two title columns to
     * R.id.floor and R.id.location.
     */
    public static String[] LOCATIONS_COLUMNS = new String[]{"L._id", "localizedFloorTitle", "localizedLocationTitle"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws at attach time rather than when a location is first tapped.
        if (!(activity instanceof LocationSelectionListener))
            throw new IllegalStateException("Holder activity must implement LocationSelectionListener interface");
        mExtListener = ((LocationSelectionListener) activity);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // getIntegerArrayListExtra returns null when the "location_ids" extra is absent, and that
        // value goes to the query unchanged.
        ids = getActivity().getIntent().getIntegerArrayListExtra("location_ids");

        final View inflate = inflater.inflate(R.layout.locations_list, container, false);
        listView = (ListView) inflate.findViewById(R.id.list_view);
        listView.setEmptyView(inflate.findViewById(R.id.empty_view));

        return inflate;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Flag 0 sets no auto-requery and no content observer, so new data shows only through
        // update().
        mLocationsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.locations_list_row, getCursor(), new String[]{
                "localizedFloorTitle", "localizedLocationTitle"}, new int[]{R.id.floor, R.id.location}, 0);
        listView.setAdapter(mLocationsAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            // The row id is narrowed to int and handed to the activity as the location id.
            mExtListener.onLocationSelected((int) id);
        }
    };

    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            return helper.getPreparedQueries().floorsWithLocationsByIds(Global.currentLanguage, ids, LOCATIONS_COLUMNS);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    public void update() {
        // changeCursor closes the previous cursor; before onActivityCreated the call is skipped.
        if (mLocationsAdapter != null) mLocationsAdapter.changeCursor(getCursor());
    }
}
