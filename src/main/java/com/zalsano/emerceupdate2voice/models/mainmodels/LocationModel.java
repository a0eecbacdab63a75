/*
 * Maps a row of the Locations table: a coded location with an ordering, flags, a floor reference
 * and translated titles in a foreign collection of LocationLocalization rows. The title comes from
 * the current localization, except that a model whose id is 0 always has an empty title and is
 * therefore not visible.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.LocationLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LocationModel.TABLE_NAME)
public class LocationModel extends BaseLocalizableModel<LocationLocalization> {
    public static final String TABLE_NAME = "Locations";

    public static final String CODE_COLUMN = "code";
    public static final String ORDER_COLUMN = "locations_order";
    public static final String FICTIVE_COLUMN = "fictive";
    public static final String FLOOR_COLUMN = "floor";
    public static final String USED_FOR_MEETINGS = "usedForMeetings";

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
    @DatabaseField(columnName = FICTIVE_COLUMN)
    private boolean fictive;
    @DatabaseField(columnName = USED_FOR_MEETINGS)
    private boolean usedForMeetings;
    /**
     * Stored as a foreign key that refers to the floor's _id column; this row keeps only that id.
     */
    @DatabaseField(columnName = FLOOR_COLUMN, foreign = true, foreignColumnName = "_id")
    private FloorModel floor;
    /**
     * Has no DatabaseField annotation, so ORMLite neither stores nor loads it; it lives only on
     * this object.
     */
    private String utilityTitle;

    @ForeignCollectionField
    private ForeignCollection<LocationLocalization> localizationFields;

    public LocationModel() {
    }

    public FloorModel getFloor() {
        return floor;
    }

    public void setFloor(int floorId) {
        // With no floor attached yet, a new FloorModel is created just to carry the id, so the
        // foreign column can be written without loading the floor; an existing floor object has
        // its id overwritten.
        if (floor == null) {
            floor = new FloorModel();
        }
        floor.setId(floorId);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getTitle() {
        // An id of 0 returns the empty string before any localization lookup, even if
        // localizations exist.
        if (getId() == 0) {
            return "";
        }
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isFictive() {
        return fictive;
    }

    public void setFictive(boolean fictive) {
        this.fictive = fictive;
    }

    public boolean isUsedForMeetings() {
        return usedForMeetings;
    }

    public void setUsedForMeetings(boolean usedForMeetings) {
        this.usedForMeetings = usedForMeetings;
    }

    @Override
    public ForeignCollection<LocationLocalization> getLocalizationFields() {
        return localizationFields;
    }

    public String getUtilityTitle() {
        return utilityTitle;
    }

    public void setUtilityTitle(String utilityTitle) {
        this.utilityTitle = utilityTitle;
    }
}
