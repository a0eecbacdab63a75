/*
 * Maps one row of the FacilityLocalization table: a facility's title and its brief and full
 * descriptions in the language the base class holds, tied to a FacilityModel through the owner
 * column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.FacilityModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title and descriptions of a facility in one language.
 */
@DatabaseTable(tableName = "FacilityLocalization")
public class FacilityLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedFacilityTitle")
    private String title;

    @DatabaseField(columnName = "localizedFacilityBriefDescr")
    private String briefDescription;

    @DatabaseField(columnName = "localizedFacilityFullDescr")
    private String fullDescription;

    /**
     * The ORM stores only the referenced model's id column in owner.
     */
    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private FacilityModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Creates a bare model once and reuses it, so later calls only change the id; no other
        // field of that model is filled.
        if (this.ownerId == null) this.ownerId = new FacilityModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }
}
