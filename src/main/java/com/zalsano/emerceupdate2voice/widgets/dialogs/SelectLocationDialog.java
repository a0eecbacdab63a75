/*
 * Shows a bottom-anchored dialog for picking a meeting location, with an optional floor wheel and
 * a location wheel. On creation it runs a floors query and, for each floor, a locations query, and
 * it builds an ordered map from floor title to location title to location id. The wheels index
 * into that map by position: a floor scroll reloads the location wheel, and OK turns the two
 * positions back into a location id. It then re-queries the titles for that id and reports the
 * label, location id and floor id to the host Activity before dismissing.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.SpinnerWheelAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.widgets.spinnerwheel.AbstractWheel;
import com.zalsano.emerceupdate2voice.widgets.spinnerwheel.OnWheelScrollListener;
import com.zalsano.emerceupdate2voice.widgets.spinnerwheel.WheelVerticalView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SelectLocationDialog extends ProgressDialog {

    /**
     * Gets a fresh map for every floor that has rows, so each entry stored in data keeps its own
     * locations.
     */
    private LinkedHashMap<String, Integer> tempLocations;
    /**
     * Floor title to (location title to location id), kept in query order because wheel positions
     * are read as indexes into this order. A repeated title overwrites the earlier id but keeps
     * the earlier slot.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Integer>> data = new LinkedHashMap<>();
    private WheelVerticalView floorsSpinner;
    private WheelVerticalView locationSpinner;
    private LinearLayout spinnerContainer;
    private SelectLocationListener selectLocationListener;
    private int floorIdIndex;
    private int floorTitleIndex;
    private int locationIdIndex;
    private int locationTitleIndex;
    /**
     * Both start ids must be set before show(), because show() runs onCreate, which compares them
     * against each row.
     */
    private int currentStartLocationId;
    private int currentStartFloorId;
    private int currentStartFloorPosition = 0;
    private int currentStartLocationPosition = 0;

    public SelectLocationDialog(Context context, int theme, int currentStartLocationId, int currentStartFloorId) {
        super(context, theme);
        init(context, currentStartLocationId, currentStartFloorId);
    }

    private void init(Context context, int currentStartLocationId, int currentStartFloorId) {
        // The context is also cast to Activity below, so it must be an Activity that implements
        // SelectLocationListener.
        if (!(context instanceof SelectLocationListener)) {
            throw new IllegalArgumentException("Activity must implement interface");
        }
        this.selectLocationListener = (SelectLocationListener) context;
        this.currentStartLocationId = currentStartLocationId;
        this.currentStartFloorId = currentStartFloorId;
        // Calling show() here makes the dialog run onCreate before the window attributes below are
        // changed.
        show();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int margins = (int) context.getResources().getDimension(R.dimen.base_margin);
        // The dialog is as wide as the screen minus a margin on each side: with a 1080 px screen
        // and a 16 px margin it is 1048 px.
        int xWindowSize = (int) ImageUtils.getXWindowSize((Activity) context) - 2 * margins;
        wlp.width = xWindowSize;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With BOTTOM gravity this y offset lifts the dialog one margin above the bottom edge.
        wlp.y = margins;
        window.setAttributes(wlp);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_floor);

        spinnerContainer = (LinearLayout) findViewById(R.id.spinners_container);

        findViewById(R.id.ok).setOnClickListener(onClickListener);

        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            // Floors come sorted by the localized title column, and their ids are read from
            // BaseColumns._ID.
            cursor = helper.getPreparedQueries().getFloorsForMeetings(Global.currentLanguage, "localizedFloorTitle", "F._id");
            if (cursor.moveToFirst()) {
                floorIdIndex = cursor.getColumnIndex(BaseColumns._ID);
                floorTitleIndex = cursor.getColumnIndex("localizedFloorTitle");
                do {
                    int floorId = cursor.getInt(floorIdIndex);
                    if (floorId == currentStartFloorId) {
                        // The position counts only the earlier floors already in data, so it
                        // matches the floor wheel item even when an earlier floor has no locations.
                        currentStartFloorPosition = data.size();
                    }
                    // This inner cursor is opened once per floor and closed in its own finally
                    // block, so a failure on one floor still closes it before the outer handler
                    // runs.
                    Cursor cursor1 = helper.getPreparedQueries().getLocationsForMeetings(
                            Global.currentLanguage, floorId,
                            "localizedLocationTitle", "L._id");
                    try {
                        if (cursor1.moveToFirst()) {
                            locationIdIndex = cursor1.getColumnIndex(BaseColumns._ID);
                            locationTitleIndex = cursor1.getColumnIndex("localizedLocationTitle");

                            tempLocations = new LinkedHashMap<>();
                            do {
                                int locationId = cursor1.getInt(locationIdIndex);
                                if (locationId == currentStartLocationId) {
                                    // This is the row position within the current floor's location
                                    // list, which matches the location wheel's item index for that
                                    // floor.
                                    currentStartLocationPosition = cursor1.getPosition();
                                }
                                tempLocations.put(cursor1.getString(locationTitleIndex), locationId);
                            } while (cursor1.moveToNext());
                            // Floors whose query returns no rows never reach this put, so they get
                            // no wheel item.
                            if (tempLocations.size() > 0) {
                                data.put(cursor.getString(floorTitleIndex), tempLocations);
                            }
                        }
                    } finally {
                        cursor1.close();
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any query failure is only logged, so data keeps whatever floors were added before it
            // and the dialog still opens.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // When nothing loaded, no wheels are created and the container stays empty.
        if (!data.isEmpty()) {
            // The floor wheel is created even when it is not shown, because the scroll listener
            // and the adapter are attached to it either way.
            floorsSpinner = createSpinner();
            floorsSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), data.keySet().toArray(new String[data.keySet().size()])));
            floorsSpinner.setCurrentItem(currentStartFloorPosition);
            floorsSpinner.addScrollingListener(onFloorChangeListener);

            locationSpinner = createSpinner();
            locationSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), getLocations(currentStartFloorPosition)));
            locationSpinner.setCurrentItem(currentStartLocationPosition);

            // With a single floor only the location wheel is added, and onClick then uses floor
            // index 0.
            if (data.size() > 1) {
                spinnerContainer.addView(floorsSpinner);
            }
            spinnerContainer.addView(locationSpinner);
        }
    }

    /**
     * Inflates without attaching (false) so that onCreate decides which wheels to add. Weight 1
     * lets the added wheels split the container's space evenly.
     */
    private WheelVerticalView createSpinner() {
        WheelVerticalView spinner = (WheelVerticalView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_wheel, spinnerContainer, false);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return spinner;
    }

    /**
     * Walks the floors in insertion order to the given index and copies that floor's location
     * titles into an array in wheel order. Returns null when the index is past the last floor.
     */
    private String[] getLocations(int currentFloorIndex) {
        int index = 0;
        for (Map.Entry<String, LinkedHashMap<String, Integer>> entry : data.entrySet()) {
            if (index == currentFloorIndex) {
                Set<Map.Entry<String, Integer>> entries = entry.getValue().entrySet();
                String[] load = new String[entries.size()];
                int location = 0;
                for (Map.Entry<String, Integer> locationEntry : entries) {
                    load[location] = locationEntry.getKey();
                    location++;
                }
                return load;
            }
            index++;
        }
        return null;
    }

    /**
     * Turns wheel positions back into an id. With data {A:{x:5,y:7}, B:{z:9}}, the call (1, 0)
     * skips A, matches the first entry of B and returns 9. It returns -1 when either index is out
     * of range.
     */
    private int getLocationId(int floor, int location) {
        int f = 0;
        int l = 0;
        for (Map.Entry<String, LinkedHashMap<String, Integer>> entry : data.entrySet()) {
            if (f == floor) {
                Set<Map.Entry<String, Integer>> entries = entry.getValue().entrySet();
                for (Map.Entry<String, Integer> locationEntry : entries) {
                    if (l == location) {
                        return locationEntry.getValue();
                    }
                    l++;
                }
            }
            f++;
        }
        return -1;
    }

    private OnWheelScrollListener onFloorChangeListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(AbstractWheel wheel) {

        }

        @Override
        public void onScrollingFinished(AbstractWheel wheel) {
            // Runs only when a scroll has settled, and rebuilds the location list for the floor
            // now centred on the wheel.
            locationSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), getLocations(floorsSpinner.getCurrentItem())));
            // Resets to the first location, because the old position may not exist on the new
            // floor.
            locationSpinner.setCurrentItem(0);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = data.size() > 1 ? floorsSpinner.getCurrentItem() : 0;
            int locationId = getLocationId(index, locationSpinner.getCurrentItem());
            if (locationId != -1) {
                SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    // Reads the titles and floor id again for the chosen location id instead of
                    // taking them from the map, which is keyed by title.
                    cursor = helper.getPreparedQueries().getOneFloorWithLocationForMeetings(Global.currentLanguage, locationId,
                                    "localizedFloorTitle", "F._id", "localizedLocationTitle");
                    // If the query returns no row, nothing is reported and the dialog stays open.
                    if (cursor.moveToFirst()) {
                        StringBuilder sb = new StringBuilder();
                       // countOf counts every row in the floors table, so the floor prefix is
                       // added whenever more than one floor exists there, even if only one floor
                       // has locations.
                       if (helper.getFloorsDAO().countOf() > 1) {
                           sb.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle")))
                                   .append(", ");
                       }
                        sb.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));
                        selectLocationListener.setSelectedLocationData(sb.toString(), locationId, cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                        dismiss();
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        }
    };

    /**
     * Implemented by the host Activity. It receives the display label ("Floor, Location" or just
     * the location), the location id and the floor id.
     */
    public interface SelectLocationListener {
        void setSelectedLocationData(String title, int locationId, int floorId);
    }
}
