/*
 * Maps one row of the Exhibitors table through ORMLite. Contact details, social links, a position
 * and an event id are plain columns, while title and descriptions come from the selected
 * ExhibitorLocalization. Apart from favorite, the fields are exposed only through getters.
 * getAuction reads the first row of a lazily loaded auction collection. The static getLocations
 * borrows the shared database helper, runs a prepared location query for one exhibitor in the
 * current language, and releases the helper again.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.ExhibitorLocalization;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ExhibitorModel.TABLE_NAME)
public class ExhibitorModel extends BaseLocalizableModel<ExhibitorLocalization> {
    public static final String TABLE_NAME = "Exhibitors";

    // columns
    public static final String WEBSITE_COLUMN = "website";
    public static final String EMAIL_COLUMN = "email";
    public static final String PHONE_COLUMN = "phone";
    public static final String FAX_COLUMN = "fax";
    public static final String ADDRESS_COLUMN = "address";
    public static final String FAVORITE_COLUMN = "favorite"; //boolean
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String ORDER_COLUMN = "sequence";

    /**
     * The field website2 is stored in the website1 column and website3 in the website2 column,
     * while website uses WEBSITE_COLUMN. Keep this mapping in mind when adding accessors or
     * queries.
     */
    public static final String WEBSITE1_COLUMN = "website1";
    public static final String WEBSITE2_COLUMN = "website2";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String LINKEDIN_COLUMN = "linkedin";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    public static final String CELL_PHONE = "cellPhone";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String BROCHURE_COLUMN = "brochure";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int sqNumber;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = WEBSITE1_COLUMN)
    private String website2;

    @DatabaseField(columnName = WEBSITE2_COLUMN)
    private String website3;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = FAX_COLUMN)
    private String faxNumber;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;

    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedInUrl;

    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;

    @DatabaseField(columnName = CELL_PHONE)
    private String cellPhone;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @DatabaseField(columnName = BROCHURE_COLUMN)
    private String brochureLink;

    /**
     * eventId is a plain integer column, not a foreign reference. ORMLite neither loads nor checks
     * a matching event for it.
     */
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;

    public String getWebSite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getBrochureLink() {
        return brochureLink;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * ORMLite fills this from AuctionModel rows whose foreign field points to this exhibitor.
     * Because the collection is lazy by default, both isEmpty and iteration go to the database.
     */
    @ForeignCollectionField
    private ForeignCollection<AuctionModel> auctions;

    public AuctionModel getAuction() {
        // When there are no rows, this returns null early without opening an iterator.
        if (auctions.isEmpty()) {
            return null;
        }
        // A closeable iterator holds a database cursor. Closing it in finally releases the cursor
        // whether next returns or throws. Only the first row is read, so with several auctions the
        // result depends on the order in which the query yields rows.
        CloseableIterator<AuctionModel> iterator = auctions.closeableIterator();
        try {
            return iterator.hasNext() ? iterator.next() : null;
        } finally {
            iterator.closeQuietly();
        }
    }

    @Override
    public boolean isVisible() {
        // An exhibitor counts as visible only when its localized title is neither null nor empty.
        return !TextUtils.isEmpty(getTitle());
    }

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<ExhibitorLocalization> localizationFields;

    @Override
    public ForeignCollection<ExhibitorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getBriefInfo() {
        // Brief and full info follow the getTitle pattern: "" only when no localization is
        // selected, and a null description from the localization passes through unchanged.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * The method is static, so it needs no loaded exhibitor. The Context is used only to obtain
     * the database helper.
     */
    public static String getLocations(Context context, int exhibitorId) {
        // OpenHelperManager counts getHelper calls, and each must be matched by releaseHelper. The
        // release therefore sits in finally, so the count stays balanced even when the query
        // throws.
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // Global.currentLanguage is read at call time, so the returned string follows
            // whichever language is current at that moment. The remaining literal arguments are
            // passed to getItemLocationsList unchanged.
            return sqLiteDataHelper.getPreparedQueries().getItemLocationsList(
                    true, 2, Global.currentLanguage, exhibitorId, false);
        } finally {
            if (sqLiteDataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

}
