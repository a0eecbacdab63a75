/*
 * Stores one language's event title and description in table EventLocalization, linked to an
 * EventModel by the owner column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EventLocalization")
public class EventLocalization extends BaseLocalization {

    /**
     * Must stay equal to the annotation's tableName.
     */
    public static final String TABLE_NAME = "EventLocalization";

    public static final String TITLE_COLUMN = "localizedPublicEventTitle";
    public static final String DESCRIPTION_COLUMN = "localizedEventDescription";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;


    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    /**
     * Holds the owning event; only its id reaches the database.
     */
    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private EventModel ownerID;

    /**
     * Creates an EventModel holding just the id on first use, e.g. setOwnerId(8) stores 8 in
     * owner; further calls overwrite that id on the same object.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerID == null) this.ownerID = new EventModel();
        this.ownerID.setId(ownerId);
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
}
