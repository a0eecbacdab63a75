/*
 * Shows events in a list with pinned section headers, loading the rows from the database through a
 * prepared query. The Mode set before the fragment is attached decides which rows are loaded and
 * how headers are titled: FAVORITES splits rows into downloads and favorites, and every other mode
 * groups them by start month. onActivityCreated reads the header colour and time zone, builds the
 * cursor adapter and wraps it in a SimpleSectionAdapter. update() later swaps in a fresh cursor
 * and refreshes the headers, and the mode survives recreation through the saved state.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.EventsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.Sectionizer;
import com.zalsano.emerceupdate2voice.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.PinnedSectionListView;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EventsListFragment extends BaseFragment {

    private EventsCursorAdapter adapter;

    /**
     * Projection passed to getEvents. The aliases e_start, c_start and isDownload are the names
     * the sectionizers read, so renaming one of them here breaks header titles. Each row carries
     * both an E-prefixed and a C-prefixed set of columns.
     */
    private final String[] COLUMNS = {
            "E._id",
            "favorite",
            "isDownload",
            "E.code AS e_code",
            "E.startTime AS e_start",
            "E.endTime AS e_end",
            "EI.url AS e_image",
            "EL.localizedPublicEventTitle AS e_title",
            "C.code AS c_code",
            "C.startTime AS c_start",
            "C.endTime AS c_end",
            "CI.url AS c_image",
            "CL.localizedContentPageTitle AS c_title"
    };
    private Mode mode = Mode.FULL;
    private PinnedSectionListView pinnedListView;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private String subTitle;
    private boolean showYear = true;
    /**
     * Titles a row by the start of its E columns, falling back to c_start when e_start is empty.
     * The formatted text is recased so only its first letter is upper case: "xYZ" becomes "Xyz".
     * If parsing fails, the row gets an empty title.
     */
    private Sectionizer<Cursor> dateSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            try {
                String date = cursor.getString(cursor.getColumnIndex("e_start"));
                if (TextUtils.isEmpty(date)) {
                    date = cursor.getString(cursor.getColumnIndex("c_start"));
                }

                Date d = DateUtils.parseSqlDate(date);
                // showYear is never reassigned in this class, so the month-and-year format is
                // always used. timeZone is only set in onActivityCreated, so this must not run
                // before that.
                String res = showYear
                        ? DateUtils.getEventsMonthYearWithTimeZone(timeZone, Global.currentLanguage).format(d)
                        : DateUtils.getEventsMonthWithTimeZone(timeZone, Global.currentLanguage).format(d);
                return String.format("%s%s",
                        res.substring(0, 1).toUpperCase(),
                        res.substring(1).toLowerCase());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return "";
        }
    };
    private String favorites;
    private String downloads;
    private String timeZone;
    /**
     * A row whose isDownload equals 1 goes under the downloads header and any other value goes
     * under favorites. Both titles are strings loaded in onActivityCreated.
     */
    private Sectionizer<Cursor> myEventsSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {

            return cursor.getInt(cursor.getColumnIndex("isDownload")) == 1
                    ? downloads
                    : favorites;
        }
    };
    private int listHeaderColor;

    /**
     * Call this before the fragment is first created. On recreation, the mode saved in
     * onSaveInstanceState replaces it in onCreate. Returns this so it can be chained.
     */
    public EventsListFragment setData(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Without this, a recreated fragment would fall back to FULL and load the wrong rows.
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
        View view = inflater.inflate(R.layout.pinned_list_activity, container, false);

        pinnedListView = (PinnedSectionListView) view.findViewById(R.id.list_view);
        pinnedListView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        pinnedListView.setBackground(null);

        pinnedListView.setEmptyView(view.findViewById(R.id.empty_view));
        // In FILTERS mode, the empty view says that nothing matched the tag filter, rather than
        // showing the layout's default text.
        if (mode == Mode.FILTERS) {
            ((TextView) view.findViewById(R.id.empty_view)).setText(R.string.no_data_by_tag);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        favorites = getString(R.string.tab_favorites);
        downloads = getString(R.string.tab_downloads);

        // The helper is released in finally, so it is given back even if a lookup throws.
        SQLiteDataHelper db = getHelperInternal();
        try {
            listHeaderColor = LFUtils.getListHeaderColor(db, 0);
            timeZone = ConfigUnits.getString(db, "eventsTimeZone");
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }

        pinnedListView.setShadowColor(listHeaderColor);
        adapter = new EventsCursorAdapter(
                getActivity(),
                getCursor(),
                getActivity().getIntent().getStringExtra("title")
        );
        // favorites, downloads and timeZone are set above because the sectionizers read them while
        // the adapter builds its headers.
        sectionAdapter = new SimpleSectionAdapter<>(getActivity(), adapter, R.layout.list_header, R.id.title,
                (mode == Mode.FAVORITES) ? myEventsSectionizer : dateSectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(sectionAdapter);
    }

    /**
     * Builds the cursor for the current mode. In FILTERS mode it reads two tag sets for action
     * types 27 and 1003. If both are empty, it clears the subtitle and returns null, so the list
     * shows its empty view. Other modes pass null tag sets to getEvents.
     */
    private Cursor getCursor() {
        SQLiteDataHelper db = getHelperInternal();
        try {
            Set<Integer> showTags = new HashSet<>();
            Set<Integer> tagsIds = new HashSet<>();
            if (mode == Mode.FILTERS) {
                showTags = db.getPreparedQueries().tagsByActionType(27, null, null, -2, Global.currentLanguage, true, true, false);
                tagsIds = db.getPreparedQueries().tagsByActionType(1003, null, null, -2, Global.currentLanguage, true, true, false);
                // The subtitle is null when no tag is selected and the filter notice otherwise.
                // getSubTitle hands this value to callers.
                subTitle = showTags.isEmpty() && tagsIds.isEmpty() ? null : getString(R.string.tags_filter_on);
                activity.setSubTitle(subTitle);
                if (showTags.isEmpty() && tagsIds.isEmpty()) {
                    return null;
                }
            }

            return db.getPreparedQueries().getEvents(
                    Global.currentLanguage,
                    mode,
                    mode == Mode.FILTERS ? showTags : null,
                    mode == Mode.FILTERS ? tagsIds : null,
                    COLUMNS);
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * This is a no-op until onActivityCreated has built the adapter. changeCursor closes the old
     * cursor. The section adapter is then notified so the header positions are recomputed for the
     * new rows.
     */
    public void update() {
        if (adapter != null) {
            adapter.changeCursor(getCursor());
            sectionAdapter.notifyDataSetChanged();
        }
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Which event rows to load. FAVORITES also switches headers to the downloads and favorites
     * grouping.
     */
    public enum Mode {
        FULL,
        FAVORITES,
        PAST,
        FILTERS
    }
}
