/*
 * Maps a SavedTags row linking a tag id to an event id under an action type; none of its fields
 * has an accessor.
 */
package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SavedTags.TABLE_NAME)
public class SavedTags extends ManyToManyRelation {

    public static final String TABLE_NAME = "SavedTags";

    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String TAG_ID_COLUMN = "tagId";

    /**
     * ORMLite fills these fields by reflection when a row is loaded.
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;
    @DatabaseField(columnName = TAG_ID_COLUMN)
    private int tagId;
}
