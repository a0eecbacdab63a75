/*
 * Maps one TagsLocalization row: a title column read back by getTitle, and an owner column linking
 * the row to a TagModel. setOwnerId sets that link from a bare id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title of a tag in one language.
 */
@DatabaseTable(tableName = "TagsLocalization")
public class TagsLocalization extends BaseLocalization {

    @DatabaseField(columnName = "localizedTagsTitle")
    private String title;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private TagModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The first call makes a TagModel holding just the id; later calls keep that object and
        // only replace its id, which is all the owner column stores.
        if (this.ownerId == null) this.ownerId = new TagModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }
}
