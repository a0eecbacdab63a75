/*
 * Maps a news item for an event: Twitter and YouTube links, a date held as a long, a favorite flag
 * with a note of whether the backend set it, a submodule reference and localization rows. Title
 * and descriptions are read from currentLocalization after checkCurrentLocalization runs, and come
 * back as an empty string when no localization is present. Ordering is newest first with ties
 * broken by title, both in compareTo and in the configurable comparator, which can also sort by
 * title alone.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.models.BaseLocalizableModel;
import com.zalsano.emerceupdate2voice.models.localization.NewsLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = NewsModel.TABLE_NAME)
public class NewsModel extends BaseLocalizableModel<NewsLocalization> implements Comparable<NewsModel> {

    public enum SortParameter {
        BY_DATE_DESC,
        BY_TITLE
    }

    public static final String TABLE_NAME = "News";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String DATE_COLUMN = "date_column";
    public static final String SUBMODULE_COLUMN = "submoduleId";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String FAVORITE_SET_FROM_BACKEND_COLUMN = "favoriteSetFromBackEnd";

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitterLink;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @ForeignCollectionField
    private ForeignCollection<NewsLocalization> localization;

    /**
     * Only compared numerically, so a larger value counts as newer in both orderings.
     */
    @DatabaseField(columnName = DATE_COLUMN)
    private long date;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = FAVORITE_SET_FROM_BACKEND_COLUMN)
    private boolean favoriteSetFromBackEnd;

    /**
     * Foreign reference saved as the submodule's _id in the submoduleId column.
     */
    @DatabaseField(columnName = SUBMODULE_COLUMN, foreign = true,
            foreignColumnName = "_id")
    private SubmoduleModel submodule;

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Sets both values together, so every change of favorite also records in setFromBackEnd
     * whether the backend supplied it.
     */
    public void setFavorite(boolean favorite, boolean setFromBackEnd) {
        this.favorite = favorite;
        this.favoriteSetFromBackEnd = setFromBackEnd;
    }

    public boolean isFavoriteSetFromBackEnd() {
        return favoriteSetFromBackEnd;
    }

    public NewsModel() {
        super();
    }

    public String getBriefDescription() {
        // Refreshes currentLocalization before reading it; if it is still null, the method returns
        // "" rather than null. The description and title getters below follow the same pattern.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }


    public String getFullDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public String getYoutube() {
        return youtube;
    }

    public long getDate() {
        return date;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public int compareTo(NewsModel another) {
        // Reverses date order so newer items come first: with dates 200 and 100, the item dated
        // 200 gets -1 and sorts ahead.
        if (this.date < another.date) {
            return 1;
        }

        if (this.date > another.date) {
            return -1;
        }

        // Equal dates fall back to a case-insensitive comparison of the current titles.
        return this.getTitle().compareToIgnoreCase(another.getTitle());
    }

    @Override
    public boolean isVisible() {
        // An item with no title in the current localization is not visible; this includes the case
        // where no localization is found, since getTitle then returns "".
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<NewsLocalization> getLocalizationFields() {
        return localization;
    }

    public static Comparator<Object> getComparator(SortParameter... sortParameters) {
        return new NewsComparator(sortParameters);
    }

    private static class NewsComparator implements Comparator<Object> {
        private SortParameter[] parameters;

        private NewsComparator(SortParameter[] sortParameters) {
            this.parameters = sortParameters;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Every case returns, so only the first parameter takes effect: passing BY_TITLE then
            // BY_DATE_DESC sorts by title alone. Both arguments are cast to NewsModel.
            for (SortParameter sortParameter : parameters) {
                switch (sortParameter) {
                    // Same rule as compareTo: newest first, then title ignoring case.
                    case BY_DATE_DESC: {
                        long lhsDate = ((NewsModel) lhs).getDate();
                        long rhsDate = ((NewsModel) rhs).getDate();
                        if (lhsDate < rhsDate) {
                            return 1;
                        }

                        if (lhsDate > rhsDate) {
                            return -1;
                        }

                        return ((NewsModel) lhs).getTitle().compareToIgnoreCase(((NewsModel) rhs).getTitle());
                    }
                    case BY_TITLE:
                        // Title-only ordering ignores dates completely, so items from different
                        // days interleave alphabetically.
                        return ((NewsModel) lhs).getTitle().compareToIgnoreCase(((NewsModel) rhs).getTitle());
                }
            }
            return 0;
        }
    }
}
