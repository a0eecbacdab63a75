/*
 * Maps one SpeakerLocalization row with four text columns and an owner link to a SpeakerModel.
 * setOwnerId sets that link from an id alone, and the getters hand out the first name, the last
 * name and the full description exactly as stored.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.SpeakerModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Names and descriptions of a speaker in one language; the "full name" column holds the last
 * name.
 */
@DatabaseTable(tableName = "SpeakerLocalization")
public class SpeakerLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedSpeakerFirstName")
    private String firstName;

    @DatabaseField(columnName = "localizedSpeakerFullName")
    private String lastName;

    @DatabaseField(columnName = "localizedSpeakerBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedSpeakerFullDescription")
    private String fullDescription;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private SpeakerModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Creates an id-only SpeakerModel once, since the owner column only keeps its id; a second
        // call replaces that object's id in place.
        if (this.ownerId == null) this.ownerId = new SpeakerModel();
        this.ownerId.setId(ownerId);
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Returns the localizedSpeakerFullName column as is; no first name is joined to it here.
     */
    public String getLastName() {
        return lastName;
    }

    public String getFullDescription() {
        return fullDescription;
    }
}
