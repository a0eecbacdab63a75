/*
 * Maps one row of the VideoAlbumsLocalization table, whose name is plural unlike the class. It
 * holds a title column read by getTitle and an owner column linking the row to a VideoAlbumModel,
 * set from a plain id by setOwnerId.
 */
package com.zalsano.emerceupdate2voice.models.localization;

import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalization;
import com.zalsano.emerceupdate2voice.models.mainmodels.VideoAlbumModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Title of a video album in one language.
 */
@DatabaseTable(tableName = "VideoAlbumsLocalization")
public class VideoAlbumLocalization extends BaseLocalization {

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private VideoAlbumModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // Builds an id-only VideoAlbumModel on the first call; later calls reuse it and replace
        // its id.
        if (this.ownerId == null) this.ownerId = new VideoAlbumModel();
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }
}
