package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserRatingsModel;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suggest and Swipe data of the signed-in user. At most every few minutes (or when forced, or after
 * resetUpdateRatingsTimestamp) the backend's ratings of the other users, how well each fits the
 * user, go into MMUserRatings, keeping the user's own choices. With selectSuggestions the result's
 * "suggestions" holds the users still to be decided (maxItems of them, 0 for all) with their rows,
 * best rated first; "n_commit_ready" counts the choices ready to be committed.
 */
public class FetchMMUserRatingsTask extends AsyncTaskCompat<Void, Void, Map<String, Object>> {

    private static final long UPDATE_INTERVAL = 5 * 60 * 1000;
    private static long updateRatingsTimestamp;

    private final Context context;
    private final int maxItems;
    private final boolean forceUpdate;
    private final boolean selectSuggestions;

    public FetchMMUserRatingsTask(Context context, int maxItems, boolean forceUpdate, boolean selectSuggestions) {
        this.context = context;
        this.maxItems = maxItems;
        this.forceUpdate = forceUpdate;
        this.selectSuggestions = selectSuggestions;
    }

    /**
     * Makes the next run fetch the ratings again.
     */
    public static void resetUpdateRatingsTimestamp() {
        updateRatingsTimestamp = 0;
    }

    @Override
    protected Map<String, Object> doInBackground(Void... params) {
        Map<String, Object> result = new HashMap<>();
        List<MMUserRatingsModel> suggestions = new ArrayList<>();
        result.put("suggestions", suggestions);
        result.put("n_commit_ready", 0);
        int userId = UsersUtils.getCurrentUserId();
        if (userId == -1) {
            return result;
        }
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            SQLiteDataHelper.PreparedQueries queries = helper.getPreparedQueries();
            if (forceUpdate || System.currentTimeMillis() - updateRatingsTimestamp > UPDATE_INTERVAL) {
                try {
                    JSONArray ratings = UserCalls.call("/GetUserRatings", new JSONObject()).getJSONArray("ratings");
                    List<MMUserRatingsModel> models = new ArrayList<>();
                    for (int i = 0; i < ratings.length(); i++) {
                        JSONObject rating = ratings.getJSONObject(i);
                        models.add(new MMUserRatingsModel(userId, rating.getInt("user_id"), rating.getInt("rating")));
                    }
                    queries.createOrUpdateRatingInstances(models);
                    queries.removeNotNeededUserRatings(userId, models);
                    updateRatingsTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    // the stored ratings are used
                    e.printStackTrace();
                }
            }
            if (selectSuggestions) {
                List<MMUserRatingsModel> missing = new ArrayList<>();
                for (int otherId : queries.getValidSuggestionsUserIds(userId, maxItems > 0 ? maxItems : -1)) {
                    MMUserRatingsModel suggestion = helper.getMMUserRatingsDAO().queryForId(userId + "_" + otherId);
                    if (suggestion == null) {
                        suggestion = new MMUserRatingsModel(userId, otherId, 0);
                        missing.add(suggestion);
                    }
                    suggestion.setOtherUserId(helper.getMMUserDAO().queryForId(otherId));
                    suggestions.add(suggestion);
                }
                // a choice is stored on the user's rating row, so every suggestion needs one
                queries.createOrUpdateRatingInstances(missing);
                Collections.sort(suggestions, MMUserRatingsModel.getComparator(MMUserRatingsModel.SortParameter.BY_ORDER));
            }
            result.put("n_commit_ready", queries.getNReadyForCommitSuggestions(userId));
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return result;
    }
}
