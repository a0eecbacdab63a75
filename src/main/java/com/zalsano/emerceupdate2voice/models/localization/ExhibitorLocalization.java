/*
 * Stores one language's exhibitor title, brief description and full description in table
 * ExhibitorLocalization, each row tied to an ExhibitorModel through the owner column; setOwnerId
 * sets that link by id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.ExhibitorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ExhibitorLocalization")
public class ExhibitorLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "ExhibitorLocalization";

    /**
     * The title column is named plainly title; queries should refer to this constant rather than
     * the field name.
     */
    public static final String TITLE_COLUMN = "title";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedExhibitorBriefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedExhibitorFullDescription";

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
    private String briefDescription;

    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
    private String fullDescription;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Only the exhibitor id is written to owner.
     */
    @DatabaseField(columnName = "owner", foreign = true,
            foreignColumnName = BaseDBModel.ID_COLUMN)
    private ExhibitorModel ownerId;

    /**
     * Links to an exhibitor by id through an ExhibitorModel holding only that id, created once and
     * then reused.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) this.ownerId = new ExhibitorModel();
        this.ownerId.setId(ownerId);
    }

    /**
     * ORMLite builds objects read from the table through this no-argument constructor.
     */
    public ExhibitorLocalization() {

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
