/*
 * Maps one row of the Facilities table through ORMLite. A facility is linked to its category and
 * location by foreign id, holds a sort order and a URL, and takes its title and descriptions from
 * the selected FacilityLocalization. compareTo and the shared BY_ORDER_COMPARATOR both sort by the
 * order column first, but they break ties on title differently. getAuction returns the first row
 * of a lazily loaded auction collection.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.FacilityLocalization;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = FacilityModel.TABLE_NAME)
public class FacilityModel extends BaseLocalizableModel<FacilityLocalization> implements Comparable<FacilityModel> {
    public static final String TABLE_NAME = "Facilities";

    // columns
    public static final String CATEGORY_COLUMN = "category";
    public static final String LOCATION_COLUMN = "location";
    public static final String URL_COLUMN = "url";
    public static final String ORDER_COLUMN = "sequence";

    /**
     * Foreign fields without foreignAutoRefresh are loaded with only their _id set. The other
     * fields of category and location stay unset until refreshed through a DAO.
     */
    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = "_id")
    private CategoryModel category;

    @DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignColumnName = "_id")
    private LocationModel location;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    public CategoryModel getCategory() {
        return category;
    }

    public LocationModel getLocation() {
        return location;
    }

    public int getOrder() {
        return order;
    }

    public String getUrl() {
        return url;
    }

    @ForeignCollectionField
    private ForeignCollection<FacilityLocalization> localizationFields;

    @Override
    public ForeignCollection<FacilityLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "": currentLocalization.getTitle();
    }

    public String getBriefInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "": currentLocalization.getBriefDescription();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "": currentLocalization.getFullDescription();
    }

    @Override
    public int compareTo(FacilityModel facility) {
        // Orders are compared with branches rather than subtraction, so values near
        // Integer.MIN_VALUE or Integer.MAX_VALUE cannot overflow the result.
        int result;
        int thisOrder = getOrder();
        int orderOther = facility.getOrder();
        if (thisOrder < orderOther) {
            result = -1;
        } else if (thisOrder == orderOther) {
            result = 0;
        } else {
            result = 1;
        }

        // The title breaks a tie in order only when both titles are non-empty. For example, order
        // 3 against 3 with titles "b" and "A" gives a positive result, while "b" against "" stays
        // 0.
        if (result == 0 && !TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(facility.getTitle())) {
            result = getTitle().compareToIgnoreCase(facility.getTitle());
        }
        return result;
    }

    public static class ByOrderComparator implements Comparator<FacilityModel> {

        @Override
        public int compare(FacilityModel lhs, FacilityModel rhs) {
            // Unlike compareTo, this always falls back to the titles on equal order, even when one
            // is empty. Order 5 against 5 with "" and "Gym" gives a negative result, so untitled
            // facilities sort first within an order.
            int result;
            int orderLeft = lhs.getOrder();
            int orderRight = rhs.getOrder();
            if (orderLeft > orderRight) {
                result = 1;
            } else if (orderLeft < orderRight) {
                result = -1;
            } else {
               result = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
            return result;
        }
    }

    /**
     * A single shared instance is enough because the comparator keeps no state.
     */
    public static final ByOrderComparator BY_ORDER_COMPARATOR = new ByOrderComparator();

    @ForeignCollectionField
    private ForeignCollection<AuctionModel> auctions;

    public AuctionModel getAuction() {
        // Returns null when there are no auctions. Otherwise it returns the first row, and the
        // finally block closes the iterator to release its cursor.
        if (auctions.isEmpty()) {
            return null;
        }
        CloseableIterator<AuctionModel> iterator = auctions.closeableIterator();
        try {
            return iterator.next();
        } finally {
            iterator.closeQuietly();
        }
    }
}
