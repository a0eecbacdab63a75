/*
 * Stores one language's news title, brief description and full description in table
 * NewsLocalization; each row points to its NewsModel through the owner column, which setOwnerId
 * fills by id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.NewsModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "NewsLocalization")
public class NewsLocalization  extends BaseLocalization {

    /**
     * Must equal the annotation's tableName.
     */
    public static final String TABLE_NAME = "NewsLocalization";

    public static final String TITLE_COLUMN = "localizedNewsTitle";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedNewsBriefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedNewsFullDescription";

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
    private String briefDescription;


    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
    private String fullDescription;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Persisted as the news item's id only.
     */
    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private NewsModel ownerID;

    /**
     * Creates a NewsModel holding just the id on first call, e.g. setOwnerId(5) stores 5 in owner;
     * later calls reuse that object and change its id.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerID == null) this.ownerID = new NewsModel();
        this.ownerID.setId(ownerId);
    }

    /**
     * ORMLite needs this no-argument constructor to build objects from table rows.
     */
    public NewsLocalization() {

    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public void setBriefDescription(String briefDescription) {
        this.briefDescription = briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
