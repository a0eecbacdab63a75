/*
 * Maps one row of the Participants table: contact, company, social-link and event fields are
 * stored directly, while first name, last name and full description come from the current
 * localization managed by the inherited BaseLocalizableModel logic. Each localized getter calls
 * checkCurrentLocalization first and returns an empty string when there is no localization.
 * getTitle, isVisible and compareTo are all built on these getters. As a result, a participant
 * without a localization is hidden, sorts ahead of named ones, and has the title ', '.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.ParticipantLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ParticipantModel.TABLE_NAME)
public class ParticipantModel extends BaseLocalizableModel<ParticipantLocalization> implements Comparable<ParticipantModel> {

    public static final String TABLE_NAME = "Participants";

    /**
     * The annotations below repeat these names as string literals instead of using the constants.
     * Renaming a column means changing both places, or queries built from the constants will
     * target a different column than the one the field is stored in.
     */
    public static final String ORDER_COLUMN = "sequence";
    public static final String INSERTION_COLUMN = "insertion";
    public static final String NAME_TITLE_COLUMN = "nameTitle";
    public static final String COMPANY_COLUMN = "company";
    public static final String POSITION_COLUMN = "position";
    public static final String ADDRESS_COLUMN = "address";
    public static final String PHONE_COLUMN = "phone";
    public static final String WEBSITE_COLUMN = "website";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String HAS_EMAIL_COLUMN = "hasEmail";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitterUrl";
    public static final String LINKEDIN_COLUMN = "linkedinUrl";

    @DatabaseField(columnName = "facebook")
    private String facebook;

    @DatabaseField(columnName = "twitterUrl")
    private String twitterUrl;

    @DatabaseField(columnName = "linkedinUrl")
    private String linkedinUrl;

    @DatabaseField(columnName = "sequence")
    private int sequenceNumber;

    @DatabaseField(columnName = "insertion")
    private String insertion;

    @DatabaseField(columnName = "nameTitle")
    private String nameTitle;

    @DatabaseField(columnName = "company")
    private String companyName;

    @DatabaseField(columnName = "position")
    private String position;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "phone")
    private String phoneNumber;

    @DatabaseField(columnName = "website")
    private String website;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    @DatabaseField(columnName = "hasEmail")
    private boolean hasEmail;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    /**
     * Declared without a column name and returned by getLocalizationFields. Because ORMLite does
     * not load it eagerly by default, its rows are queried when the collection is iterated.
     */
    @ForeignCollectionField
    private ForeignCollection<ParticipantLocalization> localizations;

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public String getNameTitle() {
        return nameTitle;
    }

    public String getInsertion() {
        return insertion;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPosition() {
        return position;
    }

    public boolean isHasEmail() {
        return hasEmail;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFirstName() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFirstName();
    }

    public String getLastName() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getLastName();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    /**
     * Orders participants by last name, ignoring case; for example, 'de Vries' sorts after
     * 'Bakker'. First names are not consulted, so two participants with the same last name compare
     * as 0.
     */
    @Override
    public int compareTo(ParticipantModel other) {
        return this.getLastName().compareToIgnoreCase(other.getLastName());
    }

    public String getWebsite() {
        return website;
    }

    @Override
    public String getTitle() {
        // Joins the first name and then the last name with ', ', so 'Anna' and 'Smit' give 'Anna,
        // Smit'. The separator is kept even when either name is empty, so a missing localization
        // gives ', '.
        return TextUtils.join(", ", new String[] {getFirstName(), getLastName()});
    }

    @Override
    public boolean isVisible() {
        // Both localized names must be non-empty. A participant with only a first name or only a
        // last name is hidden, even though getTitle would still return text for it.
        return !TextUtils.isEmpty(getLastName()) && !TextUtils.isEmpty(getFirstName());
    }

    @Override
    public ForeignCollection<ParticipantLocalization> getLocalizationFields() {
        return localizations;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFacebook() {
        return facebook;
    }

    public int getEventId() {
        return eventId;
    }
}
