/*
 * Lists the program days as groups of an expandable list and opens a program's details when a
 * child row is tapped. Two queries give the distinct start days and the distinct end days. End
 * days missing from the start days are merged in, and the union, sorted as strings, then replaces
 * the start cursor as the group cursor. Only one group stays expanded at a time, tracked in
 * mLastExpandedPosition, and the keyboard is hidden on both pause and resume.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.adapters.ProgramSessionAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class ScheduleSessionsFragment extends BaseFragment {

    /**
     * -1 means no group has been expanded yet.
     */
    private int mLastExpandedPosition = -1;
    private ExpandableListView mList;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View inflate = inflater.inflate(R.layout.program_sessions_list, container, false);
        mList = (ExpandableListView) inflate.findViewById(R.id.program_sessions_list);
        mList.setEmptyView(inflate.findViewById(R.id.empty_view));
        mList.setGroupIndicator(null);

        mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses the group opened before when another one opens, so at most one is
                // expanded.
                if (mLastExpandedPosition != -1 && groupPosition != mLastExpandedPosition) {
                    mList.collapseGroup(mLastExpandedPosition);
                }
                mLastExpandedPosition = groupPosition;
            }
        });
        mList.setOnChildClickListener(programListener);

        Cursor startGroupCursor = getCursor(true);
        ProgramSessionAdapter adapter = new ProgramSessionAdapter(getActivity());
        try {
            List<Date> begin = new ArrayList<Date>();
            // The TreeSet keeps the day strings unique and in string order, while begin holds the
            // parsed Dates used for the membership check.
            TreeSet<String> ends = new TreeSet<String>();
            if (startGroupCursor.moveToFirst())
                do {
                    // Column 0 is the only selected column, the day string built in getCursor.
                    String date = startGroupCursor.getString(0);
                    begin.add(DateUtils.parseSqlDate(date));
                    ends.add(date);
                } while (startGroupCursor.moveToNext());

            // Days on which programs only end are added to the start days
            final Cursor endCursor = getCursor(false);
            try {
                boolean hasSeveralDays = false;
                if (endCursor.moveToFirst()) {
                    do {
                        final String sqlDateStr = endCursor.getString(0);
                        final Date endDate = DateUtils.parseSqlDate(sqlDateStr);
                        // Example: start days A and C, end days B and C; C is already present, B
                        // is added and sets hasSeveralDays, and the rows become A, B, C.
                        if (!begin.contains(endDate)) {
                            begin.add(endDate);
                            ends.add(sqlDateStr);
                            hasSeveralDays = true;
                        }
                    } while (endCursor.moveToNext());
                }
                // When every end day is also a start day, the original start cursor stays as the
                // group cursor.
                if (hasSeveralDays) {
                    MatrixCursor matrixCursor = new MatrixCursor(new String[] {"row1"});
                    List<String> stringsList = new ArrayList<String>(ends);
                    for (int i = 0; i < stringsList.size(); i++) {
                        matrixCursor.addRow(new Object[] {stringsList.get(i)});
                    }
                    // The replaced start cursor is closed here.
                    startGroupCursor.close();
                    // A MergeCursor over a single MatrixCursor, which holds one column of the
                    // sorted day strings.
                    startGroupCursor = new MergeCursor(new Cursor[]{matrixCursor});

                }
            } finally {
                endCursor.close();
            }

        } catch (Exception e) {
            // A failure is only printed; the adapter still gets whatever startGroupCursor holds at
            // that point.
            e.printStackTrace();
        }
        adapter.setGroupCursor(startGroupCursor);

        mList.setAdapter(adapter);

        return inflate;
    }

    private ExpandableListView.OnChildClickListener programListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View view,
                                        int groupPosition, int childPosition, final long id) {

            // The child id is narrowed to int and sent as the program id, with the host activity's
            // "title" extra passed on.
            getActivity().startActivityForResult(new Intent(activity, ProgramDetailsActivity.class).putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title")), BaseActivity.REQUEST_DETAILS);


            // Returning true marks the click as handled.
            return true;
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.hideSoftKeyboard(activity);
    }

    private Cursor getCursor(boolean startDate) {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            // Selects distinct days as the first ten characters of startTime or endTime with '
            // 00:00:00.000' appended; startDate true uses startTime, and the sixth argument is its
            // negation, while the other arguments are fixed.
            return helper.getPreparedQueries().programDays(Global.currentLanguage, 0, false, true, null, !startDate, String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'", startDate ? "startTime" : "endTime"));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }
}
