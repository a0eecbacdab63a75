package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A photo album of an event, with its cover image, sorted by sequence and title.
 */
@DatabaseTable(tableName = "Albums")
public class AlbumModel extends BaseDBModel {

    @DatabaseField(columnName = "image", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ImageModel image;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    @DatabaseField(columnName = "sequence")
    private int order;

    @DatabaseField(columnName = "title")
    private String title;
}
