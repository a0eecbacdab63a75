/*
 * Stores one language's category title in table CategoryLocalization, with the owner column
 * holding the CategoryModel id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.CategoryModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CategoryLocalization")
public class CategoryLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "CategoryLocalization";

    public static final String TITLE_COLUMN = "localizedCategoryTitle";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * ORMLite writes only the owner's id to this column.
     */
    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private CategoryModel owner;

    /**
     * Reuses an existing owner object and only changes its id, e.g. setOwnerId(3) then
     * setOwnerId(4) leaves one CategoryModel with id 4.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.owner == null) this.owner = new CategoryModel();
        this.owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }
}
