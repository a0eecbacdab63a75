/*
 * Maps one row of the PublicEvents table through ORMLite, where each annotated field is a column
 * named by the matching constant. Title and description are not stored in this table: they come
 * from the EventLocalization row chosen by logic inherited from BaseLocalizableModel. getTitle and
 * getDescription call checkCurrentLocalization before reading currentLocalization and fall back to
 * an empty string, and isVisible is built on getTitle. All other members read or write a single
 * field directly.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.EventLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = EventModel.TABLE_NAME)
public class EventModel extends BaseLocalizableModel<EventLocalization> {
    public static final String TABLE_NAME = "PublicEvents";

    public static final int ALL_EVENTS_ID = -2;

    // columns
    public static final String CODE_COLUMN = "code";
    /**
     * These strings are the column names used by the annotations below and by any query that names
     * columns. Changing a value renames the column, so rows stored under the old name would no
     * longer be read into the field.
     */
    public static final String PRICE_COLUMN = "price";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String BUTTONS_COLUMN = "buttonColor";
    public static final String ACTION_BAR_COLUMN = "actionBarColor";
    public static final String FAVORITE_COLUMN = "favorite"; //boolean
    public static final String REGISTRATION_URL_COLUMN = "registrationUrl";
    /**
     * The location and address columns carry an event_ prefix that the field names do not, so
     * queries must use these constants rather than the field names.
     */
    public static final String LONGITUDE_COLUMN = "event_longitude";
    public static final String LATITUDE_COLUMN = "event_latitude";
    public static final String WITHOUT_CONTENT = "withoutContent";
    public static final String ADDRESS_COLUMN = "event_address";
    public static final String IS_PUBLIC_COLUMN = "isPublic";
    public static final String IS_DOWNLOAD_COLUMN = "isDownload";
    public static final String LOGIN_REQUIRED_COLUMN = "login_required";

    /**
     * This constant lacks the _COLUMN suffix but works the same way: it names the column behind
     * the boolean field of the same name.
     */
    public static final String IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED = "isConnectionBetweenEventAndPushNotDeleted";

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = PRICE_COLUMN)
    private String price;

    /**
     * Nothing here ties startTime to endTime. Either may be null, and the setters accept an end
     * that falls before the start.
     */
    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    /**
     * A new EventModel starts with 0.0 for both coordinates. An event whose position was never set
     * therefore holds 0,0, the same as an event placed exactly there.
     */
    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;

    @DatabaseField(columnName = REGISTRATION_URL_COLUMN)
    private String registrationUrl;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    /**
     * Both colour fields are stored exactly as the strings given. No parsing or format check
     * happens in this class.
     */
    @DatabaseField(columnName = ACTION_BAR_COLUMN)
    private String actionBarColor;

    @DatabaseField(columnName = BUTTONS_COLUMN)
    private String buttonsColor;

    @DatabaseField(columnName = WITHOUT_CONTENT)
    private boolean withoutContent;

    @DatabaseField(columnName = IS_PUBLIC_COLUMN)
    private boolean isPublic;

    @DatabaseField(columnName = IS_DOWNLOAD_COLUMN)
    private boolean isDownload;

    @DatabaseField(columnName = IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED)
    private boolean isConnectionBetweenEventAndPushNotDeleted;

    @DatabaseField(columnName = LOGIN_REQUIRED_COLUMN)
    private boolean loginRequired;

    public String getActionBarColor() {
        return actionBarColor;
    }

    public void setActionBarColor(String actionBarColor) {
        this.actionBarColor = actionBarColor;
    }

    /**
     * The parameter name differs from the field. This assigns buttonsColor, the field mapped to
     * the buttonColor column.
     */
    public void setButtonsColor(String buttonColor) {
        this.buttonsColor = buttonColor;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    @Override
    public boolean isVisible() {
        // TextUtils.isEmpty is true for null or length 0. An event without a selected localization
        // therefore gets "" from getTitle and reports itself not visible.
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * ORMLite fills this collection from EventLocalization rows whose foreign field points back to
     * this event. Such collections are lazy by default, so reading one queries the database.
     */
    @ForeignCollectionField
    private ForeignCollection<EventLocalization> localization;

    @Override
    public ForeignCollection<EventLocalization> getLocalizationFields() {
        return localization;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String getTitle() {
        // checkCurrentLocalization has to run before currentLocalization is read. The null guard
        // then turns a missing localization into "" rather than a NullPointerException.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        // This follows the same pattern as getTitle. Only a missing localization becomes ""; a
        // localization whose description is null passes that null through unchanged.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    public boolean isConnectionBetweenEventAndPushNotDeleted() {
        return isConnectionBetweenEventAndPushNotDeleted;
    }

    public void setIsConnectionBetweenEventAndPushNotDeleted(boolean isConnectionBetweenEventAndPushNotDeleted) {
        this.isConnectionBetweenEventAndPushNotDeleted = isConnectionBetweenEventAndPushNotDeleted;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public boolean isWithoutContent() {
        return withoutContent;
    }

    public void setWithoutContent(boolean withoutContent) {
        this.withoutContent = withoutContent;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }
}
