package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a tag to an item, named by its id and action type; ord sorts the tags of one item.
 */
@DatabaseTable(tableName = "TagsRelations")
public class TagsRelations extends ManyToManyRelation {

    @DatabaseField(columnName = "tagId")
    private int tagId;

    @DatabaseField(columnName = "itemId")
    private int itemId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    @DatabaseField(columnName = "ord")
    private int order;

    public int getItemId() {
        return itemId;
    }
}
