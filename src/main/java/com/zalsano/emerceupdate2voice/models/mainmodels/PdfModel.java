/*
 * Maps one row of the Pdfs table through ORMLite, holding a title and a link stored directly in
 * its columns. Unlike the localizable models, it reads its title from the row itself rather than
 * from a localization.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PdfModel.TABLE_NAME)
public class PdfModel extends BaseDBModel {

    public static final String TABLE_NAME = "Pdfs";

    public static final String TITLE_COLUMN = "title";
    public static final String LINK_COLUMN = "pdfLink";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
