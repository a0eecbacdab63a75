/*
 * Collects the saved rating for each criterion id and sends them with the comment in one backend
 * call. Each rating is then stored again, flagged as sent.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

/**
 * Sends the ratings saved for an item, one per criterion, with a comment, and marks them sent.
 */
public class SendRatingsTask extends UserBackendTask<Boolean> {

    private final int itemId;
    private final int actionType;
    private final String message;
    private final Set<Integer> ratingsIds;

    public SendRatingsTask(Context context, int itemId, int actionType, String message, Set<Integer> ratingsIds) {
        super(context, false, false);
        this.itemId = itemId;
        this.actionType = actionType;
        this.message = message;
        this.ratingsIds = ratingsIds;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        SQLiteDataHelper.PreparedQueries queries = helper.getPreparedQueries();
        JSONArray ratings = new JSONArray();
        // An empty set sends an empty ratings array.
        for (int ratingId : ratingsIds) {
            ratings.put(new JSONObject().put("rating_id", ratingId)
                    .put("rating", queries.getSavedRating(ratingId, itemId, actionType)));
        }
        call("/SendRatings", new JSONObject().put("item_id", itemId).put("action_type", actionType)
                .put("message", message).put("ratings", ratings));
        // Runs only after call returns; if it throws, nothing is marked sent. The values saved are
        // read back from the array that was sent, so the store matches what the backend received.
        for (int i = 0; i < ratings.length(); i++) {
            JSONObject rating = ratings.getJSONObject(i);
            queries.saveRating(rating.getInt("rating_id"), itemId, actionType, rating.getInt("rating"), true, message);
        }
        return true;
    }
}
