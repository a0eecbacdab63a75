/*
 * Stores one language's location title in table LocationLocalization, tied to a LocationModel
 * through the owner column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.LocationModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "LocationLocalization")
public class LocationLocalization extends BaseLocalization {

    /**
     * Equal to the annotation's tableName; the two must change together.
     */
    public static final String TABLE_NAME = "LocationLocalization";

    public static final String TITLE_COLUMN = "localizedLocationTitle";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = "owner", foreign = true,
                foreignColumnName = BaseDBModel.ID_COLUMN)
    private LocationModel ownerId;

    public String getTitle() {
        return title;
    }

    /**
     * Links the row to a location by id with a LocationModel holding only that id, created once
     * and reused on later calls.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new LocationModel();
        this.ownerId.setId(ownerId);
    }
}
