package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A meeting between networking users that invitations refer to: title, time span and location.
 */
@DatabaseTable(tableName = "Meetings")
public class MeetingModel extends BaseDBModel {

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "startTime")
    private Date startTime;

    @DatabaseField(columnName = "endTime")
    private Date endTime;

    @DatabaseField(columnName = "locationId")
    private int locationId;
}
