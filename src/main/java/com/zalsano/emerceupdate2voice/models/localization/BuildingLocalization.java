/*
 * Stores one language's building title in table BuildingLocalization, tied to a BuildingModel by
 * the owner column; the title has no accessor here.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.BuildingModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "BuildingLocalization")
public class BuildingLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "BuildingLocalization";

    public static final String TITLE_COLUMN = "localizedBuildingTitle";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private BuildingModel ownerId;

    /**
     * Sets the owner by id through a BuildingModel holding only that id, created only when none is
     * held yet.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new BuildingModel();
        this.ownerId.setId(ownerId);
    }

}
