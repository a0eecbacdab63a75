/*
 * Maps one row of the TimeLineLocations table through ORMLite, with a sequence number and
 * localizations that supply the location title. Visibility depends on that title being non-empty.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.TimeLineLocationLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeLineLocationModel.TABLE_NAME)
public class TimeLineLocationModel extends BaseLocalizableModel<TimeLineLocationLocalization> {

    public static final String TABLE_NAME = "TimeLineLocations";
    public static final String ORDER_COLUMN = "sequence";


    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @ForeignCollectionField
    private ForeignCollection<TimeLineLocationLocalization> localizationFields;


    private String utilityTitle;

    /**
     * An id of 0 returns an empty title without touching the localizations, which also makes
     * isVisible false for such an object. Other ids read the current localization and fall back to
     * an empty string.
     */
    @Override
    public String getTitle() {
        if (getId() == 0)
            return "";

        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<TimeLineLocationLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
