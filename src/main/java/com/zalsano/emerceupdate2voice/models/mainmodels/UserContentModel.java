/*
 * Maps one UserContent row, which ties a content URL to a user id and an album id.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserContentModel.TABLE_NAME)
public class UserContentModel extends BaseDBModel {

    public static final String TABLE_NAME = "UserContent";

    public static final String USER_ID_COLUMN = "user_id";
    public static final String ALBUM_ID_COLUMN = "album_id";
    public static final String URL_COLUMN = "url";

    /**
     * Has no setter, so it is filled only when ORMLite loads a row; objects built in code are
     * saved with 0 here.
     */
    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;
    @DatabaseField(columnName = ALBUM_ID_COLUMN)
    private int albumId;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public int getUserId() {
        return userId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
