/*
 * Maps one RangeLocalization row, which holds an alias text and an owner column linking it to a
 * RangeModel. setOwnerId fills that link from a bare id, and getAlias reads the text back
 * unchanged.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.RangeModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Alias under which a range value is shown in one language.
 */
@DatabaseTable(tableName = "RangeLocalization")
public class RangeLocalization extends BaseLocalization {

    @DatabaseField(columnName = "alias")
    private String alias;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private RangeModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The first call creates a RangeModel that carries only an id, and that id is all the
        // foreign owner column stores. Later calls reuse the same object and overwrite its id.
        if (this.ownerId == null) this.ownerId = new RangeModel();
        this.ownerId.setId(ownerId);
    }

    public String getAlias() {
        return alias;
    }
}
