/*
 * Stores one language's title and page content for a ContentPageModel in table
 * ContentPageLocalization; the owner column links each row to its page.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ContentPageLocalization")
public class ContentPageLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "ContentPageLocalization";

    public static final String TITLE_COLUMN = "localizedContentPageTitle";
    public static final String CONTENT_COLUMN = "localizedContentPageContent";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;


    /**
     * Page body, read and written through getContent and setContent.
     */
    @DatabaseField(columnName = CONTENT_COLUMN)
    private String fullDescription;

    /**
     * Only the page id is persisted in owner.
     */
    @DatabaseField(columnName = "owner", foreign = true,
                foreignColumnName = BaseDBModel.ID_COLUMN)
    private ContentPageModel owner;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return fullDescription;
    }

    public void setContent(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    /**
     * Points this row at a page by id using a ContentPageModel that holds only the id, so the page
     * need not be loaded; later calls change the id of that same object.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.owner == null) this.owner = new ContentPageModel();
        this.owner.setId(ownerId);
    }
}
