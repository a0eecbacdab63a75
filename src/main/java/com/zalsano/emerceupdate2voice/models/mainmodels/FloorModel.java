/*
 * Maps one row of the Floors table through ORMLite. Each floor belongs to a building by foreign id
 * and carries a code, an overview flag, a sort order, a map reference and a map scale, while its
 * title comes from the selected FloorLocalization. compareTo sorts floors by order, then by title
 * when both titles are non-empty. isVisible hides any floor whose title is empty.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.FloorLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = FloorModel.TABLE_NAME)
public class FloorModel extends BaseLocalizableModel<FloorLocalization> implements Comparable<FloorModel>, Serializable {
    public static final String TABLE_NAME = "Floors";
    public static final String ORDER_COLUMN = "floors_order";
    public static final String BUILDING_COLUMN = "building";
    public static final String OVERVIEW_COLUMN = "overview";
    public static final String MAP_COLUMN = "map";
    public static final String MAP_SCALE_COLUMN = "map_scale";
    public static final String CODE_COLUMN = "code";
    public static final String TITLE_COLUMN = "title";

    /**
     * Only the building's _id is filled when a floor is loaded. Its other fields need a DAO
     * refresh before they can be read.
     */
    @DatabaseField(columnName = BUILDING_COLUMN, foreign = true, foreignColumnName = "_id")
    private BuildingModel building;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = OVERVIEW_COLUMN)
    private boolean isOverview;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = MAP_COLUMN)
    private String map;

    @DatabaseField(columnName = MAP_SCALE_COLUMN)
    private float mapScale;


    public boolean isOverview() {
        return isOverview;
    }

    public BuildingModel getBuilding() {
        return building;
    }

    public String getCode() {
        return code;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @ForeignCollectionField
    private ForeignCollection<FloorLocalization> localizationsFields;

    @Override
    public ForeignCollection<FloorLocalization> getLocalizationFields() {
        return localizationsFields;
    }

    @Override
    public int compareTo(FloorModel another) {
        int result;
        int order = getOrder();
        int anotherOrder = another.getOrder();
        if (order < anotherOrder) {
            result = -1;
        } else if (order == anotherOrder) {
            result = 0;
        } else {
            result = 1;
        }

        if (result == 0 && !TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(another.getTitle())) {
            result = getTitle().compareToIgnoreCase(another.getTitle());
        }
        return result;
    }

    @Override
    public String getTitle() {
        // checkCurrentLocalization runs first. A missing localization yields "", which also makes
        // isVisible return false.
        checkCurrentLocalization();
        return currentLocalization == null ? "": currentLocalization.getTitle();
    }
}
