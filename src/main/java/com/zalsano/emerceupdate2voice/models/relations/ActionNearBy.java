/*
 * Maps an ActionNearBy row holding an item id, an action type and an action id as plain integers.
 */
package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ActionNearBy.TABLE_NAME)
public class ActionNearBy extends ManyToManyRelation {

    public static final String TABLE_NAME = "ActionNearBy";

    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ACTION_ID_COLUMN = "actionId";

    /**
     * These fields have no accessors; ORMLite fills them through reflection when rows are loaded.
     */
    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;
    @DatabaseField(columnName = ACTION_ID_COLUMN)
    private int actionId;
}
