/*
 * Searches an event's programs by text, lists the matches and opens a program's details on tap.
 * The event id comes from setData, which has to run before the view is created, because
 * onCreateView already runs the first query with it. updateSearch stores the latest text and swaps
 * the adapter's cursor, and update repeats that with the stored text.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.ScheduleSearchCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

public class ScheduleSearchFragment extends BaseFragment {

    private ScheduleSearchCursorAdapter mScheduleSearchAdapter;
    private int eventId;
    /**
     * The last text passed to updateSearch; it stays null until the first call, and update treats
     * null like an empty query.
     */
    private String currentQuery;

    public ScheduleSearchFragment() {
    }

    /**
     * Returns this so it can be chained after the constructor; eventId is kept only in this field,
     * not in the fragment arguments.
     */
    public ScheduleSearchFragment setData(final int eventId) {
        this.eventId = eventId;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.search_fagment, container, false);
        
        // The search input in this layout is hidden, so queries reach this fragment only through
        // updateSearch.
        inflate.findViewById(R.id.search_container).setVisibility(View.GONE);

        // Consuming every touch keeps taps from falling through this view to whatever lies beneath
        // it.
        inflate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ListView listView = (ListView)inflate.findViewById(R.id.exhibitors_search_list);
        listView.setEmptyView(inflate.findViewById(R.id.empty_view));
        listView.setOnItemClickListener(programListener);
        // The first cursor is queried with the empty string as given, without the percent signs
        // that updateSearch adds.
        mScheduleSearchAdapter = new ScheduleSearchCursorAdapter(getActivity(), getSearchCursor(""));
        listView.setAdapter(mScheduleSearchAdapter);

        return inflate;
    }

    private AdapterView.OnItemClickListener programListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                          int position, final long id) {

            Intent intent = new Intent(activity, ProgramDetailsActivity.class).putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"));

            // A shared-element transition on the row image, named "image", is used only when the
            // image is shown and the platform is Jelly Bean or newer; otherwise the plain start is
            // used. Both paths return the result to the activity under REQUEST_DETAILS.
            if (view.findViewById(R.id.image).getVisibility() == View.VISIBLE &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image");
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS, options.toBundle());
            } else {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
            }
        }
    };

    private Cursor getSearchCursor(String query) {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            return helper.getPreparedQueries().searchPrograms(Global.currentLanguage, eventId, query, "_id", "startTime",
                    "endTime", "localizedProgramsTitle",
                    "image", "favorite", "general");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    public void updateSearch(String query) {
        if (mScheduleSearchAdapter == null) return;
        currentQuery = query;
        if (!TextUtils.isEmpty(query)) {
            // Wraps the text in percent signs on both sides, e.g. "jazz" becomes "%jazz%".
            mScheduleSearchAdapter.changeCursor(this.getSearchCursor("%" + query + "%"));
            mScheduleSearchAdapter.notifyDataSetChanged();
        } else {
            // Empty or null text clears the list instead of querying, so the empty view shows.
            mScheduleSearchAdapter.changeCursor(null);
            mScheduleSearchAdapter.notifyDataSetChanged();
        }
    }

    public void update() {
        // Reruns the stored text so fresh data appears under the same filter.
        updateSearch(currentQuery);
    }
}
