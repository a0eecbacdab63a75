package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A picture in a photo album; its image row may be shared with other rows.
 */
@DatabaseTable(tableName = "AlbumsImages")
public class AlbumImageModel extends BaseDBModel {

    @DatabaseField(columnName = "image", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ImageModel image;
}
