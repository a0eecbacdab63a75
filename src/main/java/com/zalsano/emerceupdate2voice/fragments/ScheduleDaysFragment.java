/*
 * Shows an event's schedule as a ViewPager with one page per day, kept in step with a row of tabs.
 * After the activity is created, loadData runs a background task that queries the distinct start
 * days and end days of program items for the chosen mode. The modes are the full program,
 * favorites, or tag filters. The task merges and sorts those days into dates and builds a
 * SchedulePageAdapter from them. On the UI thread the result fills the tabs and switches between
 * the pager and the empty view. It also picks the first page and its focus by comparing today's
 * date in the events time zone with the page days. In filter mode the options menu adds a button
 * that opens the tag picker.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.SelectTagsActivity;
import com.zalsano.emerceupdate2voice.adapters.SchedulePageAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class ScheduleDaysFragment extends BaseFragment {

    /**
     * Keys into the arguments bundle; EVENT_ID is also used to read the event id from the host
     * activity's intent.
     */
    private static final String MODE = "mode";
    private static final String EVENT_ID = "event_id";
    private static final String ARG_HOURS_ON_SCREEN = "nHoursOnScreen";

    /**
     * Values for the MODE argument; each one selects a different programDays query in
     * DataLoaderTask.
     */
    public final static int FULL = 1007;
    public final static int FAVORITES = 1008;
    public final static int FILTERS = 1009;

    /**
     * SQL column expression that keeps the first ten characters of startTime, the date part of an
     * SQL datetime string, and appends midnight, so with distinct each start day yields one row.
     */
    private final String START_TIME = String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'", "startTime");
    /**
     * Same expression for endTime, so a day on which an item only ends still gets its own page.
     */
    private final String END_TIME = String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'", "endTime");

    private ViewPager viewPager;
    private TabLayout tabs;
    /**
     * Set from onProgressUpdate in filter mode; null means no filter note is shown.
     */
    private String subTitle = null;
    /**
     * Read from the arguments in onCreate and passed to every day page through the adapter.
     */
    private int nHoursOnScreenInitial;

    /**
     * Shown instead of the pager and tabs when no day could be loaded.
     */
    private View mEmpty;

    public ScheduleDaysFragment() {
    }

    /**
     * Values go into the arguments bundle so they survive when the fragment is recreated; the
     * other methods assume this factory was used.
     */
    public static ScheduleDaysFragment newInstance(int mode, int event_id, int nHoursOnScreenInitial) {
        ScheduleDaysFragment fragment = new ScheduleDaysFragment();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        args.putInt(EVENT_ID, event_id);
        args.putInt(ARG_HOURS_ON_SCREEN, nHoursOnScreenInitial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null if the fragment was built with the bare constructor, so this line
        // relies on newInstance.
        nHoursOnScreenInitial = getArguments().getInt(ARG_HOURS_ON_SCREEN);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.schedule_days, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.schedule_days_pages);
        tabs = (TabLayout) v.findViewById(R.id.schedule_days_titles);
        mEmpty = v.findViewById(R.id.schedule_days_empty);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int event_id = getArguments().getInt(EVENT_ID, 0);
        // The tabs are prepared before listeners are added and data is loaded; -1 asks loadData to
        // choose the page by today's date.
        LFUtils.prepareTabsView(getActivity(), tabs, event_id);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);
        loadData(-1);
    }

    /**
     * moveToCurrentItem is a page index to restore, or -1 to let onPostExecute pick the page from
     * the current date.
     */
    public void loadData(int moveToCurrentItem) {
        // Returns when detached, because the helper needs a context.
        if (getActivity() == null) return;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        int mode = getArguments().getInt(MODE);
        try {
            // execute() only schedules the task; the queries run later in doInBackground.
            new DataLoaderTask(helper, mode, moveToCurrentItem).execute();
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Rebuilt by doInBackground and read by onPostExecute to label the tabs, so tab i and adapter
     * page i show the same day.
     */
    private List<Date> dates = new ArrayList<>();

    /**
     * Selecting a tab moves the pager, and the page listener added in onActivityCreated moves the
     * tab back, so both stay in step.
     */
    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Loads the list of days off the UI thread and returns an adapter, or null when nothing could
     * be built.
     */
    private class DataLoaderTask extends AsyncTask<Long, Boolean, SchedulePageAdapter> {

        private SQLiteDataHelper dbHelper;
        private int mode;
        private int moveToCurrentItem;

        public DataLoaderTask(SQLiteDataHelper dbHelper, int mode, int moveToCurrentItem) {
            this.dbHelper = dbHelper;
            this.mode = mode;
            this.moveToCurrentItem = moveToCurrentItem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress indicator shown here is hidden again at the end of onPostExecute.
            activity.updateProgressBarVisibility(true);
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // values[0] is true when the filter set has tags, which turns on the filter subtitle;
            // the filter page on screen shows it at once.
            subTitle = values[0] ? getString(R.string.tags_filter_on) : null;
            if (getUserVisibleHint()) activity.setSubTitle(subTitle);
        }

        @Override
        protected SchedulePageAdapter doInBackground(Long... params) {
            SchedulePageAdapter schedulePageAdapter = null;
            try {
                Cursor cursor = null;
                HashSet<Integer> tagsFilter = null;
                // A new list each run, so days from an earlier load are not carried over.
                dates = new ArrayList<>();
                int event_id = getArguments().getInt(EVENT_ID, 0);
                switch (mode) {
                    case FULL:
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, event_id, false, false, null, false, START_TIME);
                        break;
                    case FAVORITES:
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, event_id, true, null, null, false, START_TIME);
                        break;
                    case FILTERS:
                        // An empty set means no tag filter is active; the same set is passed to
                        // the day query and to the adapter.
                        tagsFilter = dbHelper.getPreparedQueries().tagsByActionType(1, null, null, event_id, Global.currentLanguage, true, true, true);
                        publishProgress(!tagsFilter.isEmpty());
                        cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, event_id, false, null, tagsFilter, false, START_TIME);
                        break;
                }
                // cursor stays null for an unknown mode, which leaves the adapter null and shows
                // the empty view.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst())
                            do {
                                dates.add(DateUtils.parseSqlDate(cursor.getString(0)));
                            } while (cursor.moveToNext());
                    } finally {
                        cursor.close();
                    }
                    // Second pass over end days, with the same filters as the first query.
                    switch (mode) {
                        case FULL:
                            cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, event_id, false, false, null, true, END_TIME);
                            break;
                        case FAVORITES:
                            cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, event_id, true, null, null, true, END_TIME);
                            break;
                        case FILTERS:
                            cursor = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, event_id, false, null, tagsFilter, true, END_TIME);
                            break;
                    }
                    try {
                        if (cursor.moveToFirst())
                            do {
                                Date date = DateUtils.parseSqlDate(cursor.getString(0));
                                // Date.equals compares milliseconds, so a day that has both starts
                                // and ends is added once. For example, items on day A plus one
                                // item running from day A to day B give pages A and B.
                                if (!dates.contains(date)) {
                                    dates.add(date);
                                }
                            } while (cursor.moveToNext());
                    } finally {
                        cursor.close();
                    }
                    // Needed because end days were appended after all start days.
                    Collections.sort(dates);
                    // The calendar-view flag is always false in filter mode; favorites read the
                    // myScheduleCalendarView config and the full program reads
                    // scheduleCalendarView.
                    schedulePageAdapter = new SchedulePageAdapter(getChildFragmentManager(), dates, mode, tagsFilter, event_id,
                            mode != FILTERS && (mode == FAVORITES ? ConfigUnits.getBoolean(dbHelper, "myScheduleCalendarView") : ConfigUnits.getBoolean(dbHelper, "scheduleCalendarView") ),
                            nHoursOnScreenInitial);
                }
            } catch (Exception e) {
                // Any failure leaves the adapter null, so onPostExecute shows the empty view.
                e.printStackTrace();
            }
            return schedulePageAdapter;
        }

        @Override
        protected void onPostExecute(SchedulePageAdapter schedulePageAdapter) {
            // Tabs are built only for a non-empty adapter, one per date in the same order as the
            // pages.
            if (schedulePageAdapter != null && schedulePageAdapter.getCount() > 0) {
                // add tabs
                tabs.removeAllTabs();
                for (Date date : dates) {
                    tabs.addTab(tabs.newTab().setText(DateUtils.PROGRAMS_TO_DATE.format(date)));
                }
                synchronized (tabs) {
                    // Wakes any thread waiting on the tabs object's monitor now that the tabs
                    // exist.
                    tabs.notifyAll();
                }
                mEmpty.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                ((View) tabs.getParent()).setVisibility(View.VISIBLE);

                // set initial position

                SchedulePageFragment.SchedulePageFocus f = SchedulePageFragment.SchedulePageFocus.FOCUS_CURRENT_TIME;
                // Defaults apply when no date rule below changes them.
                int indexCurrentPage = 0;

                // With two or more days, today's date in the event time zone decides the page.
                if (schedulePageAdapter.getCount() > 1) { // number of tabs > 1

                    // get current time
                    Calendar cal = Calendar.getInstance();

                    // time zone offset
                    long currentTime = cal.getTime().getTime() - cal.getTimeZone().getOffset(cal.getTimeInMillis());
                    // The finally block below releases this helper even when the config read
                    // throws.
                    SQLiteDataHelper helperInternal = getHelperInternal();

                    try {
                        // Subtracting the device offset gives the UTC instant, and adding the
                        // event zone's offset at this instant, daylight saving included, gives
                        // wall time at the event.
                        // Example: device at UTC+2 shows 01:00, which is 23:00 UTC; an event zone
                        // at UTC-5 gives 18:00 on the previous day.
                        cal.setTime(new Date(currentTime + TimeZone.getTimeZone(ConfigUnits.getString(helperInternal, "eventsTimeZone")).getOffset(cal.getTimeInMillis())));
                    } finally {
                        if (helperInternal != null) {
                            releaseHelperInternal();
                        }
                    }

                    // Truncates to midnight so the value can be compared with the midnight page
                    // dates.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    currentTime = cal.getTimeInMillis();
                    Date time = cal.getTime();


                    // Today is before the first day: open page 0 at its first item.
                    if (time.getTime() < schedulePageAdapter.getDate(0).getTime()) { // current date is less than first item date
                        f = SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
                        indexCurrentPage = 0;
                    } else if (time.getTime() > schedulePageAdapter.getDate(schedulePageAdapter.getCount() - 1).getTime()) { // current date is greater than the last item date
                        indexCurrentPage = schedulePageAdapter.getCount() - 1;
                        f = SchedulePageFragment.SchedulePageFocus.FOCUS_LAST_ITEM;
                    } else {
                        boolean foundPage = false;
                        // Today has its own page: open it at the current time.
                        for (int i = 0; i < schedulePageAdapter.getCount(); i++) {
                            if (schedulePageAdapter.getDate(i).getTime() == time.getTime()) { // tab date is equals to current date
                                foundPage = true;
                                indexCurrentPage = i;
                                f = SchedulePageFragment.SchedulePageFocus.FOCUS_CURRENT_TIME;
                                break;
                            }
                        }
                        // Today falls in a gap between days: open the next later day at its first
                        // item. Example: pages for days 1, 2 and 5 with today on day 3 gives index
                        // 2.
                        if (!foundPage) {
                            for (int i = 0; i < schedulePageAdapter.getCount(); i++) {
                                if (schedulePageAdapter.getDate(i).getTime() > time.getTime()) { // first greater than current date item
                                    f = SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
                                    indexCurrentPage = i;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // A single day always opens at its first item.
                    if (schedulePageAdapter.getCount() == 1) {
                        f = SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
                    }
                    indexCurrentPage = 0;
                }
                // The focus is set before the adapter is attached, so the pages are created with
                // it.
                schedulePageAdapter.setSchedulePageFocusArgument(f);
                viewPager.setAdapter(schedulePageAdapter);

                // An explicit moveToCurrentItem is used when pages exist and it does not exceed
                // the page count; otherwise the index computed from the date is used.
                if (moveToCurrentItem == -1) {
                    viewPager.setCurrentItem(indexCurrentPage);
                } else {
                    int countPages = viewPager.getAdapter().getCount();
                    if (countPages != 0 && moveToCurrentItem <= countPages)
                        viewPager.setCurrentItem(moveToCurrentItem);
                    else
                        viewPager.setCurrentItem(indexCurrentPage);
                }

            } else {
                // An empty or failed load hides the pager and the tab container and shows the
                // empty view.
                mEmpty.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                ((View) tabs.getParent()).setVisibility(View.GONE);
            }
            // Guarded because the activity field may be null by the time the task finishes.
            if (activity != null) activity.updateProgressBarVisibility(false);
        }

    }

    /**
     * Returns -1 before the view exists.
     */
    public int getCurrentItem() {
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    /**
     * Refreshes the page whose day matches date. It compares only the first ten characters of the
     * SQL format, the date part, so any time on that day matches. It does nothing when there is no
     * adapter or no matching page.
     */
    public void updateFragmentByDate(Date date) {
        if (viewPager == null) return;
        SchedulePageAdapter s = (SchedulePageAdapter) viewPager.getAdapter();
        if (s != null) {
            String searchDate = DateUtils.formatSqlDate(date).substring(0, 10);
            for (int i = 0; i < s.getCount(); i++) {
                Date pageDate = s.getDate(i);
                String pDateString = DateUtils.formatSqlDate(pageDate).substring(0, 10);
                if (pDateString.equals(searchDate)) {
                    s.updateFragmentByPosition(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The finally block below releases this helper even if the query or the cast throws.
        SQLiteDataHelper helperInternal = getHelperInternal();
        try {
            // In this method the event id comes from the activity's intent, not from the fragment
            // arguments.
            int event_id = getActivity().getIntent().getIntExtra(EVENT_ID, 0);
            // The filter menu appears only in filter mode when tagsIsVisible reports visible tags
            // for this event and language.
            if (getArguments().getInt(MODE) == ScheduleDaysFragment.FILTERS && helperInternal.getPreparedQueries().tagsIsVisible(1, event_id, Global.currentLanguage, true)) {
                inflater.inflate(R.menu.filter_activity, menu);
                MenuItem item = menu.findItem(R.id.action_search_tags);
                // The button title comes from the LF record with id 103.
                LFModel currentTitle = helperInternal.getLFDAO().queryForId(LFModel.BUTTON_TAGS);
                item.setTitle(currentTitle.getTitle());
            }
        } finally {
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The tag picker is started through the activity with request code 103, so the activity
     * receives the result. action_type 1 matches the tag queries above.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_tags:
                getActivity().startActivityForResult(new Intent(getActivity(), SelectTagsActivity.class).putExtra("action_type", 1)
                        .putExtra(EVENT_ID, getActivity().getIntent().getIntExtra(EVENT_ID, 0)), 103);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
