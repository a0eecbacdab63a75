package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.net.Uri;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;

/**
 * Posts a new timeline message or changes one of the user's own, with its tags and pictures, and
 * stores the message the backend keeps.
 */
public class SendTimeLineMessageTask extends UserBackendTask<Boolean> {

    private final int messageId;
    private final int eventId;
    private final String text;
    private final List<Uri> images;
    private final Set<Integer> tagIds;

    /**
     * @param messageId the message to change, -1 for a new one
     * @param images    the message's pictures, uploaded in place of its old ones; null keeps them
     * @param tagIds    the message's tags; may be null
     */
    public SendTimeLineMessageTask(Context context, int messageId, int eventId, String text, List<Uri> images, Set<Integer> tagIds) {
        super(context, false, false);
        this.messageId = messageId;
        this.eventId = eventId;
        this.text = text;
        this.images = images;
        this.tagIds = tagIds;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        JSONObject body = new JSONObject().put("id", messageId).put("event_id", eventId).put("message", text)
                .put("tags", tagIds == null ? new JSONArray() : new JSONArray(tagIds));
        if (images != null) {
            JSONArray encoded = new JSONArray();
            for (Uri image : images) {
                encoded.put(encodeImage(getContext(), image));
            }
            body.put("images", encoded);
        }
        JSONObject reply = call("/SendTimeLineMessage", body);
        GetTimeLineMessagesTask.deleteMessages(helper, reply.getJSONObject("tables").getJSONArray("TimeLineMessages")
                .getJSONObject(0).getString("_id"), true);
        UserCalls.save(helper, reply);
        return true;
    }
}
