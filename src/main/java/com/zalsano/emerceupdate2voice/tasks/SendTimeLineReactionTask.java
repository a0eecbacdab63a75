package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Posts a new reaction to a timeline message, or changes one of the user's own, and stores the
 * reaction in Reactions; the caller keeps the message's reaction count.
 */
public class SendTimeLineReactionTask extends UserBackendTask<Boolean> {

    private final int reactionId;
    private final String text;
    private final int messageId;
    private final int eventId;

    /**
     * @param reactionId the reaction to change, -1 for a new one
     */
    public SendTimeLineReactionTask(Context context, int reactionId, String text, int messageId, int eventId) {
        super(context, false, false);
        this.reactionId = reactionId;
        this.text = text;
        this.messageId = messageId;
        this.eventId = eventId;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        UserCalls.save(helper, call("/SendTimeLineReaction", new JSONObject().put("id", reactionId).put("message", text)
                .put("message_id", messageId).put("event_id", eventId)));
        return true;
    }
}
