package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A submodule: the module (action type) that news items and content list entries belong to.
 */
@DatabaseTable(tableName = "Submodule")
public class SubmoduleModel extends BaseDBModel {

    @DatabaseField(columnName = "actionType")
    private int actionType;
}
