/*
 * Stores one language's floor title in table FloorLocalization, linked to its FloorModel by the
 * owner column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.FloorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "FloorLocalization")
public class FloorLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "FloorLocalization";

    public static final String TITLE_COLUMN = "localizedFloorTitle";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * The column keeps only the floor's id.
     */
    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private FloorModel ownerId;

    /**
     * Creates a FloorModel holding just the given id if none is held, otherwise changes the id of
     * the held one, e.g. setOwnerId(2) makes owner 2.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new FloorModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

}
