/*
 * Maps one row of the Novelties table through ORMLite and holds its range, link, sequence,
 * favorite, visited and YouTube fields directly, while the title and full text come from the
 * current localization managed by the inherited BaseLocalizableModel logic. Both localized getters
 * call checkCurrentLocalization before reading currentLocalization and fall back to an empty
 * string when it is null. isVisible depends on that fallback, so an item without a localization is
 * hidden. A nested comparator, built from a list of sort parameters, orders lists of these models
 * by sequence or by title.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.NoveltiesLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = NoveltiesModel.TABLE_NAME)
public class NoveltiesModel extends BaseLocalizableModel<NoveltiesLocalization> {

    public static final String TABLE_NAME = "Novelties";

    public static final String RANGE_COLUMN = "range";
    public static final String ORDER_COLUMN = "n_sequence";
    public static final String LINK_COLUMN = "link";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String VISITED_COLUMN = "visited";
    public static final String YOUTUBE_COLUMN = "youtube";

    /**
     * Only the RangeModel's _id is stored, in the range column. With foreignAutoCreate, ORMLite
     * first creates the referenced range row when this model is created with a range whose id is
     * not yet set.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, columnName = RANGE_COLUMN, foreignColumnName = "_id")
    private RangeModel range;

    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = VISITED_COLUMN)
    private boolean visited;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    /**
     * ORMLite fills this collection with localization rows, and getLocalizationFields hands it to
     * the base class. Because it is not eager by default, its rows are queried when the collection
     * is iterated.
     */
    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<NoveltiesLocalization> localizationFields;

    public RangeModel getRange() {
        return range;
    }

    public String getLink() {
        return link;
    }

    public int getOrder() {
        return order;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isVisited() {
        return visited;
    }

    public String getYoutube() {
        return youtube;
    }

    @Override
    public ForeignCollection<NoveltiesLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        // A novelty is visible only when the current localization gives a non-empty title, so a
        // missing localization hides it as well.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    //Comparator ---------------------------------------------------------------------------------

    public static Comparator<Object> getComparator(SortParameter... parameters) {
        return new NoveltyComparator(parameters);
    }

    public enum SortParameter {
        BY_ORDER, BY_TITLE
    }

    private static class NoveltyComparator implements Comparator<Object> {

        private SortParameter[] parameters;

        private NoveltyComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Each case returns directly, so the first parameter in the array decides the whole
            // comparison and later ones are never consulted. An empty array makes every pair
            // compare as 0.
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case BY_ORDER: {
                        NoveltiesModel lhsModel = (NoveltiesModel) lhs;
                        NoveltiesModel rhsModel = (NoveltiesModel) rhs;
                        // Sorts ascending by sequence: orders 3 and 5 give -2, which puts the left
                        // model first. Any object that is not a NoveltiesModel fails the casts
                        // above with a ClassCastException.
                        int orderResult = lhsModel.getOrder() - rhsModel.getOrder();
                        // When the orders are equal, the tie is broken by case-insensitive title
                        // only if both titles are non-empty. For example, 'beta' against 'Alpha'
                        // gives a positive result. If either title is empty, the pair stays equal.
                        if (orderResult == 0 && !TextUtils.isEmpty(lhsModel.getTitle()) && !TextUtils.isEmpty(rhsModel.getTitle())) {
                            return lhsModel.getTitle().compareToIgnoreCase(rhsModel.getTitle());
                        }
                        return orderResult;
                    }
                    case BY_TITLE: {
                        NoveltiesModel lhsObject = (NoveltiesModel) lhs;
                        NoveltiesModel rhsObject = (NoveltiesModel) rhs;
                        return lhsObject.getTitle().compareToIgnoreCase(rhsObject.getTitle());
                    }
                    default:
                        break;
                }
            }
            return 0;
        }
    }
}
