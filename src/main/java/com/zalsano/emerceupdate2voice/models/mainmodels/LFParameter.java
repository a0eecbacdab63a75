/*
 * Maps a row of the LooknFeelParameters table, adding a stored parameter string to the attributes
 * inherited from BaseLFAttribute, with int constants naming the kinds of parameter.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseLFAttribute;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LFParameter.TABLE_NAME)
public class LFParameter extends BaseLFAttribute {
    public static final String TABLE_NAME = "LooknFeelParameters";

    public static final String PARAMETER_COLUMN = "parameter";

    /**
     * Kind ids for sponsor feed and home settings; the setting value is stored as a string in the
     * parameter column.
     */
    public static final int TYPE_SPONSOR_FEED_TURN_ON_ANIMATION = 1;
    public static final int TYPE_SPONSOR_FEED_ANIMATION_INTERVAL = 2;
    public static final int TYPE_SPONSOR_FEED_DISPLAYED_ITEMS = 3;
    public static final int TYPE_HOME_BUTTON_TYPE = 4;
    public static final int TYPE_HOME_TAGS_ENABLED = 5;

    @DatabaseField(columnName = PARAMETER_COLUMN)
    private String parameter;

}
