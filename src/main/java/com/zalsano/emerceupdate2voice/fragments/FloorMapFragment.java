/*
 * Shows an event floor plan with clickable location shapes, highlights chosen locations and lets
 * the user narrow the highlights by tags. When the activity is created, InitialFindFloorsTask
 * picks the floor to open: first the floor of a highlighted location from the intent, then the
 * configured default floor, then the first visible floor. showFloorById then runs ShowFloorTask,
 * which loads the shapes and the floor bitmap into PlanView and, on success, starts
 * SelectTagsForFloorTask to gather the tags of the items at every location. Tapping a shape runs
 * GoToDetailsTask, which opens one detail screen or a list dialog. The current floor, the tag sets
 * and the running tasks are fields shared by UI callbacks and task callbacks.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ExhibitorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.FacilityDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.NoveltyDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.ProgramDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.SponsorDetailsActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.LocationLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FacilityModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.FloorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationMapShape;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.NoveltiesModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.LocationFilterDialog;
import com.zalsano.emerceupdate2voice.widgets.dialogs.MapPreviewDialog;
import com.zalsano.emerceupdate2voice.widgets.dialogs.SelectFloorDialog;
import com.zalsano.emerceupdate2voice.widgets.dialogs.SelectTagsForFloorsDialog;
import com.zalsano.emerceupdate2voice.widgets.floorplan.PlanView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FloorMapFragment extends BaseFragment {
    /**
     * Holds the highlighted location ids. As an intent extra the value is an ArrayList<Integer>;
     * in the saved-state bundle it is the HashSet itself.
     */
    public static final String BOOTHS_KYE = "booths";
    /**
     * Saved-state key for the highlight set built from the selected tags, so tag highlights
     * survive recreation.
     */
    public static final String BOOTHS_BY_TAGS_KYE = "boothsByTags";
    private final boolean USE_FILTER = true;
    /**
     * These values are keys of the TreeMap in getItemsByLocationId, so ascending value fixes the
     * order of groups in a location's list: exhibitors, schedule, facilities, sponsors, novelties,
     * users. ORDER_FACILITY is also passed to LFUtils.getTitle for the default screen title.
     */
    private final int ORDER_FACILITY = 3;
    private final int ORDER_SCHEDULE = 2;
    private final int ORDER_EXHIBITOR = 1;
    private final int ORDER_NOVELTIES = 6;
    private final int ORDER_SPONSOR = 5;
    private final int ORDER_USERS = 7;
    private View view;
    private ProgressBar progress;
    private View vMainContent;
    private View emptyText;
    private PlanView vPlan;
    private Button selectFloor;
    private String title;

    /**
     * displayFacilityOnly keeps only facilities in location lists, switches tag handling to list
     * type 29 and makes a facility tap open a preview dialog. fromOtherModule stops every setTitle
     * call here and marks facility detail intents.
     */
    private boolean displayFacilityOnly, fromOtherModule;
    private String filterTitle;
    /**
     * Intent-supplied highlights. showFloorById uses locationIdsToHighlightByTags instead whenever
     * that set is non-empty.
     */
    private HashSet<Integer> argLocationIdsToHighlight = new HashSet<Integer>();
    private HashSet<Integer> locationIdsToHighlightByTags = new HashSet<Integer>();
    /**
     * mCurrentFloor is set only when ShowFloorTask succeeds and is nulled by releaseMemory.
     * mCurrentFloorId is set as soon as a floor is requested, so while a floor loads the two
     * differ and plan clicks are ignored.
     */
    private FloorModel mCurrentFloor;
    private int mCurrentFloorId = -1;
    /**
     * Set in onStop when the plan is released and consumed once in onStart to reload the same
     * floor.
     */
    private int floorIdForRestoring = -1;
    /**
     * Set by onNewIntent so that the next onStart does not reload the remembered floor over the
     * one the new intent already requested.
     */
    private boolean fromNewIntent = false;
    /**
     * Set in onDetach when any task was cancelled; task callbacks then finish the activity instead
     * of touching views.
     */
    private boolean flPendingBackPressed = false;

    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    private MenuItem filterItem;

    private InitialFindFloorsTask mInitialFindFloorsTask;
    private ShowFloorTask mShowFloorTaskRunning = null;
    private SelectTagsForFloorTask selectTagsForFloorTask = null;

    private LocationFilterDialog mGoToDetailsDialog;
    private GoToDetailsTask mGoToDetailsTask;
    /**
     * tagsIds is every tag found on the current floor and is replaced wholesale by
     * SelectTagsForFloorTask. selectedTagsIds is the user's choice in the tag dialog.
     * locationsWithTags maps a location id to the tags of all items there.
     */
    private HashSet<Integer> tagsIds = new HashSet<>();
    private HashSet<Integer> selectedTagsIds = new HashSet<>();
    private HashMap<Integer, HashSet<Integer>> locationsWithTags = new HashMap<>();

    public FloorMapFragment() {
    }

    /**
     * Returns this so it can be chained after construction. The flags are read by the tasks and
     * listeners, so they must be set before the views load.
     */
    public FloorMapFragment setData(boolean displayFacilityOnly, boolean fromOtherModule) {
        this.displayFacilityOnly = displayFacilityOnly;
        this.fromOtherModule = fromOtherModule;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.floor_activtiy, container, false);
        vMainContent = view.findViewById(R.id.floor_main_content);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        vPlan = (PlanView) view.findViewById(R.id.floor_map_container);

        // A click counts only when it lands on the floor already shown; during a load
        // mCurrentFloor is null and nothing happens.
        vPlan.setOnItemClickListener(new PlanView.OnItemClickListener() {
            @Override
            public void onItemClicked(long floorId, long locationId) {
                if (mCurrentFloor != null && floorId == mCurrentFloor.getId()) {
                    if (mCurrentFloor.isOverview()) {
                        // on the overview plan a location's code holds the id of the floor to open
                        SQLiteDataHelper helper = getHelperInternal();
                        try {
                            LocationModel location = helper.getLocationModelDAO().queryForId((int) locationId);
                            // The code must parse as an integer. A non-numeric code or a missing
                            // location throws, the exception is caught and the current floor
                            // stays.
                            int targetFloorId = Integer.parseInt(location.getCode());
                            showFloorById(targetFloorId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (helper != null)
                                releaseHelperInternal();
                        }
                    } else {
                        // While the multi-item dialog is up, further taps are ignored. An earlier
                        // lookup still running is cancelled, so only the latest tap leads to
                        // navigation.
                        if (mGoToDetailsDialog != null && mGoToDetailsDialog.isVisible()) {
                            return;
                        }
                        if (mGoToDetailsTask != null && !mGoToDetailsTask.isCancelled()) {
                            mGoToDetailsTask.cancel(true);
                        }
                        mGoToDetailsTask = new GoToDetailsTask(getActivity());
                        mGoToDetailsTask.safeExecute((int) locationId);
                    }
                }
            }
        });

        emptyText = view.findViewById(R.id.empty_text);

        selectFloor = (Button) view.findViewById(R.id.select_floor);
        selectFloor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the shown floor and its building, or 0 for both when no floor is
                // loaded yet.
                new SelectFloorDialog(getActivity(), R.style.SelectFloorDialog, mCurrentFloor != null ? mCurrentFloor.getId() : 0, mCurrentFloor != null ? mCurrentFloor.getBuilding().getId() : 0, new SelectFloorDialog.SelectFloorListener() {
                    @Override
                    public void setFloor(int floorId) {
                        // Switching floors drops the old floor's tag highlights and tag data.
                        // showFloorById therefore falls back to the intent highlights and, because
                        // the floor id changed, also clears selectedTagsIds.
                        locationIdsToHighlightByTags.clear();
                        tagsIds.clear();
                        locationsWithTags.clear();
                        showFloorById(floorId);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-empty "title" extra overrides the module title taken from LFUtils.
        String extTitle = getActivity().getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal();
        try {
            title = TextUtils.isEmpty(extTitle) ? LFUtils.getTitle(ORDER_FACILITY, helper) : extTitle;
            // The filter menu item's title comes from the title of LF row 103.
            LFModel model = helper.getLFDAO().queryForId(LFModel.BUTTON_TAGS);
            filterTitle = model.getTitle();
            progress.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(helper), PorterDuff.Mode.MULTIPLY);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // A fresh start reads the highlights from the intent. A recreation restores both highlight
        // sets from the bundle; selectedTagsIds is not saved and starts empty.
        if (savedInstanceState == null) {
            argLocationIdsToHighlight = getLocationIdsArgument(getActivity().getIntent());
        } else {
            argLocationIdsToHighlight = (HashSet<Integer>) savedInstanceState.getSerializable(BOOTHS_KYE);
            locationIdsToHighlightByTags = (HashSet<Integer>) savedInstanceState.getSerializable(BOOTHS_BY_TAGS_KYE);
        }
        // Must run after argLocationIdsToHighlight is assigned, because the task receives a copy
        // of those ids.
        startInitialFindFloorTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BOOTHS_KYE, argLocationIdsToHighlight);
        outState.putSerializable(BOOTHS_BY_TAGS_KYE, locationIdsToHighlightByTags);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling with true makes each task end in onCancelled. The flag is raised only if some
        // task was running, and those callbacks then finish the activity.
        if (mShowFloorTaskRunning != null || mInitialFindFloorsTask != null || selectTagsForFloorTask != null) {
            if (mInitialFindFloorsTask != null) {
                mInitialFindFloorsTask.cancel(true);
            }
            if (mShowFloorTaskRunning != null) {
                mShowFloorTaskRunning.cancel(true);
            }
            if (selectTagsForFloorTask != null) {
                selectTagsForFloorTask.cancel(true);
            }
            flPendingBackPressed = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new intent already started loading its own floor, so the floor remembered in onStop is
        // discarded.
        if (fromNewIntent) {
            fromNewIntent = false;
            floorIdForRestoring = -1;
        }

        // Reloads only when onStop released a loaded floor. Resetting to -1 makes this happen once
        // per stop.
        if (mCurrentFloor == null && floorIdForRestoring > 0) {
            showFloorById(floorIdForRestoring);
            floorIdForRestoring = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the highlight blinking that onPause paused.
        vPlan.resumeBlinking();
    }

    @Override
    public void onPause() {
        super.onPause();
        vPlan.pauseBlinking();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Frees the bitmap and shapes while stopped but keeps the floor id, so onStart can rebuild
        // the same plan.
        if (mCurrentFloor != null) {
            floorIdForRestoring = mCurrentFloor.getId();
            releaseMemory();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Detail screens are started with request code 0. When one reports that an item was
        // updated or removed, the plan is reloaded so lists and highlights match the data.
        if (activity.isResultUpdated(data) || activity.isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMemory();
        vPlan.clear();
        System.gc();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.floors, menu);
        filterItem = menu.findItem(R.id.action_search_tags_for_floors);
        filterItem.setTitle(filterTitle);
        // The filter entry stays hidden until SelectTagsForFloorTask has found at least one tag on
        // the current floor.
        filterItem.setVisible(tagsIds != null && !tagsIds.isEmpty());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search_tags_for_floors) {
            // The dialog offers the floor's tagsIds under list type 29 in facility-only mode and 3
            // otherwise. The user's choice comes back through selectTagsListener.
            new SelectTagsForFloorsDialog(getActivity(), R.style.SelectTagsDialog, displayFacilityOnly ? 29 : 3, tagsIds, selectedTagsIds, selectTagsListener, true);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null id shows the empty state and clears the plan. Any other id starts a new ShowFloorTask
     * after cancelling the one in flight, so only the latest request draws.
     */
    private void showFloorById(Integer floorId) {
        if (floorId != null) {
            // For example, after tag selection yields locations {12, 15}, the task highlights
            // exactly those and ignores the intent ids. With an empty tag set, the intent ids are
            // highlighted.
            boolean useFilter = locationIdsToHighlightByTags != null && !locationIdsToHighlightByTags.isEmpty();
            if (filterItem != null) {
                if (!useFilter) {
                    filterItem.setVisible(false);
                }
            }
            // Moving to another floor without an active tag filter forgets the earlier tag choice.
            // Reloading the same floor keeps it.
            if (!useFilter && floorId != mCurrentFloorId) {
                selectedTagsIds.clear();
            }
            mCurrentFloorId = floorId;
            emptyText.setVisibility(View.GONE);
            if (mShowFloorTaskRunning != null) {
                mShowFloorTaskRunning.cancel(true);
            }
            mShowFloorTaskRunning = new ShowFloorTask(getActivity(), useFilter ? locationIdsToHighlightByTags : argLocationIdsToHighlight);
            mShowFloorTaskRunning.safeExecute(floorId);
        } else {
            if (!fromOtherModule) {
                setTitle(title);
            }
            emptyText.setVisibility(View.VISIBLE);
            vPlan.clear();
        }
    }

    /**
     * Converts the intent's list into a set, dropping duplicates: [4, 4, 9] becomes {4, 9}. A
     * missing or empty extra yields an empty set, never null.
     */
    private HashSet<Integer> getLocationIdsArgument(Intent intent) {
        ArrayList<Integer> ids = (ArrayList<Integer>) intent.getSerializableExtra(BOOTHS_KYE);
        if (ids != null && ids.size() > 0) {
            HashSet<Integer> names = new HashSet<Integer>();
            for (Integer id : ids) {
                names.add(id);
            }

            return names;
        }

        return new HashSet<Integer>();
    }

    /**
     * Reloads the floor in view. If no floor was ever requested, it reruns the floor search
     * instead.
     */
    public void onPerformDiffUpdatedResult() {
        if (mCurrentFloorId != -1) {
            showFloorById(mCurrentFloorId);
        } else {
            startInitialFindFloorTask();
        }
    }

    /**
     * Drops the floor model and the plan bitmap. The null mCurrentFloor is what onStart checks
     * before reloading.
     */
    private void releaseMemory() {
        mCurrentFloor = null;
        vPlan.clear();
        System.gc();
    }

    /**
     * The task takes varargs, so the set is copied to an array. Its order is the HashSet's
     * iteration order, which decides which location wins in InitialFindFloorsTask.
     */
    private void startInitialFindFloorTask() {
        Integer[] ids = new Integer[argLocationIdsToHighlight.size()];
        int i = 0;
        for (Integer id : argLocationIdsToHighlight) {
            ids[i++] = id;
        }

        mInitialFindFloorsTask = new InitialFindFloorsTask(getActivity());
        mInitialFindFloorsTask.safeExecute(ids);
    }

    /**
     * Replaces the intent highlights and drops the tag highlights. Among the new ids that have a
     * floor, the one visited last in set order picks the floor. If no id has a floor, nothing is
     * reloaded.
     */
    public void onNewIntent(Intent intent) {
        locationIdsToHighlightByTags.clear();
        argLocationIdsToHighlight = getLocationIdsArgument(intent);
        int lastFloorId = -1;
        SQLiteDataHelper helper = getHelperInternal();
        try {
            for (int lid : argLocationIdsToHighlight) {
                int floorId = helper.getPreparedQueries().getFloorIdByLocation(lid);
                if (floorId != -1) {
                    lastFloorId = floorId;
                }
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        if (lastFloorId != -1) {
            fromNewIntent = true;
            showFloorById(lastFloorId);
        }
    }

    /**
     * Collects the items placed at one location, each group sorted on its own and the groups
     * ordered by their ORDER_* key through the TreeMap. With ignoreTagFilter false, only items
     * matching selectedTagsIds are kept. For example, two exhibitors and one facility come back as
     * the exhibitors by title, then the facility. Any exception returns null.
     */
    private List<BaseLocalizableModel> getItemsByLocationId(long locationId, boolean ignoreTagFilter, SQLiteDataHelper helper) {
        List<BaseLocalizableModel> list = new ArrayList<BaseLocalizableModel>();
        List<ProgramModel> programs;
        List<BaseLocalizableModel> exhibitors;
        List<FacilityModel> facilities;
        List<BaseLocalizableModel> sponsors;
        List<BaseLocalizableModel> novelties;
        List<MMUserModel> users;

        try {
            Map<Integer, List<BaseLocalizableModel>> map = new TreeMap<>();

            // Private programs are excluded by the query itself; visibility and tags are checked
            // further down.
            facilities = helper.getFacilitiesDao().queryBuilder().where().eq("location", locationId).query();
            programs = helper.getProgramsDAO().queryBuilder().where().eq("locationId", locationId).and().eq("private", false).query();
            users = helper.getMMUserDAO().queryBuilder().where().eq("location_id", locationId).query();

            Collections.sort(facilities, FacilityModel.BY_ORDER_COMPARATOR);
            Collections.sort(programs, ProgramModel.getComparator(ProgramModel.SortParameter.BY_START_TIME));
            Collections.sort(users, MMUserModel.BY_TITLE_COMPARATOR);

            exhibitors = findItemsInLocation(2, locationId, ignoreTagFilter, helper);
            Collections.sort(exhibitors, BaseLocalizableModel.BY_TITLE_COMPARATOR);

            // In facility-only mode this group is skipped, and so are novelties, sponsors, users
            // and programs.
            if (exhibitors.size() > 0 && !displayFacilityOnly) {
                map.put(ORDER_EXHIBITOR, exhibitors);
            }

            novelties = findItemsInLocation(13, locationId, ignoreTagFilter, helper);
            Collections.sort(novelties, BaseLocalizableModel.BY_TITLE_COMPARATOR);

            if (novelties.size() > 0 && !displayFacilityOnly) {
                map.put(ORDER_NOVELTIES, novelties);
            }

            sponsors = findItemsInLocation(6, locationId, ignoreTagFilter, helper);
            Collections.sort(sponsors, BaseLocalizableModel.BY_TITLE_COMPARATOR);

            if (sponsors.size() > 0 && !displayFacilityOnly) {
                map.put(ORDER_SPONSOR, sponsors);
            }

            // A facility is kept only if it and its category are both visible; one without a
            // category is dropped.
            if (facilities.size() > 0) {
                List<FacilityModel> filteredFacilities = new ArrayList<>();
                for (FacilityModel f : facilities) {
                    if (f != null && f.isVisible() && f.getCategory() != null && f.getCategory().isVisible()) {
                        if (ignoreTagFilter || selectedTagsIds == null || selectedTagsIds.isEmpty()) {
                            filteredFacilities.add(f);
                        } else if (itemContainsSelectedTags(helper, f.getId(), 29)) {
                            filteredFacilities.add(f);
                        }
                    }
                }
                // A List<FacilityModel> is not a List<BaseLocalizableModel> in Java generics, so
                // the cast goes through Object, unchecked.
                map.put(ORDER_FACILITY, (List<BaseLocalizableModel>) (Object) filteredFacilities);
            }

            // Users are filtered like facilities, with tags checked under list type 62.
            if (users.size() > 0 && !displayFacilityOnly) {
                List<MMUserModel> filteredUsers = new ArrayList<>();
                for (MMUserModel item : users) {
                    if (item != null && item.isVisible()) {
                        if (ignoreTagFilter || selectedTagsIds == null || selectedTagsIds.isEmpty()) {
                            filteredUsers.add(item);
                        } else if (itemContainsSelectedTags(helper, item.getId(), 62)) {
                            filteredUsers.add(item);
                        }
                    }
                }
                map.put(ORDER_USERS, (List<BaseLocalizableModel>) (Object) filteredUsers);
            }

            // Programs have their tags checked under list type 1.
            if (programs.size() > 0 && !displayFacilityOnly) {
                List<ProgramModel> filteredPrrograms = new ArrayList<>();
                for (ProgramModel p : programs) {
                    if (p != null && p.isVisible()) {
                        if (ignoreTagFilter || selectedTagsIds == null || selectedTagsIds.isEmpty()) {
                            filteredPrrograms.add(p);
                        } else if (itemContainsSelectedTags(helper, p.getId(), 1)) {
                            filteredPrrograms.add(p);
                        }
                    }
                }
                map.put(ORDER_SCHEDULE, (List<BaseLocalizableModel>) (Object) filteredPrrograms);
            }

            // TreeMap.values iterates in ascending key order, which fixes the group order in the
            // result.
            for (List<BaseLocalizableModel> items : map.values()) {
                list.addAll(items);
            }

            return list;
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Handles list types 2, 13 and 6. It reads item ids from getItemLocations for the location,
     * loads each model through the matching DAO and applies the tag filter unless ignoreTagFilter
     * is true. It returns an empty list when the cursor has no rows.
     */
    private List<BaseLocalizableModel> findItemsInLocation(int table, long locationId, boolean ignoreTagFilter, SQLiteDataHelper helper) {
        List<BaseLocalizableModel> list = new ArrayList<BaseLocalizableModel>();
        Cursor cursor = null;

        try {
            String idField = null;
            switch (table) {
                case 2:
                    idField = "I._id";
                    break;
                case 13:
                    idField = "I._id";
                    break;
                case 6:
                    idField = "I._id";
                    break;
                default:
                    break;
            }

            String[] requestedFields = {idField};

            cursor = helper.getPreparedQueries().getItemLocations(false, table, Global.currentLanguage, (int) locationId, -1, false, false, requestedFields);

            BaseLocalizableModel item;

            if (cursor.moveToFirst()) {
                do {
                    item = null;
                    int id = cursor.getInt(cursor.getColumnIndex(idField));
                    switch (table) {
                        case 2:
                            item = helper.getExhibitorsDAO().queryForId(id);
                            break;
                        case 13:
                            item = helper.getNoveltiesDAO().queryForId(id);
                            break;
                        case 6:
                            item = helper.getSponsorsDAO().queryForId(id);
                            break;
                        default:
                            break;
                    }

                    // An item already equal to one in the list is not added again. Items whose id
                    // finds no row are skipped.
                    if (item != null && !list.contains(item)) {
                        if (ignoreTagFilter || selectedTagsIds == null || selectedTagsIds.isEmpty()) {
                            list.add(item);
                        } else if (itemContainsSelectedTags(helper, id, table)) {
                            list.add(item);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when the query or a DAO lookup throws; the exception then
            // propagates to getItemsByLocationId.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Two rules. For facilities in facility-only mode, the selected tags are split into AND and OR
     * tags and matched through the prepared tag queries. Otherwise an item passes if any of its
     * tags is selected.
     */
    private boolean itemContainsSelectedTags(SQLiteDataHelper helper, int itemId, int listType) {
        if (displayFacilityOnly && listType == 29) {
            HashSet<Integer> itemIds = new HashSet<Integer>();
            itemIds.add(itemId);

            HashSet<Integer> orTagsIds = new HashSet<>();
            HashSet<Integer> andTagsIds = new HashSet<>();

            try {
                // If this query fails, both tag sets stay empty and only resByAllTags and res
                // below decide.
                List<TagModel> tags = helper.getTagsDAO().queryBuilder().where().in("_id", selectedTagsIds).query();
                if (tags != null) {
                    for (TagModel tag : tags) {
                        if (tag.isAndConditional()) {
                            andTagsIds.add(tag.getId());
                        } else {
                            orTagsIds.add(tag.getId());
                        }
                    }
                }
            } catch (SQLException x) {
                x.printStackTrace();
            }

            Set<Integer> resOr = null, resAnd = null, resByAllTags, res;

            if (!orTagsIds.isEmpty()) {
                // resOr and resAnd stay null when no tag of that kind is selected, so null means
                // "not asked", which differs from an empty result.
                resOr = helper.getPreparedQueries().tagsByActionType(listType, itemIds, orTagsIds, 0, Global.currentLanguage, false, false, false, false, null);
            }
            if (!andTagsIds.isEmpty()) {
                resAnd = helper.getPreparedQueries().tagsByActionType(listType, itemIds, andTagsIds, 0, Global.currentLanguage, false, false, false, true, null);
            }

            resByAllTags = helper.getPreparedQueries().tagsByActionType(listType, itemIds, null, 0, Global.currentLanguage, false, false, false, true, null);

            res = helper.getPreparedQueries().getItemsWithConditionalTags(listType, Global.currentLanguage,
                    resOr,
                    resAnd);

            // True in three cases. First, both queries ran and both came back empty. Second,
            // exactly one of them came back empty and res is non-empty. Third, neither came back
            // empty, res is non-empty and resByAllTags is empty.
            return (resOr != null && resOr.isEmpty() && resAnd != null && resAnd.isEmpty()) ||
                    (((resOr != null && resOr.isEmpty()) || (resAnd != null && resAnd.isEmpty())) ? res != null && !res.isEmpty() :
                            (res != null && !res.isEmpty() && resByAllTags.isEmpty()));
        } else {
            // This local tagsIds shadows the field of the same name.
            HashSet<Integer> tagsIds = helper.getPreparedQueries().getTagsIdsForItem(Global.currentLanguage, itemId, listType, displayFacilityOnly, -1, false);
            if (tagsIds != null) {
                // Any overlap passes: selected {3, 8} and item tags {8, 20} give true. A null tag
                // set gives false.
                for (Integer tagId : selectedTagsIds) {
                    if (tagsIds.contains(tagId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs after a plan tap. It loads the items at the tapped location with the current tag filter
     * applied and navigates according to how many came back.
     */
    private class GoToDetailsTask extends AsyncTaskCompat<Integer, Void, List<BaseLocalizableModel>> {

        private Context context;

        public GoToDetailsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<BaseLocalizableModel> doInBackground(Integer... params) {
            // Runs off the main thread with its own helper from OpenHelperManager, released in
            // finally.
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                return getItemsByLocationId(params[0], false, helper);
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        @Override
        protected void onPostExecute(List<BaseLocalizableModel> list) {
            try {
                // A null or empty result means nothing happens on the tap.
                if (list != null && list.size() > 0) {
                    // A single item opens its detail screen directly. User profiles take
                    // "user_id"; every other type takes "id".
                    if (list.size() == 1) {
                        Intent intent = null;

                        if (list.get(0) instanceof ProgramModel) {
                            intent = new Intent(getActivity(), ProgramDetailsActivity.class).putExtra("id", list.get(0).getId());
                        } else if (list.get(0) instanceof FacilityModel) {
                            Intent facilityIntent = new Intent(getActivity(), FacilityDetailsActivity.class);
                            facilityIntent.putExtra("id", list.get(0).getId());
                            if (fromOtherModule) {
                                facilityIntent.putExtra("fromFacilityModule", true);
                            }
                            // In facility-only mode, the facility intent is handed to
                            // MapPreviewDialog instead of being started here.
                            if (displayFacilityOnly) {
                                SQLiteDataHelper helper = getHelperInternal();
                                try {
                                    FacilityModel model = (FacilityModel) list.get(0);
                                    new MapPreviewDialog(getActivity(), R.style.TransparentDialog, model.getImageId(), model.getTitle(), model.getBriefInfo(), facilityIntent);
                                } finally {
                                    if (helper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                            } else {
                                intent = facilityIntent;
                            }
                        } else if (list.get(0) instanceof ExhibitorModel) {
                            intent = new Intent(getActivity(), ExhibitorDetailsActivity.class).putExtra("id", list.get(0).getId());
                        } else if (list.get(0) instanceof NoveltiesModel) {
                            intent = new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", list.get(0).getId());
                        } else if (list.get(0) instanceof SponsorModel) {
                            intent = new Intent(getActivity(), SponsorDetailsActivity.class).putExtra("id", list.get(0).getId());
                        } else if (list.get(0) instanceof MMUserModel) {
                            intent = new Intent(getActivity(), UserProfileActivity.class).putExtra("user_id", list.get(0).getId());
                        }
                        if (intent != null) {
                            // Request code 0; the outcome comes back through onActivityResult.
                            startActivityForResult(intent, 0);
                        }
                    } else {
                        // Several items show a LocationFilterDialog; any earlier one is dismissed
                        // first.
                        if (mGoToDetailsDialog != null)
                            mGoToDetailsDialog.dismiss();

                        mGoToDetailsDialog = new LocationFilterDialog();
                        mGoToDetailsDialog.setList(list);
                        mGoToDetailsDialog.show(getFragmentManager(), "dialog");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * After a floor is drawn, gathers for each plan shape the tags of all items at its location
     * and ignores the current tag selection. The results go into locationsWithTags, and the union
     * becomes tagsIds, which controls the filter menu item.
     */
    private class SelectTagsForFloorTask extends AsyncTaskCompat<Integer, Integer, Map<String, Object>> {

        private Context context;
        private List<PlanView.PlanItem> planItems;

        public SelectTagsForFloorTask(Context context, List<PlanView.PlanItem> planItems) {
            this.context = context;
            this.planItems = planItems;
        }

        @Override
        protected void onPreExecute() {
            // The map is cleared on the main thread before the background pass's result refills it.
            locationsWithTags.clear();
            ((BaseActivity) getActivity()).updateProgressBarVisibility(true);
        }

        @Override
        protected Map<String, Object> doInBackground(Integer... params) {
            SQLiteDataHelper helper = getHelperInternal();
            try {
                HashSet<Integer> allTagsIds = new HashSet<>();
                HashMap<Integer, HashSet<Integer>> foundLocationsWithTags = new HashMap<>();
                HashSet<Integer> tags;
                List<BaseLocalizableModel> items;
                int listType;
                if (planItems != null) {
                    for (final PlanView.PlanItem item : planItems) {
                        // Passing true ignores the current selection, so tags of items hidden by
                        // the active filter are still collected and offered.
                        items = getItemsByLocationId(item.getLocationId(), true, helper);
                        tags = new HashSet<>();
                        if (items != null) {
                            for (BaseLocalizableModel itemModel : items) {
                                // listType follows the same codes used in the filters: 1 program,
                                // 29 facility, 2 exhibitor, 13 novelty, 6 sponsor, 62 user. An
                                // unknown type stays 0 and is skipped.
                                listType = 0;
                                if (itemModel instanceof ProgramModel) {
                                    listType = 1;
                                } else if (itemModel instanceof FacilityModel) {
                                    listType = 29;
                                } else if (itemModel instanceof ExhibitorModel) {
                                    listType = 2;
                                } else if (itemModel instanceof NoveltiesModel) {
                                    listType = 13;
                                } else if (itemModel instanceof SponsorModel) {
                                    listType = 6;
                                } else if (itemModel instanceof MMUserModel) {
                                    listType = 62;
                                }

                                if (listType != 0) {
                                    HashSet<Integer> itemTags = helper.getPreparedQueries().getTagsIdsForItem(Global.currentLanguage, itemModel.getId(), listType, displayFacilityOnly, -1, false);
                                    if (itemTags != null) {
                                        allTagsIds.addAll(itemTags);
                                        tags.addAll(itemTags);
                                    }
                                }
                                // Checked after every item, so a newer floor load stops this scan
                                // early.
                                if (isCancelled()) {
                                    return null;
                                }
                            }
                        }
                        // Every shape's location gets an entry, empty when no item has tags.
                        foundLocationsWithTags.put((int) item.getLocationId(), tags);
                    }
                } else {
                    return null;
                }

                if (isCancelled()) {
                    return null;
                }
                Map<String, Object> result = new HashMap<>();
                result.put("tagsIds", allTagsIds);
                result.put("locationsWithTags", foundLocationsWithTags);
                return result;
            } catch (Exception ex) {

            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Map<String, Object> result) {
            // A cancelled scan leaves no partial per-location tags behind.
            selectTagsForFloorTask = null;
            locationsWithTags.clear();
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
            }
        }

        @Override
        protected void onPostExecute(Map<String, Object> data) {
            // When data is null, the cleared set stays in place, so the filter item hides.
            tagsIds.clear();
            if (data != null) {
                tagsIds = (HashSet<Integer>) data.get("tagsIds");
                locationsWithTags.putAll((HashMap<Integer, HashSet<Integer>>) data.get("locationsWithTags"));
            }

            if (filterItem != null) {
                filterItem.setVisible(tagsIds != null && !tagsIds.isEmpty());
            }

            selectTagsForFloorTask = null;
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
            }
        }
    }

    /**
     * Picks the floor to open from the highlighted location ids, the configured default or the
     * first visible floor. It also reports all visible floor ids so the floor picker appears only
     * when there is a choice.
     */
    private class InitialFindFloorsTask extends AsyncTaskCompat<Integer, Void, Map<String, Object>> {

        private Context context;
        private long tStart;

        public InitialFindFloorsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (!fromOtherModule) {
                setTitle(title);
            }
            // The content stays invisible behind the progress bar until onPostExecute.
            vMainContent.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            tStart = System.currentTimeMillis();
        }

        @Override
        protected Map<String, Object> doInBackground(Integer... lids) {
            Map<String, Object> result = new HashMap<String, Object>();
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            try {
                Integer floorToShow = -1;

                // Invisible floors are removed, and the rest are ordered by FloorModel's natural
                // order.
                List<FloorModel> floors = helper.getFloorsDAO().queryForAll();

                Iterator<FloorModel> iter = floors.iterator();
                while (iter.hasNext()) {
                    if (!iter.next().isVisible()) {
                        iter.remove();
                    }
                }

                Collections.sort(floors);
                List<Integer> allFloorIds = new ArrayList<Integer>(floors.size());

                for (FloorModel floor : floors) {
                    allFloorIds.add(floor.getId());
                }

                int dbFloorId = -1;

                // the first highlighted location lying on a visible floor decides the floor
                lidsLoop:
                for (int lid : lids) {
                    dbFloorId = helper.getPreparedQueries().getFloorIdByLocation(lid);
                    // For example, with ids {7, 12} where 7 is on hidden floor 3 and 12 on visible
                    // floor 5, floor 5 is chosen. An id with no floor is skipped.
                    if (dbFloorId > 0) {
                        for (FloorModel floor : floors) {
                            if (floor.getId() == dbFloorId) {
                                floorToShow = floor.getId();
                                break lidsLoop;
                            }
                        }
                    }
                }

                if (floorToShow < 0) {
                    // The configured default is used only if it is among the visible floors.
                    int defaultFloorId = ConfigUnits.getInt(helper, "defaultFloorId");
                    for (FloorModel floor : floors) {
                        if (floor.getId() == defaultFloorId) {
                            floorToShow = floor.getId();
                            break;
                        }
                    }
                }

                // Last fallback: the first visible floor in sorted order. With no visible floors,
                // the value stays -1.
                if (floorToShow < 0 && floors.size() > 0) {
                    floorToShow = floors.get(0).getId();
                }

                result.put("buildings_count", helper.getPreparedQueries().countOfBuildings(Global.currentLanguage));
                result.put("all_floor_ids", allFloorIds);
                result.put("floor_to_show", floorToShow);

            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            return result;
        }

        @Override
        protected void onCancelled(Map<String, Object> data) {
            // A cancel caused by onDetach finishes the activity; any other cancel just drops the
            // reference.
            if (!flPendingBackPressed) {
                mInitialFindFloorsTask = null;
            } else if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        protected void onPostExecute(Map<String, Object> data) {
            List<Integer> allFloorIds = (List<Integer>) data.get("all_floor_ids");
            Integer floorToShow = (Integer) data.get("floor_to_show");

            // The floor picker shows only when more than one visible floor exists.
            if (allFloorIds.size() > 1) {
                selectFloor.setVisibility(View.VISIBLE);
            } else {
                selectFloor.setVisibility(View.GONE);
            }

            // case, when the user pressed the back button earlier, then activity will be finished
            if (!flPendingBackPressed) {
                vMainContent.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                // With no visible floor this is -1, which is not null, so ShowFloorTask still runs
                // and shows the empty text when no floor has that id.
                showFloorById(floorToShow);
                mInitialFindFloorsTask = null;
            } else if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Loads one floor in the background: the shapes whose location has text in the current
     * language, marked if their location is highlighted, plus the plan bitmap, decoded at the
     * smallest workable sample size. onPostExecute hands both to PlanView.
     */
    private class ShowFloorTask extends AsyncTaskCompat<Integer, Integer, Map<String, Object>> {

        private Context context;
        private HashSet<Integer> locationsIdsToHighlight;
        private boolean findTags;

        public ShowFloorTask(Context context, HashSet<Integer> locationsIdsToHighlight) {
            this.context = context;
            this.locationsIdsToHighlight = new HashSet<Integer>(locationsIdsToHighlight);
        }

        @Override
        protected void onPreExecute() {
            // releaseMemory frees the previous bitmap before the new one is decoded and nulls
            // mCurrentFloor, so plan taps are ignored while loading.
            vMainContent.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            // release previous items
            releaseMemory();
        }

        @Override
        protected Map<String, Object> doInBackground(Integer... params) {
            SQLiteDataHelper helper = getHelperInternal();

            try {
                FloorModel floor = helper.getFloorsDAO().queryForId(params[0]);
                if (floor == null) {
                    return null;
                }

                List<LocationMapShape> all_shapes = helper.getLocationMapShapeDAO().queryForEq("floor", floor.getId());

                List<PlanView.PlanItem> model = new ArrayList<PlanView.PlanItem>(all_shapes.size());
                PlanView.PlanItem item;

                // only shapes whose location is localized in the current language are shown
                findTags = false;
                for (LocationMapShape lms : all_shapes) {

                    try {
                        // One localization query per shape. A query error leaves findTags at the
                        // previous shape's value.
                        findTags = !helper.getRuntimeExceptionDao(LocationLocalization.class).queryBuilder().where().eq("owner", lms.getLocationId()).and().eq("language", Global.currentLanguage).query().isEmpty();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (findTags) {
                        item = new PlanView.PlanItem();
                        item.setGeneratedId(lms.getGeneratedId());
                        item.setFloorId(floor.getId());
                        item.setLocationId(lms.getLocationId());  //Код из БД

                        // Shape type codes 5, 10 and 20 map to PlanView shape ids 3, 1 and 2. Any
                        // other code leaves the shape id unset.
                        switch (lms.getType()) {
                            case LocationMapShape.CIRCLE:
                                item.setShapeTypeId(PlanView.PlanItem.SHAPE_CIRCLE);
                                break;
                            case LocationMapShape.RECTANGLE:
                                item.setShapeTypeId(PlanView.PlanItem.SHAPE_RECTANGLE);
                                break;
                            case LocationMapShape.POLYGON:
                                item.setShapeTypeId(PlanView.PlanItem.SHAPE_POLYGON);
                                break;
                        }

                        item.setShapeCoords(lms.getParsedCoordinates());

                        // A shape is marked selected when its location id is in the highlight set
                        // given to the constructor.
                        for (int selectedLocationId : this.locationsIdsToHighlight) {
                            if (item.getLocationId() == selectedLocationId) {
                                item.setSelected(true);
                                break;
                            }
                        }

                        model.add(item);
                    }

                    if (isCancelled()) {
                        return null;
                    }

                }

                // Первым делом проверим размеры плана (дабы он не загружал чрезмерно), и посчитаем нужный масштаб для bitmap
                int sampleSize = 1;
                // readSize flags an OutOfMemoryError on the current attempt so the loop retries at
                // a larger sample size.
                boolean readSize;

                File f = ImageUtils.getImageFileForFloor(floor.getId());
                Bitmap image = null;

                BitmapFactory.Options options;
                // Tries sample sizes 1, 2, 4, 8 and 16 in turn until a decode succeeds. For
                // example, OOM at 1 and 2 and success at 4 leaves sampleSize 4 and a bitmap one
                // quarter as wide and high. If every try fails or the file is missing, image stays
                // null and the task returns null.
                int[] tries = new int[]{1, 2, 4, 8, 16};
                int counter = 0;
                try {
                    do {
                        options = new BitmapFactory.Options();
                        // Full pixel decoding is wanted, not just the bounds.
                        options.inJustDecodeBounds = false;
                        sampleSize = tries[counter];
                        options.inSampleSize = sampleSize;
                        readSize = false;
                        // The sample size is published, but onProgressUpdate does nothing with it.
                        publishProgress(sampleSize);
                        try {
                            image = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                        } catch (OutOfMemoryError ex) {
                            readSize = true;
                        }

                        if (isCancelled()) {
                            return null;
                        }
                        counter++;
                    } while ((image == null || readSize) && (counter < tries.length));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (image == null) {
                    return null;
                }


                // Shape coordinates are in full-image pixels, so they are divided to match the
                // downsampled bitmap: point (800, 400) at sample size 4 becomes (200, 100).
                if (sampleSize > 1) {
                    for (PlanView.PlanItem curItem : model) {
                        for (PointF point : curItem.getShapeCoords()) {
                            point.x /= sampleSize;
                            point.y /= sampleSize;
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }

                Map<String, Object> result = new HashMap<String, Object>();
                result.put("floor", floor);
                result.put("background", image);
                result.put("plan_items", model);

                return result;

            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
        }

        @Override
        protected void onCancelled(Map<String, Object> data) {
            // A cancel shows the empty text and the module title. If onDetach caused it, the
            // activity finishes.
            emptyText.setVisibility(View.VISIBLE);
            mShowFloorTaskRunning = null;
            if (!fromOtherModule) {
                setTitle(title);
            }
            if (flPendingBackPressed) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }

        @Override
        protected void onPostExecute(Map<String, Object> data) {
            // After detach, the loaded data is dropped and the activity finishes without touching
            // views.
            if (flPendingBackPressed) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                return;
            }

            if (data != null) {
                mCurrentFloor = (FloorModel) data.get("floor");
                Bitmap bg = (Bitmap) data.get("background");
                List<PlanView.PlanItem> model = (List<PlanView.PlanItem>) data.get("plan_items");

                vPlan.setData(model, bg);
                if (!fromOtherModule) {
                    setTitle(mCurrentFloor.getTitle());
                }
                emptyText.setVisibility(View.GONE);

                // The tag scan is restarted for the shapes of the floor just drawn, cancelling one
                // for an earlier floor.
                if (selectTagsForFloorTask != null) {
                    selectTagsForFloorTask.cancel(true);
                }
                selectTagsForFloorTask = new SelectTagsForFloorTask(getActivity(), model);
                selectTagsForFloorTask.safeExecute();
            } else {
                emptyText.setVisibility(View.VISIBLE);
                if (!fromOtherModule) {
                    setTitle(title);
                }
            }

            mShowFloorTaskRunning = null;
            // Content and progress are switched back in every outcome.
            vMainContent.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the tag highlight set from the dialog's choice and redraws the current floor. A
     * location is highlighted when its tag set holds any chosen tag. For example,
     * locationsWithTags {4: {1, 2}, 9: {2}} with choice {1} highlights {4}. In facility-only mode
     * a location also needs at least one item that passes the new filter.
     */
    private SelectTagsForFloorsDialog.SelectListener selectTagsListener = new SelectTagsForFloorsDialog.SelectListener() {
        @Override
        public void selected(HashSet<Integer> ids) {
            selectedTagsIds.clear();
            locationIdsToHighlightByTags.clear();
            if (ids != null) {
                selectedTagsIds.addAll(ids);
                for (int tagId : selectedTagsIds) {
                    Set<Map.Entry<Integer, HashSet<Integer>>> appEntrySet = locationsWithTags.entrySet();

                    for (Map.Entry<Integer, HashSet<Integer>> entry : appEntrySet) {
                        if (entry.getValue().contains(tagId)) {
                            if (displayFacilityOnly) {
                                SQLiteDataHelper helper = getHelperInternal();
                                try {
                                    // Works only because selectedTagsIds was refilled above;
                                    // getItemsByLocationId applies that set as its filter.
                                    List<BaseLocalizableModel> items = getItemsByLocationId(entry.getKey(), false, helper);
                                    if (items != null && !items.isEmpty()) {
                                        locationIdsToHighlightByTags.add(entry.getKey());
                                    }
                                } finally {
                                    if (helper != null) {
                                        releaseHelperInternal();
                                    }
                                }
                            } else {
                                locationIdsToHighlightByTags.add(entry.getKey());
                            }
                        }
                    }
                }
            }  else {
                // A null choice leaves no tag highlights, so the redraw falls back to the intent
                // highlights.
                locationIdsToHighlightByTags.clear();
            }
            // Redraws the current floor through showFloorById, which now picks the highlight set
            // just computed.
            showFloorById(mCurrentFloorId);
        }

        @Override
        public void cancel() {
            // Cancelling clears the selection but keeps the existing tag highlights until the next
            // redraw.
            selectedTagsIds.clear();
        }
    };
}
