/*
 * Maps one TouristicInfoLocalization row: title, brief description and full description columns,
 * each returned unchanged by its getter. An owner column holds the TouristInfoModel's id, and
 * setOwnerId sets it from a plain id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title and descriptions of a tourist info entry in one language.
 */
@DatabaseTable(tableName = "TouristicInfoLocalization")
public class TouristicInfoLocalization extends BaseLocalization {

    /**
     * These column names have no entity prefix, unlike the sponsor table, so SQL on this table
     * must use them exactly as written.
     */
    @DatabaseField(columnName = "localizedTitle")
    private String title;

    @DatabaseField(columnName = "localizedBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedFullDescription")
    private String fullDescription;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private TouristInfoModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The first call creates an id-only TouristInfoModel; later calls overwrite that object's
        // id, which is all the owner column keeps.
        if (this.ownerId == null) this.ownerId = new TouristInfoModel();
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
