/*
 * Maps one row of the Polls table. Start and end dates, event and series ids, sequence, and the
 * voted and not-sent flags are stored directly, and each of them has a setter. The title,
 * description and thank-you texts come from the current localization managed by the inherited
 * BaseLocalizableModel logic, and each returns an empty string when there is no localization.
 * Polls sort by sequence alone through compareTo, with no title tie-break.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.PollLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = PollModel.TABLE_NAME)
public class PollModel extends BaseLocalizableModel<PollLocalization> implements Comparable<PollModel> {

    public static final String TABLE_NAME = "Polls";

    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String SERIES_ID_COLUMN = "seriesId";
    public static final String START_DATE_COLUMN = "startDate";
    public static final String END_DATE_COLUMN = "endDate";
    public static final String ORDER_COLUMN = "sequence";
    public static final String VOTED_COLUMN = "voted";
    public static final String NOT_SENT_COLUMN = "not_sent";

    @DatabaseField(columnName = START_DATE_COLUMN)
    private Date startDate;

    @DatabaseField(columnName = END_DATE_COLUMN)
    private Date endDate;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = SERIES_ID_COLUMN)
    private int seriesId;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = VOTED_COLUMN)
    private boolean voted;

    /**
     * voted and notSent have setters but no getter in this class, so nothing here reads them back.
     */
    @DatabaseField(columnName = NOT_SENT_COLUMN)
    private boolean notSent;

    /**
     * This is the source of every localized text below, handed to the base class through
     * getLocalizationFields.
     */
    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<PollLocalization> localizationFields;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public void setNotSent(boolean notSent) {
        this.notSent = notSent;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }


    @Override
    public String getTitle() {
        // checkCurrentLocalization runs before every localized read. A null localization yields
        // '', which isVisible then treats as hidden.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    public String getThanksTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getThanksTitle();
    }

    public String getThanksDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getThanksDescription();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<PollLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public int compareTo(PollModel otherPoll) {
        int order1 = getOrder();
        int order2 = otherPoll.getOrder();

        // Sorts ascending by sequence using a three-way comparison: sequences 5 and 9 give -1.
        // Equal sequences give 0 without looking at the title or the dates.
        return order1 < order2 ? -1 : (order1 == order2 ? 0 : 1);
    }
}
