/*
 * Maps one TimeLineLocationLocalization row: a title column returned unchanged by getTitle, and an
 * owner column holding the id of a TimeLineLocationModel. setOwnerId fills that column from a
 * plain id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineLocationModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title of a timeline location in one language.
 */
@DatabaseTable(tableName = "TimeLineLocationLocalization")
public class TimeLineLocationLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedTimeLineLocationTitle")
    private String title;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private TimeLineLocationModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Creates a placeholder TimeLineLocationModel once and sets only its id; repeated calls
        // overwrite the id of the same object rather than building a new one.
        if (this.ownerId == null) this.ownerId = new TimeLineLocationModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }
}
