/*
 * Maps one row of the TagGroups table through ORMLite. It holds two flags, a sort number and a
 * collection of localizations that supply the group title. getTitle, isVisible, toString and
 * compareTo all go through that localized title, which is empty when there is no current
 * localization.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.TagGroupsLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TagGroupModel.TABLE_NAME)
public class TagGroupModel extends BaseLocalizableModel<TagGroupsLocalization> implements Comparable<TagGroupModel> {

    public static final String TABLE_NAME = "TagGroups";
    public static final String FOR_USER_COLUMN = "userGroup";
    public static final String FOR_TIME_LINE_COLUMN = "timelineGroup";
    public static final String ORDER_COLUMN = "tags_order";


    /**
     * A projection of a group id qualified by the table alias G plus a localized title column. Any
     * raw query using it has to alias the TagGroups table as G.
     */
    public static final String[] COLUMNS = new String[]{"G._id", "localizedTagGroupTitle"};

    @DatabaseField(columnName = FOR_USER_COLUMN)
    private boolean forUser;

    @DatabaseField(columnName = FOR_TIME_LINE_COLUMN)
    private boolean forTimeline;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<TagGroupsLocalization> localizationFields;

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<TagGroupsLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * Orders by sequence number, then by title ignoring case, so 1 comes before 2 regardless of
     * title. A null argument returns 1, so null sorts before any group.
     */
    @Override
    public int compareTo(TagGroupModel another) {
        if (another == null)
            return 1;
        if (sequenceNumber > another.sequenceNumber)
            return 1;
        else if (sequenceNumber < another.sequenceNumber)
            return -1;
        return getTitle().compareToIgnoreCase(another.getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
