/*
 * Maps a chat message row: the author and recipient ids, the text, a creation timestamp and a read
 * flag, keyed by an id the caller supplies rather than one the database generates. Messages sort
 * by creation time, earliest first.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMChatModel.TABLE_NAME)
public class MMChatModel implements Comparable<MMChatModel> {
    public static final String TABLE_NAME = "MMChatModel";

    public static final String ID_COLUMN = "_id";
    public static final String AUTHOR_ID_COLUMN = "author_id";
    public static final String RECIPIENT_ID_COLUMN = "recipient_id";
    public static final String TEXT_COLUMN = "text";
    public static final String CREATED_COLUMN = "created";
    public static final String ALREADY_READ_COLUMN = "already_read";

    /**
     * With id = true ORMLite uses this as the primary key without generating it, so the value
     * given through setId is what gets stored.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private int id;
    @DatabaseField(columnName = AUTHOR_ID_COLUMN)
    private int authorId;
    @DatabaseField(columnName = RECIPIENT_ID_COLUMN)
    private int recipientId;
    @DatabaseField(columnName = TEXT_COLUMN)
    private String text;
    @DatabaseField(columnName = CREATED_COLUMN)
    private long created;
    @DatabaseField(columnName = ALREADY_READ_COLUMN)
    private boolean alreadyRead;

    public MMChatModel() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAuthorId() {
        return authorId;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    @Override
    public int compareTo(MMChatModel mmChatModel) {
        // Compares explicitly instead of subtracting, so a large difference between long
        // timestamps cannot overflow an int; for example 100 against 200 gives -1, and equal times
        // give 0.
        return getCreated() == mmChatModel.getCreated() ? 0 : getCreated() > mmChatModel.getCreated() ? 1 : -1;
    }
}
