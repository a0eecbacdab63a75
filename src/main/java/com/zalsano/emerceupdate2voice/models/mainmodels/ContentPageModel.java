/*
 * Maps one ContentPages row: many contact and media columns with plain getters, a foreign
 * location, and a localized title and content read from the current localization after
 * checkCurrentLocalization. getDate holds the only logic. It formats the start and end with
 * DateUtils in the given time zone and Global.currentLanguage, then chooses between a same-day
 * time range and a day-only range.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.models.BaseDBModel;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.ContentPageLocalization;
import com.zalsano.emerceupdate2voice.utils.DateUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A content page: a free page with a localized title and content, contact details, a place and an
 * optional time span. A page with an event id is that event's page; a page with an action type is
 * the info page of that module.
 */
@DatabaseTable(tableName = "ContentPages")
public class ContentPageModel extends BaseLocalizableModel<ContentPageLocalization> {

    @DatabaseField(columnName = "eventId")
    private int eventId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    @DatabaseField(columnName = "code")
    private String code;

    @DatabaseField(columnName = "startTime")
    private Date startTime;

    @DatabaseField(columnName = "endTime")
    private Date endTime;

    @DatabaseField(columnName = "actionBarColor")
    private String actionBarColor;

    @DatabaseField(columnName = "buttonColor")
    private String buttonsColor;

    /**
     * A foreign row stored by its id; the latitude and longitude below are separate columns of
     * this page's own row.
     */
    @DatabaseField(columnName = "location", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private LocationModel location;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "phone")
    private String phone;

    @DatabaseField(columnName = "website")
    private String webSite;

    @DatabaseField(columnName = "email")
    private String email;

    @DatabaseField(columnName = "twitter")
    private String twitter;

    @DatabaseField(columnName = "facebook")
    private String facebook;

    @DatabaseField(columnName = "linkedin")
    private String linkedIn;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "pdfUrl")
    private String pdfUrl;

    @DatabaseField(columnName = "youtube")
    private String youtube;

    @DatabaseField(columnName = "contactPerson")
    private String contactPerson;

    @DatabaseField(columnName = "price")
    private String price;

    @ForeignCollectionField
    private ForeignCollection<ContentPageLocalization> localizationFields;

    public int getEventId() {
        return eventId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getActionBarColor() {
        return actionBarColor;
    }

    public String getButtonsColor() {
        return buttonsColor;
    }

    public LocationModel getLocation() {
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getEmail() {
        return email;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getLinkedIn() {
        return linkedIn;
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

    public String getContactPerson() {
        return contactPerson;
    }

    public String getPrice() {
        return price;
    }

    /**
     * The time span in the given time zone, e.g. "mon 12 may, 10:00 - 12:00"; when the end falls on
     * another day only the days are given: "mon 12 may - wed 14 may". Empty without a start time.
     */
    public String getDate(Context context, String timeZone) {
        // Without a start the end time is ignored as well, so a page that has only an end time
        // shows no date.
        if (startTime == null) return "";
        // Day label for the start: DateUtils' formatter for this zone and language, lower-cased,
        // with every literal dot removed by the escaped regex.
        String startDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(startTime).toLowerCase().replaceAll("\\.", "");
        // The start time follows the day label after a comma. DateUtils.format with the
        // CONTENT_PAGE type supplies that time part.
        StringBuilder builder = new StringBuilder(startDate).append(", ")
                .append(DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, startTime, true, timeZone, Global.currentLanguage));
        if (endTime != null) {
            // The end gets exactly the same day formatting, so the two labels can be compared as
            // plain strings.
            String endDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(endTime).toLowerCase().replaceAll("\\.", "");
            // Differing labels mean the span crosses days, so the half-built time string is
            // dropped and only the two day labels are returned. Because the comparison is on
            // formatted text, two dates whose labels print the same are treated as one day.
            if (!startDate.equals(endDate)) return startDate + " - " + endDate;
            // Same day: only the end's time part is added after " - ", behind the start's day and
            // time.
            builder.append(" - ").append(DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, endTime, true, timeZone, Global.currentLanguage));
        }
        // Also reached with no end time, giving only the start's day and time, e.g. "mon 12 may,
        // 10:00".
        return builder.toString();
    }

    public String getContent() {
        checkCurrentLocalization();
        // Empty when no localization is current; otherwise it returns whatever the localization
        // stores, which may be null.
        return currentLocalization == null ? "" : currentLocalization.getContent();
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        // The page is hidden when its current title is null or empty, even if it has content.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<ContentPageLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
