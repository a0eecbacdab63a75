/*
 * Maps one row of the Invitations table through ORMLite. Each row links a meeting id and an author
 * id as plain integers, together with a response state, a description and a new flag. Setters fill
 * all five values, but only state and isNew can be read back through getters.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = InvitationModel.TABLE_NAME)
public class InvitationModel extends BaseDBModel {
    public static final String TABLE_NAME = "Invitations";

    public static final String MEETING_ID_COLUMN = "meetingId";
    public static final String AUTHOR_ID_COLUMN = "authorId";
    public static final String STATE_COLUMN = "state";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final  String IS_NEW_COLUMN = "is_new";

    /**
     * By default ORMLite stores an enum by its constant name. Renaming a constant stops existing
     * rows from matching it, whereas reordering the constants has no effect on stored values.
     */
    public enum State {
        UNKNOWN,
        ACCEPTED,
        DECLINED
    }

    /**
     * meetingId and authorId are plain integers, not foreign references. Nothing here checks that
     * the meeting or the author exists.
     */
    @DatabaseField(columnName = MEETING_ID_COLUMN)
    private int meetingId;

    @DatabaseField(columnName = AUTHOR_ID_COLUMN)
    private int authorId;

    @DatabaseField(columnName = STATE_COLUMN)
    private State state;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
