/*
 * Maps an ItemRelations row that links a left item, given by id and action type, to a right item
 * given the same way, with an integer in ir_order.
 */
package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ItemRelations.TABLE_NAME)
public class ItemRelations extends ManyToManyRelation {

    public static final String TABLE_NAME = "ItemRelations";

    public static final String LEFT_ITEM_ID = "left_item_id";
    public static final String LEFT_ACTION_TYPE = "left_action_type";
    public static final String RIGHT_ITEM_ID = "right_item_id";
    public static final String RIGHT_ACTION_TYPE = "right_action_type";
    public static final String ORDER_COLUMN = "ir_order";


    /**
     * ORMLite reads and writes these fields by reflection under the column constants, so renaming
     * a field leaves the column unchanged, while editing a constant renames the column.
     */
    @DatabaseField(columnName = LEFT_ITEM_ID)
    private int leftItemId;
    @DatabaseField(columnName = LEFT_ACTION_TYPE)
    private int leftActionType;
    @DatabaseField(columnName = RIGHT_ITEM_ID)
    private int rightItemId;
    @DatabaseField(columnName = RIGHT_ACTION_TYPE)
    private int rightActionType;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
}
