/*
 * Maps one TagGroupsLocalization row: a title column read by getTitle, and an owner column linking
 * the row to a TagGroupModel. setOwnerId fills that column from a plain id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagGroupModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title of a tag group in one language.
 */
@DatabaseTable(tableName = "TagGroupsLocalization")
public class TagGroupsLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedTagGroupTitle")
    private String title;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private TagGroupModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The first call creates an id-only TagGroupModel; later calls reuse it and overwrite its
        // id, since the owner column stores nothing but that id.
        if (this.ownerId == null) this.ownerId = new TagGroupModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }
}
