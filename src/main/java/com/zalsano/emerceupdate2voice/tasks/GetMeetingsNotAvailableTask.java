/*
 * Downloads the times a given user cannot meet and swaps them in for that user's stored
 * MeetingNotAvailable rows, on a background thread, with a database helper taken from
 * OpenHelperManager and released in finally.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

/**
 * Replaces the times in which a user cannot meet (MeetingNotAvailable rows of that user) by the
 * backend's.
 */
public class GetMeetingsNotAvailableTask extends BaseAsyncTask<Void> {

    private final Context context;
    private final int userId;

    public GetMeetingsNotAvailableTask(Context context, int userId) {
        this.context = context;
        this.userId = userId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The call runs before the delete, so when it throws, the stored rows of this user
            // stay as they were.
            JSONObject reply = UserCalls.call("/GetMeetingsNotAvailable", new JSONObject().put("other_user_id", userId));
            // Only this user's rows are removed, and the rows of other users stay.
            helper.getWritableDatabase().delete("MeetingNotAvailable", "userId = ?", new String[]{String.valueOf(userId)});
            UserCalls.save(helper, reply);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return null;
    }
}
