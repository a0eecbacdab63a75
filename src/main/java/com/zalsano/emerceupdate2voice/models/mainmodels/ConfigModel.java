package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One setting of the event configuration, or a sync cursor, stored as text under its key.
 */
@DatabaseTable(tableName = "Config")
public class ConfigModel {

    @DatabaseField(columnName = "key", id = true)
    private String key;

    @DatabaseField(columnName = "value")
    private String value;
}
