/*
 * Stores one language's title for a ContentListModel in table ContentListLocalization, linked
 * through the owner column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentListModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ContentListLocalization")
public class ContentListLocalization extends BaseLocalization {

    /**
     * Kept equal to the tableName in the annotation so queries built from it hit the same table.
     */
    public static final String TABLE_NAME = "ContentListLocalization";

    public static final String TITLE_COLUMN = "localized_title";
    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;


    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ContentListModel owner;


    /**
     * Records the owning content list by id only, creating a ContentListModel that holds just the
     * id the first time.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.owner == null) this.owner = new ContentListModel();
        this.owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }
}
