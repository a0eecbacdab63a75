/*
 * Stores one language's label text for a LabelsModel in table LabelsModelLocalization, in the
 * localizedLabel column, linked through owner.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "LabelsModelLocalization")
public class LabelsModelLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "LabelsModelLocalization";

    public static final String TEXT_COLUMN = "localizedLabel";

    @DatabaseField(columnName = TEXT_COLUMN)
    private String text;

    /**
     * Only the LabelsModel id is persisted here.
     */
    @DatabaseField(columnName = "owner", foreign = true,
                foreignColumnName = BaseDBModel.ID_COLUMN)
    private LabelsModel owner;

    public String getText() {
        return text;
    }

    /**
     * Builds a LabelsModel holding only the id on first call, e.g. setOwnerId(10) makes the row
     * belong to label 10.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.owner == null) this.owner = new LabelsModel();
        this.owner.setId(ownerId);
    }
}
