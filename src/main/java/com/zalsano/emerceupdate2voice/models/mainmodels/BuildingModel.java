package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.BuildingLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A building that holds floors. Its localized title is read through SQL (allBuildings):
 * BuildingLocalization offers no getter for it, so getTitle stays empty here.
 */
@DatabaseTable(tableName = "Buildings")
public class BuildingModel extends BaseLocalizableModel<BuildingLocalization> {

    @DatabaseField(columnName = "buildings_order")
    private int order;

    @ForeignCollectionField
    private ForeignCollection<BuildingLocalization> localizationFields;

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<BuildingLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
