/*
 * Stores one language's title and description for a PollAnswerModel in table
 * PollAnswerLocalization, linked through the owner column; the owner can be set either by id or as
 * a whole object.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.PollAnswerModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PollAnswerLocalization")
public class PollAnswerLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "PollAnswerLocalization";

    public static final String TITLE_COLUMN = "title";
    public static final String DESCRIPTION_COLUMN = "localizedPollAnswerDescription";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private PollAnswerModel ownerId;

    /**
     * Id form: makes a PollAnswerModel holding only the id if none is held and sets its id, which
     * is all that the owner column stores.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new PollAnswerModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PollAnswerModel getOwnerId() {
        return ownerId;
    }

    /**
     * Object form: replaces the held owner outright, so a later setOwnerId(int) changes this
     * object's id rather than creating a new one.
     */
    public void setOwnerId(PollAnswerModel ownerId) {
        this.ownerId = ownerId;
    }
}
