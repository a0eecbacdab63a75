/*
 * Maps a user profile row with name parts, contact and social links, flags such as favorite and
 * hidden, and a collection of localization rows handed to the localizable base class. Names drive
 * both display and ordering: getCurrentName builds either a display form or a sortable "last,
 * first" form, getTitle and isVisible rely on the display form, and the comparator sorts on the
 * sortable form. The two ORDER_BY strings are SQL ordering clauses over the same name columns, for
 * sorting inside database queries.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.MMUserLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = MMUserModel.TABLE_NAME)
public class MMUserModel extends BaseLocalizableModel<MMUserLocalization> {

    public static final String TABLE_NAME = "MMUsers";
    public static final String FULL_NAME_COLUMN = "full_name";
    public static final String FIRST_NAME_COLUMN = "first_name";
    public static final String LAST_NAME_COLUMN = "last_name";
    public static final String INSERTION_COLUMN = "name_insertion";
    public static final String TITLE_COLUMN = "title";
    public static final String ADDRESS_COLUMN = "address";
    public static final String LOCATION_ID_COLUMN = "location_id";
    public static final String SECTOR_COLUMN = "sector";
    public static final String EXPERTISE_COLUMN = "expertise";
    public static final String PHONE_COLUMN = "phone";
    public static final String WEB_SITE_COLUMN = "web_site";
    public final static String COMPANY_COLUMN = "company";
    public final static String POSITION_COLUMN = "position";
    public static final String LOCATION_COLUMN = "location";
    public static final String TWITTER_URL_COLUMN = "twitterUrl";
    public static final String TWITTER_SCREEN_NAME_COLUMN = "twitterScreenName";
    public static final String LINKED_IN_URL_COLUMN = "linkedInUrl";
    public static final String LINKED_IN_ID_COLUMN = "linkedInId";
    public static final String LINKED_IN_FULL_NAME_COLUMN = "linkedInFullName";
    public static final String FACEBOOK_URL_COLUMN = "facebookUrl";
    public static final String GOOGLE_URL_COLUMN = "googlePlusUrl";
    public static final String DESCRIPTION_COLUMN = "description";
    public final static String HAS_EMAIL_COLUMN = "hasEmail";
    public static final String HIDDEN_COLUMN = "hidden";
    public static final String INDUSTRY_COLUMN = "industry";
    public static final String EXPERTISE_SHORT_COLUMN = "expertiseShort";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String ABOUT_COLUMN = "about";

    /**
     * SQL ORDER BY text. With the columns filled in, it sorts rows that have a first name ahead of
     * rows without one, since the boolean test gives 0 before 1. It then sorts by first name, then
     * by last name, or by full name where first name is empty or null, all with the LOCALIZED
     * collation.
     */
    public final static String ORDER_BY_FIRST_NAME = String.format("%2$s IS NULL OR %2$s='', %2$s COLLATE LOCALIZED, (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%3$s COLLATE LOCALIZED) ELSE (%1$s COLLATE LOCALIZED) END)",
            LAST_NAME_COLUMN, FIRST_NAME_COLUMN, FULL_NAME_COLUMN);

    /**
     * SQL ORDER BY text that mirrors getCurrentName(false): it sorts by last name and then first
     * name. For rows with an empty or null last name it uses full name for both keys, just as that
     * method returns fullName in that case.
     */
    public final static String ORDER_BY_CURRENT_NAME = String.format("(CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%3$s COLLATE LOCALIZED) ELSE (%2$s COLLATE LOCALIZED) END), (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%3$s COLLATE LOCALIZED) ELSE (%1$s COLLATE LOCALIZED) END)",
            FIRST_NAME_COLUMN, LAST_NAME_COLUMN, FULL_NAME_COLUMN);

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = FULL_NAME_COLUMN)
    private String fullName;

    @DatabaseField(columnName = FIRST_NAME_COLUMN)
    private String firstName;

    @DatabaseField(columnName = LAST_NAME_COLUMN)
    private String lastName;

    @DatabaseField(columnName = INSERTION_COLUMN)
    private String insertion;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    /**
     * Foreign reference stored as the related location's _id in location_id; kept apart from the
     * free-text location column.
     */
    @DatabaseField(columnName = LOCATION_ID_COLUMN, foreign = true, foreignColumnName = "_id")
    private LocationModel locationId;

    @DatabaseField(columnName = LOCATION_COLUMN)
    private String location;

    @DatabaseField(columnName = SECTOR_COLUMN)
    private String sector;

    @DatabaseField(columnName = EXPERTISE_COLUMN)
    private String expertise;

    @DatabaseField(columnName = EXPERTISE_SHORT_COLUMN)
    private String expertiseShort;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = WEB_SITE_COLUMN)
    private String webSite;

    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;

    @DatabaseField(columnName = COMPANY_COLUMN)
    private String company;

    @DatabaseField(columnName = HAS_EMAIL_COLUMN)
    private boolean hasEmail;

    @DatabaseField(columnName = LINKED_IN_URL_COLUMN)
    private String linkedInUrl;

    @DatabaseField(columnName = TWITTER_URL_COLUMN)
    private String twitterUrl;

    @DatabaseField(columnName = TWITTER_SCREEN_NAME_COLUMN)
    private String twitterScreenName;

    @DatabaseField(columnName = FACEBOOK_URL_COLUMN)
    private String facebookUrl;

    @DatabaseField(columnName = GOOGLE_URL_COLUMN)
    private String googlePlusUrl;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = HIDDEN_COLUMN)
    private boolean hidden;

    @DatabaseField(columnName = INDUSTRY_COLUMN)
    private String industry;

    @DatabaseField(columnName = ABOUT_COLUMN)
    private String about;

    /**
     * Localization rows that point back at this user; they reach the base class through
     * getLocalizationFields.
     */
    @ForeignCollectionField
    private ForeignCollection<MMUserLocalization> localizations;

    @DatabaseField(columnName = LINKED_IN_ID_COLUMN)
    private String linkedInId;

    @DatabaseField(columnName = LINKED_IN_FULL_NAME_COLUMN)
    private String linkedInFullName;

    /**
     * These two fields have no annotation, so ORMLite neither stores nor loads chatCount and
     * score; they hold only in-memory values set through their setters.
     */
    private int chatCount;
    private int score;

    public MMUserModel() {
        super();
    }

    public String getFullName() {
        return fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getInsertion() {
        return insertion;
    }

    public String getAddress() {
        return address;
    }

    public LocationModel getLocationId() {
        return locationId;
    }

    public String getSector() {
        return sector;
    }

    public String getExpertise() {
        return expertise;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getPosition() {
        return position;
    }

    public String getCompany() {
        return company;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
    }

    public int getScore() {
        return score;
    }

    public boolean isHasEmail() {
        return hasEmail;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public String getLocation() {
        return location;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getGooglePlusUrl() {
        return googlePlusUrl;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getAbout() {
        return about;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public ForeignCollection<MMUserLocalization> getLocalizationFields() {
        return localizations;
    }

    @Override
    public boolean isVisible() {
        // A user counts as visible only when the display name is non-empty; TextUtils.isEmpty
        // treats a null fullName as empty too.
        return !TextUtils.isEmpty(getCurrentName(true));
    }

    @Override
    public String getTitle() {
        return getCurrentName(true);
    }

    /**
     * With withInsertion true, builds a display name such as "Ann van Dyke" from first name,
     * insertion and last name. With false, builds a sortable form such as "Dyke, van Ann". In
     * either mode, an empty or null last name makes the method return fullName unchanged, which
     * may itself be null.
     */
    public String getCurrentName(boolean withInsertion) {
        if (TextUtils.isEmpty(lastName)) {
            return fullName;
        } else {
            StringBuilder sb = new StringBuilder();

            if (withInsertion) {
                // A missing first name is left out, with no separating space before what follows.
                if (!TextUtils.isEmpty(firstName)) {
                    sb.append(firstName);
                }
                // Each later part gets a leading space only when the builder already holds text,
                // so an insertion with no first name gives "van Dyke".
                if (!TextUtils.isEmpty(insertion)) {
                    sb.append(sb.length() > 0 ? " " : "").append(insertion);
                }
                if (!TextUtils.isEmpty(lastName)) {
                    sb.append(sb.length() > 0 ? " " : "").append(lastName);
                }

            } else {
                sb.append(lastName);
                // The comma follows the last name only when an insertion or first name comes after
                // it, so a bare last name yields "Dyke" with no separator.
                if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
                    sb.append(", ");
                }
                // In the sortable form the insertion comes before the first name, as in "Dyke, van
                // Ann".
                if (!TextUtils.isEmpty(insertion)) {
                    sb.append(insertion).append(' ');
                }
                if (!TextUtils.isEmpty(firstName)) {
                    sb.append(firstName);
                }
            }

            return sb.toString();
        }
    }

    public enum SortParameter {
        BY_CURRENT_NAME
    }


    /**
     * Returns a comparator that walks the given parameters in order. Each argument is cast to
     * MMUserModel, so any other type throws ClassCastException.
     */
    public static Comparator<Object> getComparator(SortParameter... sortParameters) {
        return new UsersComparator(sortParameters);
    }

    private static class UsersComparator implements Comparator<Object> {
        private SortParameter[] parameters;

        private UsersComparator(SortParameter[] sortParameters) {
            this.parameters = sortParameters;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // The first BY_CURRENT_NAME entry decides the result, so later parameters are never
            // reached. With no parameters, every pair compares as equal.
            for (SortParameter sortParameter : parameters) {
                switch (sortParameter) {
                    case BY_CURRENT_NAME: {
                        // Compares the "last, first" forms ignoring case, so "dyke, ann" and
                        // "Dyke, Ann" rank equal.
                        return ((MMUserModel) lhs).getCurrentName(false).compareToIgnoreCase(((MMUserModel) rhs).getCurrentName(false));
                    }
                }
            }
            return 0;
        }
    }
}
