/*
 * Maps one Buckets row, a bucket list goal. Its fields are read and written through plain getters
 * and setters that store values as given, with no range checks and nothing keeping completed,
 * status and achievedDate in step. The image is a foreign row; getImageId and getImageUrl turn a
 * missing image into 0 and "" so callers need no null check on it.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A goal on a user's bucket list: title, description, progress (status in percent), priority,
 * due and achieved dates and an optional image. Without a signed-in user the goal belongs to the
 * device's user token.
 */
@DatabaseTable(tableName = "Buckets")
public class BucketModel extends BaseDBModel {

    @DatabaseField(columnName = "user_id")
    private int userId;

    @DatabaseField(columnName = "userToken")
    private String userToken;

    @DatabaseField(columnName = "isCompleted")
    private boolean completed;

    @DatabaseField(columnName = "isPrivate")
    private boolean isPrivate;

    /**
     * Progress in percent; setStatus stores any int, so keeping it within 0 to 100 is up to the
     * callers.
     */
    @DatabaseField(columnName = "status")
    private int status;

    @DatabaseField(columnName = "priority")
    private int priority;

    @DatabaseField(columnName = "dueDate")
    private Date dueDate;

    @DatabaseField(columnName = "achievedDate")
    private Date achievedDate;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "description")
    private String description;

    /**
     * Only the image's id is stored in this row; the picture's url and original url live in the
     * images table.
     */
    @DatabaseField(columnName = "image", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ImageModel image;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getAchievedDate() {
        return achievedDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns 0 when the goal has no image.
     */
    public int getImageId() {
        // Works even on an unrefreshed foreign image, because ORMLite fills its id from this row's
        // image column.
        return image == null ? 0 : image.getId();
    }

    public String getImageUrl() {
        // Empty when no image is linked. Otherwise the stored url is returned, which can itself be
        // null, and it is only present once the foreign image has been refreshed or loaded with
        // this row.
        return image == null ? "" : image.getUrl();
    }
}
