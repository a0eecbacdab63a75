package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an event's timeline messages, as the user sees them (own cheers), with their images and
 * tags. The time of each fetch is kept per event (Settings "time_line_check_timestamp" + event
 * code); with onlyNew only the messages changed since then are fetched, otherwise all of them
 * replace the stored ones.
 */
public class GetTimeLineMessagesTask extends UserBackendTask<Boolean> {

    private static final String TIMESTAMP_KEY = "time_line_check_timestamp";

    private final boolean onlyNew;
    private final int eventId;

    public GetTimeLineMessagesTask(Context context, boolean showProgress, boolean onlyNew, int eventId) {
        super(context, showProgress, false);
        this.onlyNew = onlyNew;
        this.eventId = eventId;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        EventModel event = helper.getEventsDAO().queryForId(eventId);
        String key = TIMESTAMP_KEY + (event == null ? "" : event.getCode());
        String since = Settings.get().getString(key);
        JSONObject reply = call("/GetTimeLineMessages", new JSONObject().put("event_id", eventId)
                .put("since", onlyNew && !TextUtils.isEmpty(since) ? Long.parseLong(since) : 0));

        List<String> ids = new ArrayList<>();
        if (!onlyNew) {
            Cursor cursor = helper.getWritableDatabase().query("TimeLineMessages", new String[]{"_id"},
                    "eventId = ?", new String[]{String.valueOf(eventId)}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        JSONArray messages = reply.getJSONObject("tables").getJSONArray("TimeLineMessages");
        for (int i = 0; i < messages.length(); i++) {
            ids.add(messages.getJSONObject(i).getString("_id"));
        }
        deleteMessages(helper, TextUtils.join(",", ids), false);
        UserCalls.save(helper, reply);
        Settings.get().putString(key, String.valueOf(reply.getLong("timestamp")));
        return true;
    }

    /**
     * Deletes stored messages by their comma separated ids with their image and tag relations and,
     * with details, their likes and reactions, so that a reply's rows replace them.
     */
    static void deleteMessages(SQLiteDataHelper helper, String ids, boolean details) {
        helper.deleteItems(ids, "TimeLineMessages", "_id");
        helper.deleteItemRelations(66, 1007, ids, true);
        helper.deleteTagsRelations(ids, 66);
        if (details) {
            helper.deleteItemRelations(1011, 62, ids, true);
            helper.deleteItems(ids, "Reactions", "parent_message_id");
        }
    }
}
