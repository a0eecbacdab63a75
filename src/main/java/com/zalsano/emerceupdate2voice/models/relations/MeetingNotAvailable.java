/*
 * ORMLite maps each row to a user's int id plus the two Date columns that bound the span.
 */
package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A time span in which a user cannot meet.
 */
@DatabaseTable(tableName = "MeetingNotAvailable")
public class MeetingNotAvailable extends ManyToManyRelation {

    /**
     * Plain int column, not a foreign field, so no user row is loaded with it.
     */
    @DatabaseField(columnName = "userId")
    private int userId;

    @DatabaseField(columnName = "startTime")
    private Date startTime;

    @DatabaseField(columnName = "endTime")
    private Date endTime;
}
