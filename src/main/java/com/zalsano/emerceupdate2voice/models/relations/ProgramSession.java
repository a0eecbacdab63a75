/*
 * Maps a ProgramSession row linking two ProgramModel rows, one in the program column and one in
 * the session column.
 */
package com.zalsano.emerceupdate2voice.models.relations;

import com.zalsano.emerceupdate2voice.models.ManyToManyRelation;
import com.zalsano.emerceupdate2voice.models.mainmodels.ProgramModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramSession.TABLE_NAME)
public class ProgramSession extends ManyToManyRelation {

    public static final String TABLE_NAME = "ProgramSession";

    public static final String PROGRAM_COLUMN = "program";
    public static final String SESSION_COLUMN = "session";

    /**
     * Foreign fields store only the referenced _id, so loaded rows carry ProgramModel objects with
     * just the id set unless refreshed.
     */
    @DatabaseField(columnName = PROGRAM_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel program;
    @DatabaseField(columnName = SESSION_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel session;

    public ProgramModel getProgram() {
        return program;
    }

    public void setProgram(int programId) {
        // A fresh stub with only its id set is enough for ORMLite to write the foreign column, and
        // setSession works the same way.
        this.program = new ProgramModel();
        this.program.setId(programId);
    }

    public void setSession(int sessionId) {
        this.session = new ProgramModel();
        this.session.setId(sessionId);
    }
}
