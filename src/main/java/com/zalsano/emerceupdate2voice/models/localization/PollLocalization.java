/*
 * Maps one row of the PollLocalization table: the title and description shown with a poll and the
 * thanks title and text shown after voting, all in one language and tied to a PollModel through
 * the owner column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a poll in one language: the question shown before voting and the thanks shown after.
 */
@DatabaseTable(tableName = "PollLocalization")
public class PollLocalization extends BaseLocalization {

    /**
     * This column is named plain "title", unlike the prefixed names of the other columns here.
     */
    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "localizedPollDescription")
    private String description;

    @DatabaseField(columnName = "localizedPollThanksTitle")
    private String thanksTitle;

    @DatabaseField(columnName = "localizedPollThanksDescription")
    private String thanksDescription;

    /**
     * Only the referenced poll's id column is written to owner.
     */
    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private PollModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Builds an empty poll once and afterwards only changes its id; repeated calls leave the
        // same model object in place.
        if (this.ownerId == null) this.ownerId = new PollModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThanksTitle() {
        return thanksTitle;
    }

    public String getThanksDescription() {
        return thanksDescription;
    }
}
