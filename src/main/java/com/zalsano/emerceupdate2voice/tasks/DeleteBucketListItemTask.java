package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Deletes a goal of the user's bucket list on the backend; the caller removes the local row.
 */
public class DeleteBucketListItemTask extends UserBackendTask<Boolean> {

    private final int goalId;
    private final int userId;

    /**
     * @param userId the goal's owner, -1 for the goals of this device's user token
     */
    public DeleteBucketListItemTask(Context context, int goalId, int userId) {
        super(context, false, false);
        this.goalId = goalId;
        this.userId = userId;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        call("/DeleteBucketGoal", new JSONObject().put("id", goalId).put("user_id", userId));
        return true;
    }
}
