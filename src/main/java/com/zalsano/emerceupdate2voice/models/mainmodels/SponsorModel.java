/*
 * Maps one row of the Sponsors table through ORMLite: contact details, social links, up to three
 * websites, a brochure link, display flags, a sort number and a link to a CategoryModel. The
 * title, brief description and full description are localized. Each comes from the inherited
 * currentLocalization after checkCurrentLocalization and falls back to an empty string. A sponsor
 * counts as visible only when that localized title is non-empty. FEED_SEQUENCE_COMPARATOR orders
 * sponsors by their stored sequence number, then by title.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.SponsorLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = SponsorModel.TABLE_NAME)
public class SponsorModel extends BaseLocalizableModel<SponsorLocalization> {

    public static final String TABLE_NAME = "Sponsors";

    public static final String ORDER_COLUMN = "sequence";

    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String CELL_PHONE = "cellPhone";
    /**
     * The stored column name is "billingAddres". The constant, not the field name, decides which
     * column ORMLite reads, so it has to match the existing table.
     */
    public static final String BILLING_ADDRESS = "billingAddres";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String LINKEDIN_COLUMN = "linkedin";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String WEBSITE_COLUMN = "website";
    public static final String WEBSITE2_COLUMN = "website2";
    public static final String WEBSITE3_COLUMN = "website3";
    public static final String ADDRESS_COLUMN = "address";
    public static final String BROCHURE_COLUMN = "brochure";
    public static final String LOCATION_COLUMN = "location";
    public static final String SHOW_ON_HOME_COLUMN = "onHome";
    public static final String IN_LIST_COLUMN = "inList";
    public static final String CATEGORY_COLUMN = "category";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    public static final String LINKED_TO_DETAILS = "toDetails";


    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = CELL_PHONE)
    private String cellPhone;

    @DatabaseField(columnName = BILLING_ADDRESS)
    private String billingAddress;

    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;

    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedInUrl;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = WEBSITE2_COLUMN)
    private String website2;

    @DatabaseField(columnName = WEBSITE3_COLUMN)
    private String website3;

    /**
     * The Java name differs from its column: postAddress is read from the address column and
     * returned by getPostAddress.
     */
    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String postAddress;

    @DatabaseField(columnName = BROCHURE_COLUMN)
    private String brochureLink;

    @DatabaseField(columnName = SHOW_ON_HOME_COLUMN)
    private boolean showOnHome;

    @DatabaseField(columnName = IN_LIST_COLUMN)
    private boolean isOnList;

    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;

    @DatabaseField(columnName = LINKED_TO_DETAILS)
    private boolean linkedToDetails;

    /**
     * This is the primary sort key for FEED_SEQUENCE_COMPARATOR; ties are broken by the localized
     * title.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int sqNumber;


    /**
     * Stored as the category's _id in the category column. Without foreignAutoRefresh, ORMLite
     * builds a CategoryModel holding only that id. getCategory may therefore return an object
     * whose other fields are unset until it is refreshed through a DAO.
     */
    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = "_id")
    private CategoryModel category;

    /**
     * Filled by ORMLite with the SponsorLocalization rows belonging to this sponsor, and returned
     * from getLocalizationFields.
     */
    @ForeignCollectionField
    private ForeignCollection<SponsorLocalization> localizationFields;

    public String getWebsite() {
        return website;
    }

    public String getWebsite2() {
        return website2;
    }

    public String getWebsite3() {
        return website3;
    }

    public int getSqNumber() {
        return sqNumber;
    }

    public String getPostAddress() {
        return postAddress;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getCellPhone() {
        return cellPhone;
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

    public String getYoutube() {
        return youtube;
    }

    public String getBrochureLink() {
        return brochureLink;
    }

    public CategoryModel getCategory() {
        return category;
    }

    public boolean isOnList() {
        return isOnList;
    }

    /**
     * Hides sponsors whose localized title is empty, which includes sponsors without any current
     * localization.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<SponsorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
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

    public boolean isLinkedToDetails() {
        return linkedToDetails;
    }


    /**
     * A single shared instance is enough because the comparator keeps no state. Its private
     * constructor makes this field the only way other classes can obtain one.
     */
    public final static FeedSequenceComparator FEED_SEQUENCE_COMPARATOR = new FeedSequenceComparator();

    public static class FeedSequenceComparator implements Comparator<SponsorModel> {

        private FeedSequenceComparator() {
        }

        /**
         * Compares sequence numbers first through Integer.compareTo, which cannot overflow the way
         * a subtraction could. Equal numbers fall back to a case-insensitive title comparison. For
         * example, 2 against 5 gives a negative result whatever the titles, while 3 against 3 with
         * titles "beta" and "Alpha" gives a positive one. If either title is null, the tie is left
         * at 0.
         */
        @Override
        public int compare(SponsorModel dm1, SponsorModel dm2) {
            int result = Integer.valueOf(dm1.getSqNumber()).compareTo(dm2.getSqNumber());
            if (result == 0) {
                if (dm1.getTitle() != null && dm2.getTitle() != null) {
                    result = dm1.getTitle().compareToIgnoreCase(dm2.getTitle());
                }
            }
            return result;
        }
    }
}
