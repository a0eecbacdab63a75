/*
 * Maps one row of the Interactions table through ORMLite as two string columns, a code and a URL,
 * with no accessors declared in this class.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = InteractionModel.TABLE_NAME)
public class InteractionModel extends BaseDBModel {
    public static final String TABLE_NAME = "Interactions";

    public static final String CODE_COLUMN = "code";
    public static final String URL_COLUMN = "url";

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;
}
