/*
 * Maps one row of the LFColor table through ORMLite, adding a string colour column to the fields
 * inherited from BaseLFAttribute. Type codes 1 to 9 are declared for the kinds of colour.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseLFAttribute;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LFColor.TABLE_NAME)
public class LFColor extends BaseLFAttribute {
    public static final String TABLE_NAME = "LFColor";

    public static final String COLOR_COLUMN = "color";

    /**
     * These codes run from 1 to 9 and do not overlap LFImage's codes 21 to 23.
     */
    public static final int TYPE_BG_COLOR                   = 1;
    public static final int TYPE_FONT_COLOR                 = 2;
    public static final int TYPE_ADDITIONAL_COLOR           = 3;
    public static final int TYPE_MESSAGE_COLOR              = 4;
    public static final int TYPE_HASH_COLOR                 = 5;
    public static final int TYPE_LINK_COLOR                 = 6;
    public static final int TYPE_DATE_COLOR                 = 7;
    public static final int TYPE_NAME_COLOR                 = 8;
    public static final int TYPE_ACCOUNT_COLOR              = 9;

    /**
     * The colour is kept as the raw string given. No format is checked in this class.
     */
    @DatabaseField(columnName = COLOR_COLUMN)
    private String color;
}
