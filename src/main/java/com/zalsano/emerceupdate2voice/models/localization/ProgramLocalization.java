/*
 * Maps one row of the ProgramLocalization table: a program's title and brief and full descriptions
 * in one language, linked to its ProgramModel through the owner column. The ORM writes only the
 * owner's id.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title and descriptions of a program (or session) in one language.
 */
@DatabaseTable(tableName = "ProgramLocalization")
public class ProgramLocalization extends BaseLocalization {

    /**
     * Column names carry the "localizedPrograms" prefix, so they must match the table exactly.
     */
    @DatabaseField(columnName = "localizedProgramsTitle")
    private String title;

    @DatabaseField(columnName = "localizedProgramsBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedProgramsFullDescription")
    private String fullDescription;

    /**
     * ProgramModel finds its localizations by this field name.
     */
    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ProgramModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Creates an empty program once and afterwards only swaps its id, so several calls keep
        // one model whose only filled field is the id.
        if (this.ownerId == null) this.ownerId = new ProgramModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }
}
