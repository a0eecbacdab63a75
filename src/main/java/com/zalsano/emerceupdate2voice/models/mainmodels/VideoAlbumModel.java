/*
 * Maps a VideoAlbums row whose title comes from its localized rows, and orders albums by the
 * stored sequence and then by title. Both visibility and ordering call getTitle, which refreshes
 * the inherited current localization on every call.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.VideoAlbumLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VideoAlbumModel.TABLE_NAME)
public class VideoAlbumModel extends BaseLocalizableModel<VideoAlbumLocalization> implements Comparable<VideoAlbumModel> {

    public static final String TABLE_NAME = "VideoAlbums";

    public static final String IMAGE_COLUMN = "image";
    public static final String ORDER_COLUMN = "sequence";

    /**
     * ORMLite loads this from the localization rows linked to this album, and getTitle reads its
     * text from here.
     */
    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<VideoAlbumLocalization> localizationFields;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @Override
    public ForeignCollection<VideoAlbumLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !(TextUtils.isEmpty(getTitle()));
    }

    /**
     * Sorts by order. When the orders are equal and both titles are non-empty, the titles decide,
     * ignoring case; otherwise an empty title sorts last, and two empty titles count as equal.
     */
    @Override
    public int compareTo(VideoAlbumModel another) {
        int myPos = this.order;
        int anotherPos = another.order;

        // Worked cases: orders 2 and 5 give -3 without looking at titles. Equal orders with titles
        // "beta" and "Alpha" give a positive value, so Alpha sorts first.
        if(myPos - anotherPos == 0){
            if(!TextUtils.isEmpty(this.getTitle()) && !TextUtils.isEmpty(another.getTitle())){
                return this.getTitle().compareToIgnoreCase(another.getTitle());
            }
            // Each side maps to 1 if its title is empty, else 0; an empty title against "News"
            // gives 1 - 0 = 1.
            return (TextUtils.isEmpty(this.getTitle()) ? 1 : 0) - (TextUtils.isEmpty(another.getTitle()) ? 1 : 0);
        }

        return myPos - anotherPos;
    }
}
