/*
 * Maps a ProgramsTourists row linking a ProgramModel to a TouristInfoModel, with an integer in
 * pt_order. The setters take plain ids, so a row can be built without loading either side.
 */
package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramsTourists.TABLE_NAME)
public class ProgramsTourists extends ManyToManyRelation {

    public static final String TABLE_NAME = "ProgramsTourists";

    public static final String PROGRAM_COLUMN = "program";
    public static final String TOURIST_COLUMN = "tourist";
    public static final String ORDER_COLUMN = "pt_order";


    @DatabaseField(columnName = PROGRAM_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel program;
    /**
     * Both foreign fields store only the referenced _id; after a query, program and tourist hold
     * objects with just that id unless refreshed.
     */
    @DatabaseField(columnName = TOURIST_COLUMN, foreign = true, foreignColumnName = "_id")
    private TouristInfoModel tourist;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;

    public ProgramModel getProgram() {
        return program;
    }

    public void setProgram(int programId) {
        this.program = new ProgramModel();
        this.program.setId(programId);
    }

    public void setPerson(int touristId) {
        // Fills the tourist column with a stub TouristInfoModel carrying only the given id, which
        // is all ORMLite writes for a foreign field.
        this.tourist = new TouristInfoModel();
        this.tourist.setId(touristId);
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
