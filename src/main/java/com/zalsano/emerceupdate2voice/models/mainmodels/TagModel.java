/*
 * Maps one row of the Tags table through ORMLite, with a group id, an and-conditional flag, a
 * colour string, a sort number and localizations that supply the title. Alongside the stored
 * columns, each tag carries a checked flag that exists only in memory. Ordering is available in
 * two ways. The natural compareTo uses the sequence number, then the case-insensitive title.
 * getComparator returns a configurable comparator driven by SortParameter values.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.TagsLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = TagModel.TABLE_NAME)
public class TagModel extends BaseLocalizableModel<TagsLocalization> implements Comparable<TagModel> {

    public static final String TABLE_NAME = "Tags";
    public static final String GROUP_ID_COLUMN = "groupId";

    public static final String AND_CONDITIONAL_COLUMN = "and_conditional";
    public static final String COLOR_COLUMN = "color";

    /**
     * A projection for raw queries that alias the Tags table as T. It combines the id and order
     * with a localized title and the flag and colour columns.
     */
    public static String[] COLUMNS = new String[]{"T._id", "localizedTagsTitle", "T.tags_order", AND_CONDITIONAL_COLUMN, COLOR_COLUMN};
    public static final String ORDER_COLUMN = "tags_order";

    @DatabaseField(columnName = GROUP_ID_COLUMN)
    private int groupId;

    @DatabaseField(columnName = AND_CONDITIONAL_COLUMN)
    private boolean andConditional;

    @DatabaseField(columnName = COLOR_COLUMN)
    private String color;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;

    /**
     * Not annotated, so ORMLite neither stores nor loads it. Every tag read from the database
     * starts unchecked, and setChecked affects only this instance.
     */
    private boolean isChecked;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<TagsLocalization> localizationFields;


    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getColor() {
        return color;
    }

    public boolean isAndConditional() {
        return andConditional;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<TagsLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * Follows the same rule as TagGroupModel. A null argument returns 1; otherwise lower sequence
     * numbers come first, and equal numbers compare by title ignoring case.
     */
    @Override
    public int compareTo(TagModel another) {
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

    /**
     * Builds a comparator that walks the given parameters in order. With no parameters it returns
     * 0 for every pair. getComparator(BY_TITLE, BY_ORDER) sorts by title only, since the first
     * parameter already returns.
     */
    public static Comparator<TagModel> getComparator(SortParameter... parameters) {
        return new TagComparator(parameters);
    }

    private static class TagComparator implements Comparator<TagModel> {

        private SortParameter[] parameters;

        private TagComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        // The first recognized parameter decides the result
        @Override
        public int compare(TagModel tag1, TagModel tag2) {
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case BY_ORDER: {
                        int order1 = tag1.getSequenceNumber();
                        int order2 = tag2.getSequenceNumber();

                        if (order1 > order2) {
                            return 1;
                        } else if (order1 < order2) {
                            return -1;
                        }
                        return tag1.getTitle().compareToIgnoreCase(tag2.getTitle());
                    }
                    // Unlike BY_ORDER, this comparison is case-sensitive, so by character code
                    // "Zebra" sorts before "apple".
                    case BY_TITLE: {
                        return tag1.getTitle().compareTo(tag2.getTitle());
                    }
                }
            }
            return 0;
        }
    }

    public enum SortParameter {
        BY_ORDER, BY_TITLE
    }

}
