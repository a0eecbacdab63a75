/*
 * Shows one day of the schedule in a ScheduleView. newInstance packs the day, mode, event id, tag
 * ids, focus and hours into the arguments. onActivityCreated starts a loader with those arguments.
 * When the loader finishes, the page sorts the items, picks a scroll target from the focus type
 * and hands everything to the view. Clicks on items and on location titles go to the host
 * activity. That activity must implement SchedulePageProcessorActivity; it is stored in onAttach
 * and cleared in onDetach.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.SchedulePageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.widgets.ScheduleView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SchedulePageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SchedulePageFragment extends BaseFragment {

    /**
     * Argument keys; mode is stored under the literal key "mode".
     */
    public static final String ARG_CURRENT_DATE = "currentDate";
    public static final String ARG_EVENT_ID = "eventId";
    public static final String ARG_PROGRAM_TAGS_IDS = "program_tags_ids";
    public static final String ARG_INITIAL_FOCUS_TYPE = "initial_focus";
    private static final String ARG_HOURS_ON_SCREEN = "nHoursOnScreen";

    // UI
    private ScheduleView mSchedule;
    private View mEmpty;

    //data
    private int nHoursOnScreenInitially;
    /**
     * Decides where the page scrolls when its data first arrives.
     */
    private SchedulePageFocus mInitialFocusType;

    public SchedulePageFragment() {
        // Required empty public constructor
    }

    /**
     * A null focusType stores nothing, and onCreate then falls back to FOCUS_FIRST_ITEM; the date
     * and tag set are stored as Serializable.
     */
    public static SchedulePageFragment newInstance(int event_id, Date currentDate, int mode, SchedulePageFocus focusType, HashSet<Integer> program_tags_ids, int nHoursOnScreen) {
        SchedulePageFragment fragment = new SchedulePageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT_DATE, currentDate);
        args.putInt("mode", mode);
        args.putInt(ARG_EVENT_ID, event_id);
        if (focusType != null) {
            args.putString(ARG_INITIAL_FOCUS_TYPE, focusType.toString());
        }
        args.putSerializable(ARG_PROGRAM_TAGS_IDS, program_tags_ids);
        args.putInt(ARG_HOURS_ON_SCREEN, nHoursOnScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nHoursOnScreenInitially = getArguments().getInt(ARG_HOURS_ON_SCREEN);
        try {
            // valueOf throws on a missing or unknown name, and the catch turns that into
            // FOCUS_FIRST_ITEM.
            mInitialFocusType = SchedulePageFocus.valueOf(getArguments().getString(ARG_INITIAL_FOCUS_TYPE));
        } catch (Exception e) {
            mInitialFocusType = SchedulePageFocus.FOCUS_FIRST_ITEM;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.schedule_page, container, false);
        mSchedule = (ScheduleView) v.findViewById(R.id.schedule_schedule);
        // Zero or negative values become 1, so the view always shows at least one hour.
        mSchedule.setInitialNumHoursOnScreen(nHoursOnScreenInitially > 0 ? nHoursOnScreenInitially : 1);
        mSchedule.setOnItemClickListener(new ScheduleView.OnItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                // mActivity is set for as long as the fragment is attached.
                mActivity.onScheduleItemClicked(position);
            }

            @Override
            public void onTitleClicked(int position) {
                mActivity.onLocationTitleClicked(position);
            }
        });

        mEmpty = v.findViewById(R.id.schedule_page_empty);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 receives the fragment arguments, so args in onCreateLoader and
        // getArguments() are the same bundle.
        getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);
    }

    // Creating loader
    private LoaderManager.LoaderCallbacks<SchedulePageLoader.Result> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<SchedulePageLoader.Result>() {
        @Override
        public Loader<SchedulePageLoader.Result> onCreateLoader(int id, Bundle args) {
            getActivity().setProgressBarIndeterminateVisibility(true);
            // The loader gets the day, mode, tag filter and event id; an event id that is not
            // present defaults to 0.
            Loader<SchedulePageLoader.Result> loader = new SchedulePageLoader(getActivity(), (Date) args.getSerializable(ARG_CURRENT_DATE),
                    getArguments().getInt("mode"), (HashSet<Integer>) getArguments().getSerializable(ARG_PROGRAM_TAGS_IDS), args.getInt(ARG_EVENT_ID, 0));
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<SchedulePageLoader.Result> loader,
                                   SchedulePageLoader.Result data) {
            // A null result shows the empty view instead of the schedule.
            if (data != null) {
                SQLiteDataHelper helperInternal = getHelperInternal();
                try {
                    mEmpty.setVisibility(View.GONE);
                    Date currentDate = (Date) getArguments().getSerializable(ARG_CURRENT_DATE);
                    List<ProgramModel> schedules = data.getSchedules();
                    Collections.sort(schedules);
                    // A copy of the day's start, used as the scroll target when there are no
                    // items.
                    Date scrollToDate = new Date(currentDate.getTime());

                    if (schedules.size() > 0) {
                        // FOCUS_FIRST_ITEM scrolls to the first item still running on this day,
                        // and FOCUS_LAST_ITEM to the last start. Any other focus scrolls to the
                        // current instant, which getTime() returns whatever time zone the Calendar
                        // has.
                        switch (mInitialFocusType) {
                            case FOCUS_FIRST_ITEM:
                                scrollToDate = schedules.get(getIndexFirstItemToBeShown(schedules, currentDate)).getStartTime();
                                break;
                            case FOCUS_LAST_ITEM:
                                scrollToDate = schedules.get(schedules.size() - 1).getStartTime();
                                break;
                            default:
                                scrollToDate = Calendar.getInstance(TimeZone.getTimeZone(ConfigUnits.getString(helperInternal, "eventsTimeZone"))).getTime();
                                break;
                        }
                    }
                    // Current-time mode is passed as a flag together with the events time zone
                    // name.
                    mSchedule.setData(currentDate, data.getTitles(), data.getSchedules(), scrollToDate, mInitialFocusType == SchedulePageFocus.FOCUS_CURRENT_TIME, ConfigUnits.getString(helperInternal, "eventsTimeZone"));
                } finally {
                    if (helperInternal != null) {
                        releaseHelperInternal();
                    }
                }


            } else {
                mEmpty.setVisibility(View.VISIBLE);
            }
            if (getActivity() != null)
                getActivity().setProgressBarIndeterminateVisibility(false);
            // The loader is destroyed after delivery, so a later initLoader builds a fresh one
            // instead of returning the cached result.
            getLoaderManager().destroyLoader(0);
        }

        @Override
        public void onLoaderReset(Loader<SchedulePageLoader.Result> loader) {
            // mEmpty is null if the view was never created.
            if (mEmpty != null) {
                mEmpty.setVisibility(View.VISIBLE);
            }
            if (getActivity() != null)
                getActivity().setProgressBarIndeterminateVisibility(false);
            getLoaderManager().destroyLoader(0);
        }
    };

    //interaction
    public interface SchedulePageProcessorActivity {
        void onScheduleItemClicked(int indexInList);

        void onLocationTitleClicked(int indexInList);
    }

    private SchedulePageProcessorActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host cannot receive click callbacks.
        if (!(activity instanceof SchedulePageProcessorActivity)) {
            throw new IllegalArgumentException("Activity must implement SchedulePageProcessorActivity interface");
        }
        mActivity = (SchedulePageProcessorActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Returns the first item that starts at or after firstDate, or that started earlier and ends
     * more than one minute after it. For a midnight firstDate, an item running from 23:00 to 00:30
     * qualifies, while one ending at 00:00:30 does not. Returns 0 when nothing qualifies;
     * schedules must already be sorted.
     */
    private int getIndexFirstItemToBeShown(List<ProgramModel> schedules, Date firstDate) {
        for (int i = 0; i < schedules.size(); i++) {
            long start = schedules.get(i).getStartTime().getTime();
            long timeline = firstDate.getTime();
            if (start >= timeline) {
                return i;
            } else if (schedules.get(i).getStartTime().before(firstDate) && (schedules.get(i).getEndTime().getTime() - timeline) > 1000 * 60) {
                return i;
            }
        }
        return 0;
    }

    //enums
    public enum SchedulePageFocus {
        /**
         * Chosen per page by ScheduleDaysFragment from the current date and read in
         * onLoadFinished.
         */
        FOCUS_FIRST_ITEM, FOCUS_LAST_ITEM, FOCUS_CURRENT_TIME
    }
}
