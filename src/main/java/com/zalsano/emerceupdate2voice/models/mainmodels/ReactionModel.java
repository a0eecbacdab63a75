/*
 * Maps one Reactions row: the reacting user, the parent message id, the text and a posted-at
 * number. The flag is the only value this class lets callers change, through setFlagged.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's reaction to a timeline message; it can be flagged as inappropriate.
 */
@DatabaseTable(tableName = "Reactions")
public class ReactionModel extends BaseDBModel {

    @DatabaseField(columnName = "user_id")
    private int userId;

    @DatabaseField(columnName = "parent_message_id")
    private int parentMessageId;

    @DatabaseField(columnName = "message")
    private String message;

    @DatabaseField(columnName = "postedAt")
    private long postedAt;

    /**
     * The column is spelled is_flaged, and SQL written against this table must use that spelling.
     */
    @DatabaseField(columnName = "is_flaged")
    private boolean flagged;

    public int getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
