/*
 * Maps an attribute row that links to an LFModel through the owner column and stores an int type;
 * rows are keyed by the inherited generated id.
 */
package com.zalsano.emerceupdate2voice.models;

import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class BaseLFAttribute extends ManyToManyRelation {

    public static final String OWNER_COLUMN = "owner";
    public static final String TYPE_COLUMN = "type";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private LFModel owner;

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;

}
