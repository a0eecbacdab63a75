/*
 * Stores one language's title, brief and full description for a NoveltiesModel in table
 * NoveltiesLocalization, linked by the owner column.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.NoveltiesModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "NoveltiesLocalization")
public class NoveltiesLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "NoveltiesLocalization";

    /**
     * These three column names carry no localized prefix, so queries should use the constants
     * rather than guess the names.
     */
    public static final String TITLE_COLUMN = "title";
    public static final String BRIEF_DESCRIPTION_COLUMN = "briefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "fullDescription";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
    private String briefDescription;

    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
    private String fullDescription;

    /**
     * Only the novelty's id is written here.
     */
    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private NoveltiesModel ownerId;

    /**
     * Links to a novelty by id via a NoveltiesModel holding only that id, created once and reused,
     * so no lookup of the owner is needed.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new NoveltiesModel();
        this.ownerId.setId(ownerId);
    }

    /**
     * Used by ORMLite to create objects for rows it reads.
     */
    public NoveltiesLocalization() {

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
