/*
 * Maps a row of the LocationShapes table: one outline on a floor for a location, stored as a type
 * code and a comma-separated string of numbers. getParsedCoordinates turns that string into PointF
 * values according to the type and returns an empty list when the numbers do not fit the type or
 * the type is unknown.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.graphics.PointF;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = LocationMapShape.TABLE_NAME)
public class LocationMapShape {
    public static final String TABLE_NAME = "LocationShapes";
    public static final String ID_COLUMN = "id";
    public static final String TYPE_COLUMN = "type";
    public static final String COORDINATES_COLUMN = "coordinates";
    public static final String LOCATION_COLUMN = "locationId";
    public static final String FLOOR_COLUMN = "floor";

    public static final int POLYGON = 20;
    public static final int RECTANGLE = 10;
    public static final int CIRCLE = 5;



    /**
     * The database generates this id on insert, so getGeneratedId returns 0 until the row has been
     * created.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int id;
    @DatabaseField(columnName = LOCATION_COLUMN)
    int locationId;
    @DatabaseField(columnName = FLOOR_COLUMN)
    private int floorId;
    @DatabaseField(columnName = TYPE_COLUMN)
    int type;
    @DatabaseField(columnName = COORDINATES_COLUMN)
    String coordinates;

    public int getGeneratedId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public List<PointF> getParsedCoordinates() {
        List<PointF> coordinates = new ArrayList<>();
        // Example: a circle stored as "10,20,5" splits into three parts and yields (10,20) then
        // (5,5); a rectangle needs four parts and yields two points.
        String[] pointsCoordinates = getCoordinates().split(",");
        try {
            // A type other than CIRCLE, RECTANGLE or POLYGON matches no case and leaves the list
            // empty.
            switch (getType()) {
                case CIRCLE:
                    // center, then the radius stored as both x and y
                    coordinates.add(new PointF(Float.parseFloat(pointsCoordinates[0]), Float.parseFloat(pointsCoordinates[1])));
                    float radius = Float.parseFloat(pointsCoordinates[2]);
                    coordinates.add(new PointF(radius, radius));
                    break;
                case RECTANGLE:
                    coordinates.add(new PointF(Float.parseFloat(pointsCoordinates[0]), Float.parseFloat(pointsCoordinates[1])));
                    coordinates.add(new PointF(Float.parseFloat(pointsCoordinates[2]), Float.parseFloat(pointsCoordinates[3])));
                    break;
                case POLYGON:
                    // Numbers are read in pairs; an odd count makes i + 1 run past the array, and
                    // the resulting exception empties the list.
                    for (int i = 0; i < pointsCoordinates.length; i += 2) {
                        coordinates.add(new PointF(Float.parseFloat(pointsCoordinates[i]), Float.parseFloat(pointsCoordinates[i + 1])));
                    }
                    break;
            }
        } catch (Exception e) {
            // Any parse or index failure discards points already added, so callers get either a
            // complete list or an empty one.
            coordinates.clear();
        }
        return coordinates;
    }
}
