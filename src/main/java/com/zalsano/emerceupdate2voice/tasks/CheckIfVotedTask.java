package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Asks the backend whether the user (or, without one, this device) has voted in a poll: true or
 * false, null when it could not be told.
 */
public class CheckIfVotedTask extends UserBackendTask<Boolean> {

    private final int userId;
    private final int pollId;

    public CheckIfVotedTask(Context context, int userId, int pollId) {
        super(context, false, null);
        this.userId = userId;
        this.pollId = pollId;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        return call("/CheckIfVoted", new JSONObject().put("user_id", userId).put("poll_id", pollId)).getBoolean("voted");
    }

    @Override
    protected boolean showsErrors() {
        return false;
    }
}
