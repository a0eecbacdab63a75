/*
 * Maps one TouristInfo row to a tourist-information entry with contact fields, coordinates, a
 * favorite flag, ordering, status and a reference to a CategoryModel row. The title and both
 * descriptions are not stored here. Each of those getters refreshes the inherited current
 * localization, reads from it, and falls back to an empty string. Visibility follows from that
 * title, so an entry with no usable localization counts as hidden.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.TouristicInfoLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TouristInfoModel.TABLE_NAME)
public class TouristInfoModel extends BaseLocalizableModel<TouristicInfoLocalization> {

    public static final String TABLE_NAME = "TouristInfo";

    public static final String CATEGORY_COLUMN = "category";
    public static final String WEBSITE_COLUMN = "website";
    public static final String EMAIL_COLUMN = "email";
    public static final String ADDRESS_COLUMN = "address";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String PDF_URL_COLUMN = "pdfUrl";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String ALTITUDE_COLUMN = "altitude";
    /**
     * The column is named sequence while the field is order, so queries must use this constant
     * rather than the field name.
     */
    public static final String ORDER_COLUMN = "sequence";
    public static final String MAP_ICON_COLUMN = "mapIcon";
    public static final String PHONE_COLUMN = "phone";
    public static final String YOUTUBE_COLUMN = "youtubeurllink";
    public static final String STATUS_COLUMN = "status";


    /**
     * ORMLite fills this from the localization rows that point back to this entry; the title and
     * description getters draw from it through the inherited lookup.
     */
    @ForeignCollectionField
    private ForeignCollection<TouristicInfoLocalization> localizationFields;

    /**
     * Foreign field: only the referenced category's _id is stored in this column, and a loaded row
     * carries a CategoryModel whose other fields stay unset unless it is refreshed through a DAO.
     */
    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = "_id")
    private CategoryModel category;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String webSite;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String eMail;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;

    @DatabaseField(columnName = ALTITUDE_COLUMN)
    private int altitude;

    @DatabaseField(columnName = PDF_URL_COLUMN)
    private String pdfUrl;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean isFavorite;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = MAP_ICON_COLUMN)
    private int mapIcon;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @DatabaseField(columnName = STATUS_COLUMN)
    private int status;

    public String getWebSite() {
        return webSite;
    }

    public String getEMail() {
        return eMail;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public String getYoutube() {
        return youtube;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * This changes only this object; the favorite column is updated when the entity is written
     * back through a DAO.
     */
    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public ForeignCollection<TouristicInfoLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        // The entry is hidden whenever getTitle yields an empty string, which includes the case
        // where no current localization is found.
        return !TextUtils.isEmpty(this.getTitle());
    }

    @Override
    public String getTitle() {
        // This refreshes the inherited currentLocalization before reading it; a null result gives
        // an empty title instead of a NullPointerException.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getBriefDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    public int getStatus() {
        return status;
    }
}
