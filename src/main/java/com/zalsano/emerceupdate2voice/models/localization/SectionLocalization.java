/*
 * Maps one SectionLocalization row: its title and description columns are read back by the two
 * getters. The owner column ties the row to its SectionModel, and setOwnerId sets that link from a
 * plain id, without any loaded section.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.SectionModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title and description of a section (an FAQ entry) in one language.
 */
@DatabaseTable(tableName = "SectionLocalization")
public class SectionLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedSectionTitle")
    private String title;

    @DatabaseField(columnName = "localizedSectionDescription")
    private String description;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private SectionModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Builds an id-only SectionModel on the first call; later calls change the id of that same
        // object instead of creating a new one.
        if (this.ownerId == null) this.ownerId = new SectionModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
