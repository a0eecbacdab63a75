/*
 * Maps one SponsorLocalization row: three text columns, each read through its own getter, and an
 * owner column that ORMLite stores as the SponsorModel's id. setOwnerId fills that column from a
 * plain id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.SponsorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title and descriptions of a sponsor in one language.
 */
@DatabaseTable(tableName = "SponsorLocalization")
public class SponsorLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedSponsorTitle")
    private String title;

    @DatabaseField(columnName = "localizedSponsorBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedSponsorFullDescription")
    private String fullDescription;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private SponsorModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Only the id of this placeholder sponsor is set, which is all the foreign owner column
        // writes; a later call overwrites the id of the same object.
        if (this.ownerId == null) this.ownerId = new SponsorModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the column value unchanged, null included, with no fallback text.
     */
    public String getBriefDescription() {
        return briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }
}
