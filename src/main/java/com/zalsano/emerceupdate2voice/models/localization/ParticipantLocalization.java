/*
 * Maps one row of the ParticipantLocalization table: a participant's first and last name and brief
 * and full descriptions in one language, tied to a ParticipantModel through the owner column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.ParticipantModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Names and descriptions of a participant in one language; the "full name" column holds the last
 * name.
 */
@DatabaseTable(tableName = "ParticipantLocalization")
public class ParticipantLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedParticipantFirstName")
    private String firstName;

    @DatabaseField(columnName = "localizedParticipantFullName")
    private String lastName;

    @DatabaseField(columnName = "localizedParticipantBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedParticipantFullDescription")
    private String fullDescription;

    /**
     * Only the referenced participant's id column is written to owner.
     */
    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ParticipantModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Builds an empty participant the first time and afterwards only swaps its id, so the link
        // never carries more than the id.
        if (this.ownerId == null) this.ownerId = new ParticipantModel();
        this.ownerId.setId(ownerId);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullDescription() {
        return fullDescription;
    }
}
