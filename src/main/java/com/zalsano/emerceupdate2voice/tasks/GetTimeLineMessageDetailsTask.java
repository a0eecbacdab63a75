/*
 * Downloads one timeline message's details and replaces the stored copy: the old message, its
 * image and tag relations, likes and reactions are deleted, then the reply is saved.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Fetches one timeline message with its images, tags, cheers (likes) and reactions.
 */
public class GetTimeLineMessageDetailsTask extends UserBackendTask<Boolean> {

    private final int messageId;
    private final int eventId;

    public GetTimeLineMessageDetailsTask(Context context, boolean showProgress, int messageId, int eventId) {
        super(context, showProgress, false);
        this.messageId = messageId;
        this.eventId = eventId;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        JSONObject reply = call("/GetTimeLineMessageDetails", new JSONObject().put("message_id", messageId).put("event_id", eventId));
        // Runs only after the call returned, so a failing call leaves the stored message
        // untouched; details set to true also clears its likes and reactions.
        GetTimeLineMessagesTask.deleteMessages(helper, String.valueOf(messageId), true);
        UserCalls.save(helper, reply);
        return true;
    }
}
