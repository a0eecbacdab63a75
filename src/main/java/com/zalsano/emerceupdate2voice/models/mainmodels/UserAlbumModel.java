package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An album of a user's gallery; its pictures are UserContentModel rows with this album's id.
 */
@DatabaseTable(tableName = "UsersAlbums")
public class UserAlbumModel extends BaseDBModel {

    @DatabaseField(columnName = "user_id")
    private int userId;

    @DatabaseField(columnName = "title")
    private String title;
}
