package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONObject;

/**
 * Fetches a user's bucket list (all of the user's own goals, the public ones of others; without a
 * user the goals of this device) into Buckets, with the goals' images.
 */
public class GetBucketListTask extends UserBackendTask<Boolean> {

    private final int userId;

    /**
     * @param userId whose goals; -1 or 0 for the goals of this device's user token
     */
    public GetBucketListTask(Context context, int userId) {
        super(context, false, false);
        this.userId = userId;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        JSONObject reply = call("/GetBucketList", new JSONObject().put("owner_id", userId));
        // the reply holds the whole list: goals gone from it go here too
        if (userId > 0) {
            helper.getWritableDatabase().delete("Buckets", "user_id = ?", new String[]{String.valueOf(userId)});
        } else {
            helper.getWritableDatabase().delete("Buckets", "user_id = 0 AND userToken = ?", new String[]{UsersUtils.getUserToken()});
        }
        UserCalls.save(helper, reply);
        return true;
    }
}
