/*
 * Maps one row of the TimeLineMessages table through ORMLite. It holds the event and posting user,
 * the message text, a posting time stored as a long, a content type and data, and the cheers,
 * reactions and flag state. The cheers flag, cheers count, reactions and flagged state have
 * setters. These change only the in-memory object until it is written back through a DAO.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeLineMessageModel.TABLE_NAME)
public class TimeLineMessageModel extends BaseDBModel {

    public static final String TABLE_NAME = "TimeLineMessages";

    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String USER_ID_COLUMN = "user_id";
    public static final String CHEERS_COLUMN = "cheers";
    public static final String CHEERS_COUNT_COLUMN = "cheers_count";
    public static final String REACTIONS_COLUMN = "reactions";
    /**
     * The column names here are the stored schema, including the spelling "is_flaged". Changing a
     * constant makes ORMLite look for a different column.
     */
    public static final String IS_FLAGGED_COLUMN = "is_flaged";
    public static final String MESSAGE_COLUMN = "message";
    public static final String POSTED_AT_COLUMN = "postedAt";
    public static final String CONTENT_ACTION_TYPE_COLUMN = "content_type";
    public static final String CONTENT_ACTION_DATA_COLUMN = "content_data";

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    @DatabaseField(columnName = CHEERS_COLUMN)
    private boolean cheers;

    @DatabaseField(columnName = CHEERS_COUNT_COLUMN)
    private int cheersCount;

    @DatabaseField(columnName = REACTIONS_COLUMN)
    private int reactions;

    @DatabaseField(columnName = IS_FLAGGED_COLUMN)
    private boolean flagged;

    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;

    @DatabaseField(columnName = POSTED_AT_COLUMN)
    private long postedAt;

    @DatabaseField(columnName = CONTENT_ACTION_TYPE_COLUMN)
    private int contentActionType;

    @DatabaseField(columnName = CONTENT_ACTION_DATA_COLUMN)
    private String contentData;

    public int getUserId() {
        return userId;
    }

    public boolean isCheers() {
        return cheers;
    }

    /**
     * Setting the flag does not touch cheersCount, and setCheersCount does not touch the flag.
     * Callers that toggle a cheer have to update both to keep them consistent.
     */
    public void setCheers(boolean cheers) {
        this.cheers = cheers;
    }

    public int getCheersCount() {
        return cheersCount;
    }

    public void setCheersCount(int cheersCount) {
        this.cheersCount = cheersCount;
    }

    public int getReactions() {
        return reactions;
    }

    public void setReactions(int reactions) {
        this.reactions = reactions;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getMessage() {
        return message;
    }
}
