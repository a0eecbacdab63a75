/*
 * Stores one language's title for an LFModel in table LFLocalization, the owner column linking the
 * two.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "LFLocalization")
public class LFLocalization extends BaseLocalization {

    /**
     * Matches the tableName in the annotation.
     */
    public static final String TABLE_NAME = "LFLocalization";

    public static final String TITLE_COLUMN = "localizedLFTitle";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private LFModel ownerId;

    public String getTitle() {
        return title;
    }

    /**
     * Sets the owner by id via an LFModel holding only the id, made on first call, so linking
     * needs no database lookup of the owner.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new LFModel();
        this.ownerId.setId(ownerId);
    }
}
