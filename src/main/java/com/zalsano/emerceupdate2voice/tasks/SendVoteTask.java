package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Sends the user's (or, without one, this device's) vote for an answer of a poll; the backend
 * refuses a second vote. The callers keep the poll's voted and not-sent flags.
 */
public class SendVoteTask extends UserBackendTask<Boolean> {

    private final int userId;
    private final int pollId;
    private final int answerId;

    public SendVoteTask(Context context, int userId, int pollId, int answerId) {
        super(context, false, false);
        this.userId = userId;
        this.pollId = pollId;
        this.answerId = answerId;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        call("/SendVote", new JSONObject().put("user_id", userId).put("poll_id", pollId).put("answer_id", answerId));
        return true;
    }

    @Override
    protected boolean showsErrors() {
        return false;
    }
}
