/*
 * Reads the current user's committed, not yet uploaded rows from MMUserRatings and turns each into
 * a user id and API status value. It sends them in one call and then flags those rows uploaded.
 * With nothing pending it returns true without calling the backend.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.Cursor;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserRatingsModel;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the signed-in user's committed Suggest and Swipe choices that the backend does not have
 * yet (likes and dislikes, as their API values) and marks them uploaded; true when it took them.
 */
public class UploadSuggestAndSwipeTask extends BaseAsyncTask<Boolean> {

    private final Context context;

    public UploadSuggestAndSwipeTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int userId = UsersUtils.getCurrentUserId();
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONArray choices = new JSONArray();
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT other_user, like_status FROM MMUserRatings"
                    + " WHERE this_user = ? AND committed = 1 AND status_uploaded = 0", new String[]{String.valueOf(userId)});
            // Sized by the row count and filled by cursor position, so uploaded[i] is the other
            // user of the i-th choice sent.
            int[] uploaded = new int[cursor.getCount()];
            try {
                while (cursor.moveToNext()) {
                    uploaded[cursor.getPosition()] = cursor.getInt(0);
                    // valueOf needs like_status to hold an exact enum name; any other value
                    // throws, which is caught below, returns false and leaves every row unflagged.
                    choices.put(new JSONObject().put("user_id", cursor.getInt(0)).put("status",
                            MMUserRatingsModel.LikeDislikeStatus.valueOf(cursor.getString(1)).getApiJsonValue()));
                }
            } finally {
                cursor.close();
            }
            if (uploaded.length > 0) {
                UserCalls.call("/UploadSuggestions", new JSONObject().put("choices", choices));
                // Rows are flagged only after the call returned; if it throws, they keep
                // status_uploaded 0 and are picked up on the next run.
                helper.getPreparedQueries().setUploadedForSuggestions(userId, uploaded);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
