/*
 * Maps table MMUserLocalization, declaring no text columns of its own beyond an owner link to an
 * MMUserModel.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "MMUserLocalization")
public class MMUserLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "MMUserLocalization";

    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private MMUserModel ownerId;

    /**
     * Sets that link by id, creating an MMUserModel holding only the id if none is held yet.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new MMUserModel();
        this.ownerId.setId(ownerId);
    }

}
