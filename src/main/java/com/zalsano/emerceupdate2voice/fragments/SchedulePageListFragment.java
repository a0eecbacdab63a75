/*
 * Shows one day's programs of an event in a list and opens a program's details on tap. newInstance
 * packs the event id, day, mode and tag set into the arguments. onActivityCreated reads them
 * through getCursor to build the adapter, and update reruns the same query to swap in a fresh
 * cursor. The adapter field is the shared state: it is null before onActivityCreated and after
 * onDestroyView, and update does nothing then.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.ScheduleCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

import java.util.Date;
import java.util.HashSet;

public class SchedulePageListFragment extends BaseFragment {

    private ScheduleCursorAdapter mScheduleAdapter;
    /**
     * Projection for programsForDay; the "S." prefix is an SQL table alias qualifier and has to
     * match the alias used inside that query.
     */
    private final String[] COLUMNS = new String[]{"S._id", "localizedProgramsTitle", "startTime", "endTime",
            "favorite", "S.image", "general", "usedForMeetings", "meeting_state"};
    private ListView listView;

    /**
     * The date and tag set are stored as Serializable, so getCursor casts them back to Date and
     * HashSet<Integer>; programTags is only read in mode 1009.
     */
    public static SchedulePageListFragment newInstance(final int eventId, final Date currentDate, final int mode, final HashSet<Integer> programTags) {
        final SchedulePageListFragment fragment = new SchedulePageListFragment();

        final Bundle arguments = new Bundle();
        arguments.putSerializable("currentDate", currentDate);
        arguments.putInt("mode", mode);
        arguments.putInt("eventId", eventId);
        arguments.putSerializable("program_tags_ids", programTags);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.list_activity, container, false);
        listView = (ListView) inflate.findViewById(R.id.list_view);
        listView.setEmptyView(inflate.findViewById(R.id.empty_view));

        return inflate;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the query once for the first cursor; listView was found in onCreateView, which runs
        // before this callback.
        mScheduleAdapter = new ScheduleCursorAdapter(getActivity(), getCursor());
        listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        // A one dp divider, converted to pixels for the screen density.
        listView.setDividerHeight(LFUtils.getPixelsFromDp(getActivity(), 1));
        listView.setAdapter(mScheduleAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        // Handing the adapter a null cursor makes it drop the current one, and nulling the field
        // turns a later update() into a no-op until the view is built again.
        if (mScheduleAdapter != null) {
            mScheduleAdapter.changeCursor(null);
            mScheduleAdapter = null;
        }
        super.onDestroyView();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            // The row id is narrowed to int as the program id, and the host activity's own "title"
            // extra is passed on; the activity, not this fragment, receives the result under
            // REQUEST_DETAILS.
            getActivity().startActivityForResult(new Intent(getActivity(), ProgramDetailsActivity.class)
                    .putExtra("id", (int)id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title")), BaseActivity.REQUEST_DETAILS);
        }
    };

    // Modes 1008 and 1009 select the general flag and the program tag filter for the query
    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            final Bundle arguments = getArguments();
            int mode = arguments.getInt("mode");
            // Mode 1008 sends true and null for the two flags and no tags; mode 1009 sends false,
            // null and the stored tag set; any other mode sends false, Boolean.FALSE and no tags.
            // The day is the formatted date cut to its first ten characters, and a missing eventId
            // defaults to 0.
            return helper.getPreparedQueries().programsForDay(Global.currentLanguage, arguments.getInt("eventId", 0), DateUtils.formatSqlDate((Date) arguments.getSerializable("currentDate")).substring(0, 10), mode == 1008, (mode != 1008 && mode != 1009) ? Boolean.valueOf(false) : null, (mode == 1009 ? (HashSet<Integer>) getArguments().getSerializable("program_tags_ids") : null), COLUMNS);
        } finally {
            // The helper is released once the query call returns or throws, while the returned
            // cursor goes to the caller.
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    public void update() {
        // Skips calls that arrive before onActivityCreated or after onDestroyView.
        if (mScheduleAdapter == null) return;
        mScheduleAdapter.changeCursor(getCursor());
    }
}
