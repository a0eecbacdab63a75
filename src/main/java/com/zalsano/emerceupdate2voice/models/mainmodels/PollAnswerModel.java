/*
 * Maps one answer option of a poll. Each row points at its PollModel, carries a sequence number
 * and a checked flag, and takes its title and description from the current localization managed by
 * the inherited BaseLocalizableModel logic. There are two orderings: the natural compareTo looks
 * only at sequence, while the shared BY_ORDER_COMPARATOR also breaks ties by title.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.PollAnswerLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = PollAnswerModel.TABLE_NAME)
public class PollAnswerModel extends BaseLocalizableModel<PollAnswerLocalization> implements Comparable<PollAnswerModel> {

    public static final String TABLE_NAME = "PollAnswers";

    public static final String POLL_COLUMN = "poll";
    public static final String ORDER_COLUMN = "sequence";
    public static final String CHECKED_COLUMN = "checked";

    /**
     * Only the poll's _id is stored, in the poll column. Without foreignAutoRefresh, the PollModel
     * on a loaded answer has just its id filled in.
     */
    @DatabaseField(columnName = POLL_COLUMN, foreign = true, foreignColumnName = "_id")
    private PollModel poll;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = CHECKED_COLUMN)
    private boolean checked;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<PollAnswerLocalization> localizationFields;

    public PollModel getPoll() {
        return poll;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public ImageModel getImage() {
        return image;
    }

    @Override
    public ForeignCollection<PollAnswerLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * Like the other models this returns an empty title when no localization is found, so
     * isVisible treats the answer as hidden and the comparator sorts it by an empty title.
     */
    @Override
    public String getTitle() {
        checkCurrentLocalization();
        if (currentLocalization == null) {
            return "";
        }
        return currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization.getDescription();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int compareTo(PollAnswerModel another) {
        int order1 = getOrder();
        int order2 = another.getOrder();

        // Three-way comparison: sequences 4 and 2 give 1. Equal sequences give 0 whatever the
        // titles are, unlike BY_ORDER_COMPARATOR.
        return order1 < order2 ? -1 : (order1 == order2 ? 0 : 1);
    }

    /**
     * A single shared instance; the comparator keeps no state, so one object can serve every sort.
     */
    public static final ByOrderComparator BY_ORDER_COMPARATOR = new ByOrderComparator();

    public static class ByOrderComparator implements Comparator<PollAnswerModel> {


        @Override
        public int compare(PollAnswerModel pollAnswer, PollAnswerModel pollAnswer1) {
            // Sorts ascending by sequence. For example, with sequences 1, 3 and 3, the answer with
            // 1 comes first and the two 3s are ordered by title.
            int order1 = pollAnswer.getOrder();
            int order2 = pollAnswer1.getOrder();
            int comparedOrders = order1 < order2 ? -1 : (order1 == order2 ? 0 : 1);
            if (comparedOrders != 0) {
                return comparedOrders;
            }
            // Ties on order are broken by case-insensitive title; a missing localization gives an
            // empty title.
            return pollAnswer.getTitle().compareToIgnoreCase(pollAnswer1.getTitle());
        }

    }
}
