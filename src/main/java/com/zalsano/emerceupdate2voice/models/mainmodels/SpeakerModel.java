/*
 * Maps one row of the Speakers table through ORMLite and exposes a speaker's contact, social and
 * profile fields. Plain columns are returned as stored. First name, last name and the full
 * description come from the inherited currentLocalization: each of those getters calls
 * checkCurrentLocalization first and returns an empty string when currentLocalization is null. The
 * title, the visibility test and the natural ordering are all built on those localized names. A
 * speaker without a localization therefore gets the title ", ", is hidden, and sorts by an empty
 * last name.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.SpeakerLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SpeakerModel.TABLE_NAME)
public class SpeakerModel extends BaseLocalizableModel<SpeakerLocalization> implements Comparable<SpeakerModel> {

    public static final String TABLE_NAME = "Speakers";

    public static final String WEBSITE_COLUMN = "website";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String TWITTER_COLUMN = "twitterUrl";
    public static final String LINKEDIN_COLUMN = "linkedinUrl";
    public static final String EVENT_ID_COLUMN = "eventId";


    public static final String NAME_TITLE_COLUMN = "nameTitle";
    public static final String INSERTION_COLUMN = "insertion";
    public static final String COMPANY_COLUMN = "company";
    public static final String POSITION_COLUMN = "position";
    public static final String ORDER_COLUMN = "sequence";
    public static final String HAS_EMAIL_COLUMN = "hasEmail";
    public static final String ADDRESS_COLUMN = "address";
    public static final String PHONE_COLUMN = "phone";

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    /**
     * This is the only field here with a setter. setFavorite changes the in-memory value only; the
     * row keeps its old value until the object is written back through a DAO.
     */
    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitterUrl;

    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedinUrl;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = NAME_TITLE_COLUMN)
    private String nameTitle;

    @DatabaseField(columnName = INSERTION_COLUMN)
    private String insertion;

    @DatabaseField(columnName = COMPANY_COLUMN)
    private String companyName;

    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;

    @DatabaseField(columnName = HAS_EMAIL_COLUMN)
    private boolean hasEmail;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phoneNumber;

    /**
     * ORMLite fills this collection with the SpeakerLocalization rows that point back at this
     * speaker, and it is handed to the base class through getLocalizationFields.
     */
    @ForeignCollectionField
    private ForeignCollection<SpeakerLocalization> localizations;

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
     * Orders speakers alphabetically by localized last name, ignoring case, so "de Vries" comes
     * before "Smith". Speakers with no localization compare as an empty last name and so come
     * before any named speaker.
     */
    @Override
    public int compareTo(SpeakerModel another) {
        return getLastName().compareToIgnoreCase(another.getLastName());
    }


    public String getWebsite() {
        return website;
    }

    /**
     * Joins the first and last name with a comma and a space, so "Anna" and "Smith" give "Anna,
     * Smith". With no localization both parts are empty and the result is ", ", which is never an
     * empty string.
     */
    @Override
    public String getTitle() {
        return TextUtils.join(", ", new String[]{getFirstName(), getLastName()});
    }

    /**
     * Visibility depends on the last name alone, because getTitle always contains the separator
     * and cannot signal a missing name. A speaker with a first name but an empty last name is
     * hidden.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getLastName());
    }

    @Override
    public ForeignCollection<SpeakerLocalization> getLocalizationFields() {
        return localizations;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public int getEventId() {
        return eventId;
    }
}
