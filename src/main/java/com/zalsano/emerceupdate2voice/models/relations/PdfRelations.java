/*
 * Maps a PdfRelations row tying a pdf id to an item, given by id and action type, with an integer
 * in the ord column.
 */
package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PdfRelations.TABLE_NAME)
public class PdfRelations extends ManyToManyRelation {

    public static final String TABLE_NAME = "PdfRelations";

    public static final String PDF_ID_COLUMN = "pdfId";
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ORDER_COLUMN = "ord";


    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;
    @DatabaseField(columnName = PDF_ID_COLUMN)
    private int pdfId;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * The class's only accessor; the item id, action type and ord value are reached through
     * queries on their columns.
     */
    public int getPdfId() {
        return pdfId;
    }
}
