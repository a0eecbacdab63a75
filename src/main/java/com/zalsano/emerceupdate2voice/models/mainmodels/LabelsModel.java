/*
 * Maps a row of the labels table, a text label found by its key string, with its translated text
 * held in a foreign collection of LabelsModelLocalization rows. The title is the text of the
 * current localization, or empty when there is none, and both visibility and sorting build on that
 * title. Two static helpers query the labels DAO by key and return the first match's text or image
 * id.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.LabelsModelLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = LabelsModel.TABLE_NAME)
public class LabelsModel extends BaseLocalizableModel<LabelsModelLocalization> implements Comparable<LabelsModel> {
    public static final String TABLE_NAME = "labels";

    public static final String KEY_COLUMN = "key";

    /**
     * These are values of the key column; callers pass them as the identifier to getLabel or
     * getLabelImage.
     */
    public static final String KEY_INVITATIONS_TIME_SLOTS = "Invitation_TimeSlots";
    public static final String KEY_SCHEDULES_MORE_OPTION = "Schedule_More_Option";
    public static final String KEY_SCHEDULES_URL_BUTTON = "Schedules_Url_Button";
    public static final String KEY_LABEL_RATING_DESCRIPTION = "Rating_Description";
    public static final String KEY_LABEL_SUGGEST_SWIPE_INTRO_1 = "SuggestSwipe_Intro1";
    public static final String KEY_LABEL_SUGGEST_SWIPE_INTRO_2 = "SuggestSwipe_Intro2";
    public static final String KEY_LABEL_SUGGEST_SWIPE_RED = "SuggestSwipe_Red";
    public static final String KEY_LABEL_SUGGEST_SWIPE_GREEN = "SuggestSwipe_Green";
    public static final String KEY_LABEL_SUGGEST_SWIPE_SUBMIT = "SuggestSwipe_Submit";
    public static final String KEY_LABEL_TIMELINE_CHEERS = "Timeline_Cheers";
    public static final String KEY_LABEL_TIMELINE_UN_CHEERS = "Timeline_Uncheers";
    public static final String KEY_LABEL_POLL_THANKS_TITLE = "pollThanksTitle";
    public static final String KEY_LABEL_POLL_THANKS_DESCRIPTION = "pollThanksDescription";
    public static final String KEY_LABEL_TOURIST_INFO_STATUS_1 = "TouristInfoStatus_Free";
    public static final String KEY_LABEL_TOURIST_INFO_STATUS_2 = "TouristInfoStatus_Busy";
    public static final String KEY_LABEL_TOURIST_INFO_STATUS_3 = "TouristInfoStatus_Full";
    public static final String KEY_LABEL_FILTER_TITLE_TOURIST_INFO_A = "FilterTitle_TouristInfoA";
    public static final String KEY_LABEL_FILTER_TITLE_TIMELINE = "FilterTitle_Timeline";
    public static final String KEY_LABEL_FILTER_TITLE_FLOORS = "FilterTitle_Floors";
    public static final String KEY_LABEL_FILTER_TITLE_EVENTS = "FilterTitle_Events";
    public static final String KEY_LABEL_FILTER_TITLE_USERS = "FilterTitle_Users";
    public static final String KEY_LABEL_FILTER_TITLE_FACILITIES = "FilterTitle_Facilities";
    public static final String KEY_LABEL_FILTER_TITLE_FLOORS_FOR_FACILITY = "FilterTitle_Floors_For_Facility";
    public static final String KEY_LABEL_SCHEDULE_FIRST = "Schedule_Welcome_Message";

    public static final String KEY_DEEP_LINKING_NOTIFICATION_NO_DATA = "deep_linking_notification_no_data";

    @DatabaseField(columnName = KEY_COLUMN)
    private String key;

    @ForeignCollectionField
    private ForeignCollection<LabelsModelLocalization> localizationFields;

    public LabelsModel() {
    }

    @Override
    public ForeignCollection<LabelsModelLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // Here the title comes from the localization's text rather than a title field, and a
        // missing localization gives the empty string.
        return currentLocalization == null ? "" : currentLocalization.getText();
    }

    @Override
    public int compareTo(LabelsModel labelsModel) {
        // Labels with an empty title sort after titled labels and compare as equal to each other.
        String title = getTitle();
        // Example: "apple" against "" gives -1, "" against "" gives 0, and "Banana" against
        // "apple" gives a positive value because case is ignored.
        String otherTitle = labelsModel.getTitle();
        boolean empty = TextUtils.isEmpty(title);
        boolean otherEmpty = TextUtils.isEmpty(otherTitle);
        if (empty || otherEmpty) {
            return empty == otherEmpty ? 0 : (empty ? 1 : -1);
        }
        // Both titles are non-empty at this point, so the comparison never sees an empty or null
        // string.
        return title.compareToIgnoreCase(otherTitle);
    }

    public String getKey() {
        return key;
    }

    public static String getLabel(SQLiteDataHelper sqLiteDataHelper, String identifier) {
        // queryForEq matches the key exactly; if several rows share a key only the first returned
        // is used, and if none match the result is null, which callers must handle.
        List<LabelsModel> labels = sqLiteDataHelper.getLabelsDao().queryForEq(KEY_COLUMN, identifier);
        return !labels.isEmpty() ? labels.get(0).getTitle() : null;
    }

    public static int getLabelImage(SQLiteDataHelper sqLiteDataHelper, String identifier) {
        List<LabelsModel> labels = sqLiteDataHelper.getLabelsDao().queryForEq(KEY_COLUMN, identifier);
        // With no matching row the result is 0; otherwise it is whatever getImageId returns for
        // the first match.
        return !labels.isEmpty() ? labels.get(0).getImageId() : 0;
    }
}
