/*
 * Maps a NearBy row that ties an item id to an action, given by id and type, together with a
 * visibility flag; the setters let code fill a new row before it is saved.
 */
package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = NearByModel.TABLE_NAME)
public class NearByModel extends ManyToManyRelation {

    public static final String TABLE_NAME = "NearBy";

    public static final String ACTION_ID_COLUMN = "actionId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String IS_VISIBLE_COLUMN = "isVisible";

    /**
     * There is a setter but no getter, so reading the action id back needs a query on
     * ACTION_ID_COLUMN.
     */
    @DatabaseField(columnName = ACTION_ID_COLUMN)
    private int actionId;
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;
    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;
    /**
     * Stored in the isVisible column; a row built without setVisible is saved with false.
     */
    @DatabaseField(columnName = IS_VISIBLE_COLUMN)
    private boolean isVisible;

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
