/*
 * Maps one user's rating of another user: a numeric rating, a like/dislike choice, and two
 * progress flags, committed and like-status-uploaded. Like MMUserMatchesModel, it gives the base
 * class the owner id and the other user's id as its two id parts. The nested comparator orders
 * ratings from highest to lowest, then by the rated user's display name.
 */
package com.zalsano.emerceupdate2voice.models.mainmodels;

import com.zalsano.emerceupdate2voice.models.BaseDoubleCompIdDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = MMUserRatingsModel.TABLE_NAME)
public class MMUserRatingsModel extends BaseDoubleCompIdDBModel {

    /**
     * Each constant carries the integer used for it in API JSON, read through getApiJsonValue.
     */
    public enum LikeDislikeStatus {
        NOT_CHOSEN(0),
        LIKED(1),
        DISLIKED(2);

        private int apiJsonValue;

        LikeDislikeStatus(int apiJsonValue) {
            this.apiJsonValue = apiJsonValue;
        }

        public int getApiJsonValue() {
            return apiJsonValue;
        }
    }

    public enum SortParameter {
        BY_ORDER, BY_TITLE
    }

    public static final String TABLE_NAME = "MMUserRatings";
    public static final String THIS_USER_COLUMN = "this_user";
    public static final String OTHER_USER_COLUMN = "other_user";
    public static final String USER_RATING_COLUMN = "rating";
    public static final String LIKE_STATUS_COLUMN = "like_status";
    public static final String COMMITTED_COLUMN = "committed";
    public static final String WAS_LIKE_UPLOADED_COLUMN = "status_uploaded";

    @DatabaseField(columnName = THIS_USER_COLUMN)
    private int thisUserId;

    @DatabaseField(columnName = OTHER_USER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel otherUserId;

    @DatabaseField(columnName = USER_RATING_COLUMN)
    private int rating;

    @DatabaseField(columnName = LIKE_STATUS_COLUMN)
    private LikeDislikeStatus likeStatus;

    @DatabaseField(columnName = COMMITTED_COLUMN)
    private boolean committed;

    @DatabaseField(columnName = WAS_LIKE_UPLOADED_COLUMN)
    private boolean wasLikeStatusUploaded;


    public MMUserRatingsModel() {
    }

    /**
     * New ratings start as NOT_CHOSEN, uncommitted and not uploaded. The other user is a stub with
     * only its id set, so the foreign column stores just that id.
     */
    public MMUserRatingsModel(int thisUserId, int otherUserId, int initialRating) {
        super();
        this.thisUserId = thisUserId;
        this.otherUserId = new MMUserModel();
        this.otherUserId.setId(otherUserId);

        this.rating = initialRating;
        this.likeStatus = LikeDislikeStatus.NOT_CHOSEN;
        this.committed = false;
        this.wasLikeStatusUploaded = false;
    }


    @Override
    protected int getIdPart1() {
        return thisUserId;
    }

    @Override
    protected int getIdPart2() {
        return otherUserId.getId();
    }

    public int getThisUserId() {
        return thisUserId;
    }

    public MMUserModel getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(MMUserModel otherUserId) {
        this.otherUserId = otherUserId;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public LikeDislikeStatus getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(LikeDislikeStatus likeStatus) {
        this.likeStatus = likeStatus;
    }

    public boolean wasLikeStatusUploaded() {
        return wasLikeStatusUploaded;
    }

    public boolean isCommitted()
    {
        return committed;
    }
    public static Comparator<MMUserRatingsModel> getComparator(SortParameter... sortParameters) {
        return new ModelComparator(sortParameters);
    }

    private static class ModelComparator implements Comparator<MMUserRatingsModel> {
        private SortParameter[] parameters;

        private ModelComparator(SortParameter[] sortParameters) {
            this.parameters = sortParameters;
        }

        @Override
        public int compare(MMUserRatingsModel lhs, MMUserRatingsModel rhs) {
            // The first parameter that has a case decides the result. Only BY_ORDER has one here,
            // so when no listed parameter matches, compare returns 0.
            for (SortParameter sortParameter : parameters) {
                switch (sortParameter) {
                    case BY_ORDER: {
                        // Higher ratings sort first: for ratings 5 and 3 the method returns -1,
                        // which places the 5 ahead of the 3.
                        int lhsRating = lhs.getRating();
                        int rhsRating = rhs.getRating();
                        if (lhsRating > rhsRating) {
                            return -1;
                        }
                        if (lhsRating < rhsRating) {
                            return 1;
                        }

                        // Equal ratings fall back to the rated users' display names, ignoring
                        // case. These are read from the referenced MMUserModel, so its name fields
                        // must be loaded for a meaningful order.
                        return lhs.getOtherUserId().getCurrentName(true).compareToIgnoreCase(rhs.getOtherUserId().getCurrentName(true));
                    }
                }
            }
            return 0;
        }
    }

}
