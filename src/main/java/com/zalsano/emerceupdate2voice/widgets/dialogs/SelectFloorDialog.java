/*
 * Lets the user pick a floor, first choosing a building when there is more than one, using
 * vertical wheels in a dialog at the bottom of the screen. The constructor stores the start ids
 * and listener, then calls show(), which runs onCreate. onCreate loads each building that has
 * floors into an ordered nested map and preselects the wheel positions of the given start building
 * and floor. Wheel positions index into that map in insertion order. The building wheel's scroll
 * listener refills the floor wheel, and OK resolves the two positions back to a floor id for the
 * listener.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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

public class SelectFloorDialog extends ProgressDialog
{
    /**
     * Building title maps to an inner map of floor title to floor id, both kept in query order.
     * getFloors and getFloorId find entries by counting through this order, which matches the
     * wheel positions.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Integer>> data = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> tempFloors;
    private int floorIdIndex;
    private int floorTitleIndex;
    private int buildingIdIndex;
    private int buildingTitleIndex;
    private LinearLayout spinnerContainer;
    /**
     * Cursor position of the floor whose id equals the start floor id. It is used as the floor
     * wheel's first selection.
     */
    private int currentStartFloorPosition = 0;
    /**
     * Index among buildings that have floors, not among all queried buildings, so it matches the
     * position in data.
     */
    private int currentStartBuildingPosition = 0;
    private int buildingsCount = 0;
    private WheelVerticalView buildingsSpinner;
    private WheelVerticalView floorsSpinner;
    private SelectFloorListener selectFloorListener;
    private int currentStartBuildingId;
    private int currentStartFloorId;

    /**
     * Only reacts when scrolling stops. It then gives the floor wheel the titles of the newly
     * selected building and jumps to its first floor, because the old floor position may not exist
     * in the new list.
     */
    private OnWheelScrollListener onBuildingChangeListener = new OnWheelScrollListener()
    {
        public void onScrollingFinished(AbstractWheel wheel)
        {
            floorsSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), getFloors(buildingsSpinner.getCurrentItem())));
            floorsSpinner.setCurrentItem(0);
        }

        public void onScrollingStarted(AbstractWheel wheel) {}
    };

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Without wheels there is nothing to select; the dialog then stays open.
            if(floorsSpinner == null)
            {
                return;
            }

            // With a single building the building wheel is never added to the layout, so position
            // 0 is used instead of its current item.
            int currentFloor = getFloorId(data.size() > 1 ? buildingsSpinner.getCurrentItem() : 0, floorsSpinner.getCurrentItem());

            // getFloorId returns -1 when the positions match no stored floor. In that case nothing
            // is reported and the dialog stays open.
            if(currentFloor != -1)
            {
                selectFloorListener.setFloor(currentFloor);
                dismiss();
            }
        }
    };

    public SelectFloorDialog(Context context, int theme, int currentStartFloorId, int currentStartBuildingId, SelectFloorListener selectFloorListener)
    {
        super(context, theme);
        init(context, currentStartFloorId, currentStartBuildingId, selectFloorListener);
    }

    /**
     * The start ids must be stored before show(), because show() triggers onCreate, which reads
     * them. Window attributes are set afterwards. BOTTOM gravity with y = baseMargin lifts the
     * dialog one margin above the bottom edge, and the width leaves one margin on each side.
     */
    private void init(Context context, int currentStartFloorId, int currentStartBuildingId, SelectFloorListener selectFloorListener)
    {
        this.selectFloorListener = selectFloorListener;
        this.currentStartBuildingId = currentStartBuildingId;
        this.currentStartFloorId = currentStartFloorId;

        show();

        Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        final int baseMargin = (int) context.getResources().getDimension(R.dimen.base_margin);
        final int width = (int) ImageUtils.getXWindowSize((Activity) context);
        params.width = width - 2 * baseMargin;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.y = baseMargin;
        window.setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_floor);
        spinnerContainer = (LinearLayout) findViewById(R.id.spinners_container);

        findViewById(R.id.ok).setOnClickListener(onClickListener);

        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        Cursor buildings = null;

        try
        {
            // One floor query runs per building, inside the loop over this buildings cursor.
            buildings = dataHelper.getPreparedQueries().allBuildings(Global.currentLanguage, "localizedBuildingTitle", "_id");

            if(buildings.moveToFirst())
            {
                buildingIdIndex = buildings.getColumnIndex("_id");
                buildingTitleIndex = buildings.getColumnIndex("localizedBuildingTitle");

                do
                {
                    int currentBuildingId = buildings.getInt(buildingIdIndex);

                    Cursor floors = dataHelper.getPreparedQueries().getFloors(Global.currentLanguage, currentBuildingId, "localizedFloorTitle", "_id");

                    try
                    {
                        if(floors.moveToFirst())
                        {
                            floorIdIndex = floors.getColumnIndex("_id");
                            floorTitleIndex = floors.getColumnIndex("localizedFloorTitle");

                            tempFloors = new LinkedHashMap<>();

                            do
                            {
                                int currentFloorId = floors.getInt(floorIdIndex);

                                if(currentFloorId == currentStartFloorId)
                                {
                                    // This is recorded for whichever building holds the matching
                                    // floor id, and the position is within that building's floor
                                    // query.
                                    currentStartFloorPosition = floors.getPosition();
                                }

                                tempFloors.put(floors.getString(floorTitleIndex), currentFloorId);
                            }
                            while (floors.moveToNext());

                            // Only buildings that have floors are offered
                            if(tempFloors.size() > 0)
                            {
                                // Counting only buildings that have floors keeps this position in
                                // step with the order of entries in data. For example, with
                                // buildings A (no floors), B and C (start), A is skipped, B gets 0
                                // and C gets 1.
                                if(currentBuildingId == currentStartBuildingId)
                                {
                                    currentStartBuildingPosition = buildingsCount;
                                }

                                buildingsCount++;
                                data.put(buildings.getString(buildingTitleIndex), tempFloors);
                            }
                        }
                    }
                    finally
                    {
                        // Each floors cursor is closed before the next building is read, even if
                        // reading it throws.
                        floors.close();
                    }
                }
                while (buildings.moveToNext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(buildings != null && !buildings.isClosed())
            {
                buildings.close();
            }
            if(dataHelper != null)
            {
                OpenHelperManager.releaseHelper();
            }
        }

        // With no buildings, no wheels are created and pressing OK leaves the dialog open.
        if(!data.isEmpty())
        {
            // This keeps the preselection in step with the click handler, which always uses
            // building 0 when only one building exists.
            if(data.keySet().size() == 1)
            {
                currentStartBuildingPosition = 0;
            }

            buildingsSpinner = createSpinner();
            buildingsSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), data.keySet().toArray(new String[data.keySet().size()])));
            buildingsSpinner.setCurrentItem(currentStartBuildingPosition);
            buildingsSpinner.addScrollingListener(onBuildingChangeListener);

            floorsSpinner = createSpinner();
            floorsSpinner.setViewAdapter(new SpinnerWheelAdapter(getContext(), getFloors(currentStartBuildingPosition)));
            floorsSpinner.setCurrentItem(currentStartFloorPosition);

            // The building wheel is always created and kept in step, but it is shown only when
            // there is a choice to make.
            if(data.size() > 1)
            {
                spinnerContainer.addView(buildingsSpinner);
            }

            spinnerContainer.addView(floorsSpinner);
        }
    }

    /**
     * Inflates one wheel using the container for its layout params without attaching it. onCreate
     * decides which wheels to add. Each wheel gets a layout weight of 1.0.
     */
    private WheelVerticalView createSpinner()
    {
        final WheelVerticalView spinnerWheels = (WheelVerticalView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_wheel, spinnerContainer, false);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        spinnerWheels.setLayoutParams(layoutParams);
        return spinnerWheels;
    }

    /**
     * Walks data to the positionBuilding-th entry and copies its floor titles in order. Returns
     * null if the position is past the end. For example, with data {A: {G, 1}, B: {G}}, position 0
     * gives ["G", "1"] and position 2 gives null.
     */
    private String[] getFloors(int positionBuilding)
    {
        String[] result = null;
        int currentBuilding = 0;

        for(Map.Entry<String, LinkedHashMap<String, Integer>> building : data.entrySet())
        {
            if(currentBuilding == positionBuilding)
            {
                Set<Map.Entry<String, Integer>> floors = building.getValue().entrySet();
                result = new String[floors.size()];

                int currentFloor = 0;

                for(Map.Entry<String, Integer> floor : floors)
                {
                    result[currentFloor] = floor.getKey();
                    currentFloor++;
                }

                return result;
            }

            currentBuilding++;
        }

        return null;
    }

    /**
     * Counts through the buildings and then the floors, using the same order as the wheels, and
     * returns the stored floor id. Returns -1 when either position is out of range. For example,
     * with data {A: {G=10, 1=11}, B: {G=20}}, (0, 1) gives 11 and (1, 3) gives -1.
     */
    private int getFloorId(int positionBuilding, int positionFloor)
    {
        int result = -1;
        int currentBuilding = 0;

        for(Map.Entry<String, LinkedHashMap<String, Integer>> building : data.entrySet())
        {
            if(currentBuilding == positionBuilding)
            {
                Set<Map.Entry<String, Integer>> floors = building.getValue().entrySet();

                int currentFloor = 0;

                for(Map.Entry<String, Integer> floor : floors)
                {
                    if(currentFloor == positionFloor)
                    {
                        result = floor.getValue();
                        break;
                    }

                    currentFloor++;
                }

                break;
            }

            currentBuilding++;
        }

        return result;
    }

    /**
     * Receives the chosen floor id once, just before the dialog dismisses itself.
     */
    public interface SelectFloorListener
    {
        void setFloor(int floorId);
    }
}
