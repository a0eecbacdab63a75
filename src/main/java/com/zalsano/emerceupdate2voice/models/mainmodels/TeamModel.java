/*
 * Maps one row of the Teams table through ORMLite with a sequence number, a like count and a
 * favorite flag. The class declares no accessors; ORMLite reads and writes the private fields by
 * reflection.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TeamModel.TABLE_NAME)
public class TeamModel extends BaseDBModel {
    public static final String TABLE_NAME = "Teams";

    public static final String ORDER_COLUMN = "sequence";

    public static final String LIKES_COLUMN = "likes";

    public static final String FAVORITE_COLUMN = "favorite";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = LIKES_COLUMN)
    private int likes;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;
}
