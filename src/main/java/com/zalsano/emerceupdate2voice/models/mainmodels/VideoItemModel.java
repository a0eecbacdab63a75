/*
 * Maps a VideoItems row holding a video link and identifier, a reference to its VideoAlbumModel
 * and a sequence value, with the title text drawn from the localized rows. An item counts as
 * visible only when that localized title is non-empty.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.VideoItemLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VideoItemModel.TABLE_NAME)
public class VideoItemModel extends BaseLocalizableModel<VideoItemLocalization> {

    public static final String TABLE_NAME = "VideoItems";

    public static final String IMAGE_COLUMN = "image";
    public static final String LINK_COLUMN = "link";
    public static final String IDENTIFIER_COLUMN = "identifier";
    public static final String ALBUM_COLUMN = "album";
    public static final String ORDER_COLUMN = "sequence";

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<VideoItemLocalization> localizationFields;

    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    @DatabaseField(columnName = IDENTIFIER_COLUMN)
    private String identifier;

    /**
     * Foreign field storing only the album's _id; a loaded item's album holds just that id unless
     * refreshed through a DAO.
     */
    @DatabaseField(columnName = ALBUM_COLUMN, foreign = true, foreignColumnName = "_id")
    private VideoAlbumModel album;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public ImageModel getImage() {
        // Returns the image field inherited from the base model.
        return image;
    }

    @Override
    public ForeignCollection<VideoItemLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // A null current localization after the inherited refresh yields an empty title, which
        // isVisible treats as hidden.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !(TextUtils.isEmpty(getTitle()));
    }
}
