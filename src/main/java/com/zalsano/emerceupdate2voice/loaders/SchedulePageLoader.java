/*
 * Builds a day's schedule as columns: programs for the event and date are grouped by location, and
 * each location gets a titled column. A config flag decides whether timeline locations or ordinary
 * locations are used for grouping and titles. Programs whose location has no title, or whose
 * location id is 0, go into a fictive column with id 0 that is added last. The result is cached in
 * mData, redelivered when loading starts, and cleared on reset.
 */
package com.zalsano.emerceupdate2voice.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchedulePageLoader extends AsyncTaskLoader<SchedulePageLoader.Result> {

    /**
     * Last delivered result; null means nothing is cached yet or the last load failed, and either
     * case makes onStartLoading force a new load.
     */
    private Result mData;
    private int mode;
    private int eventId;

    /**
     * Passed to the query only when mode is 1009.
     */
    private HashSet<Integer> programWithTagsIds;
    private final Date mCurrentDate;

    /**
     * Each program's column value is an index into titles.
     */
    public static class Result {
        private List<ProgramModel> schedules;
        private List<LocationModel> titles;

        /**
         * @return the schedules
         */
        public List<ProgramModel> getSchedules() {
            return schedules;
        }

        /**
         * @param schedules the schedules to set
         */
        public void setSchedules(List<ProgramModel> schedules) {
            this.schedules = schedules;
        }

        /**
         * @return the titles
         */
        public List<LocationModel> getTitles() {
            return titles;
        }

        /**
         * @param titles the titles to set
         */
        public void setTitles(List<LocationModel> titles) {
            this.titles = titles;
        }
    }

    public SchedulePageLoader(Context context, Date currentDate, int mode, HashSet<Integer> programWithTagsIds, int eventId) {
        super(context);
        mCurrentDate = currentDate;
        this.mode = mode;
        this.programWithTagsIds = programWithTagsIds;
        this.eventId = eventId;
    }

    /**
     * Returns null instead of throwing when any step fails, for example a missing column or a date
     * string shorter than 10 characters.
     */
    @Override
    public Result loadInBackground() {

        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // True makes both the grouping column and the title query use timeline locations; all
            // of those titles are then marked fictive.
            boolean timeLineLocations = ConfigUnits.getBoolean(helper, "scheduleTimelineLocationEnabled");
            String currentDate = DateUtils.formatSqlDate(mCurrentDate).substring(0, 10);
            Map<Integer, Set<ProgramModel>> programs = new HashMap<>();
            // Mode 1008 gives (true, null, null) for the last three filter arguments, mode 1009
            // gives (false, null, tag ids), and any other mode gives (false, false, null).
            Cursor cursor = helper.getPreparedQueries().programsForDay(Global.currentLanguage,
                    eventId,
                    currentDate,
                    mode == 1008,
                    mode != 1008 && mode != 1009 ? false : null,
                    mode == 1009 ? this.programWithTagsIds : null,
                    "_id", "locationId", "timeLineLocationId");

            try {

                if (cursor.moveToFirst()) {
                    do {
                        int programId = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Programs are grouped per location id, and each model is read through the
                        // DAO by its id.
                        int locationId = cursor.getInt(cursor.getColumnIndex(timeLineLocations ? "timeLineLocationId" : "locationId"));
                        if (!programs.containsKey(locationId)) {
                            programs.put(locationId, new HashSet<ProgramModel>());
                        }
                        programs.get(locationId).add(helper.getProgramsDAO().queryForId(programId));
                    } while (cursor.moveToNext());
                }

            } finally {
                cursor.close();
            }


            StringBuilder locationIds = new StringBuilder();
            for (int i : programs.keySet()) {
                // For keys {0, 5, 7} the builder holds "5,7"; for keys {0} it stays empty, and no
                // title query runs.
                if (i == 0) { //skip fictive location
                    continue;
                }
                if (locationIds.length() > 0) {
                    locationIds.append(',');
                }
                locationIds.append(i);
            }

            List<LocationModel> titles = new ArrayList<>();
            if (locationIds.length() > 0) {

                titles = new ArrayList<>();
                // The full key set, 0 included, is passed to the title query.
                cursor = timeLineLocations ?
                        helper.getPreparedQueries().timeLineLocationsByIds(Global.currentLanguage, programs.keySet(), "localizedTimeLineLocationTitle", "_id") :
                        helper.getPreparedQueries().locationsByIds(Global.currentLanguage, programs.keySet(), "localizedLocationTitle", "_id", "fictive");
                try {
                    if (cursor.moveToFirst()) {
                        int locationIdIndex = cursor.getColumnIndex("_id");
                        int titleIndex = cursor.getColumnIndex(timeLineLocations ? "localizedTimeLineLocationTitle" : "localizedLocationTitle");
                        do {
                            LocationModel loc = new LocationModel();
                            loc.setId(cursor.getInt(locationIdIndex));
                            loc.setUtilityTitle(cursor.getString(titleIndex));
                            loc.setFictive(timeLineLocations || (cursor.getInt(cursor.getColumnIndex("fictive")) == 1));
                            titles.add(loc);

                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }


            // With keys {5, 7} and a title returned only for 5, titles has 1 entry against 2
            // groups, so a fictive column with id 0 is appended at index 1.
            if (programs.containsKey(0) || titles.size() < programs.size()) {
                //There are some locations, but no location name
                //Add fictive location with zero index
                LocationModel loc = new LocationModel();
                loc.setId(0);
                loc.setUtilityTitle("");
                loc.setFictive(true);
                titles.add(loc);
            }

            // Maps a location id to the position of its title, which becomes the program's column.
            Map<Integer, Integer> columns = new HashMap<>();
            for (int i = 0; i < titles.size(); i++) {
                columns.put(titles.get(i).getId(), i);
            }

            List<ProgramModel> models = new ArrayList<>();
            for (int locationId : programs.keySet()) {
                Set<ProgramModel> content = programs.get(locationId);
                for (ProgramModel model : content) {
                    if (columns.containsKey(locationId)) {
                        model.setColumn(columns.get(locationId));
                    } else {
                        // Locations without a title fall back to the column of id 0, which the
                        // check above adds whenever titles are short.
                        model.setColumn(columns.get(0));
                    }
                    models.add(model);
                }
            }

            Result result = new Result();
            result.setSchedules(models);
            result.setTitles(titles);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Balances the getHelper call above so the helper's reference count returns to its
            // earlier value.
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    @Override
    public void deliverResult(Result data) {
        // After a reset the result is dropped and not cached.
        if (isReset()) {
            return;
        }

        mData = data;

        // A result that arrives while stopped is still cached and handed over on the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached result is shown at once, and a reload runs only if content changed or nothing
        // is cached.
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        // Clearing the cache makes the next start run a full reload.
        if (mData != null) {
            mData = null;
        }
    }
}
