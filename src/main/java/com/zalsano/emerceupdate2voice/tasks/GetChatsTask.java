/*
 * Pulls chat messages from /GetChats, starting after the stored lastChatId or from 0 when full.
 * Each message is marked as read when the signed-in user wrote it, and the messages are saved. The
 * highest id seen and a fresh count of unread messages addressed to that user are then recorded in
 * Config. The task returns true on success and false when any step throws.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.DatabaseUtils;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the signed-in user's chat messages newer than the last one stored (Config lastChatId),
 * or all of them when full, into MMChatModel: the user's own come as read, others' as unread.
 * Config unreadChats then counts the unread ones.
 */
public class GetChatsTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final boolean full;

    public GetChatsTask(Context context, boolean full) {
        this.context = context;
        this.full = full;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            int lastId = full ? 0 : ConfigUnits.getInt(helper, "lastChatId");
            JSONObject reply = UserCalls.call("/GetChats", new JSONObject().put("last_id", lastId));
            int userId = UsersUtils.getCurrentUserId();
            JSONArray messages = reply.getJSONObject("tables").getJSONArray("MMChatModel");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // Setting already_read before the save means the user's own messages never count
                // as unread.
                message.put("already_read", message.getInt("author_id") == userId);
                // lastId only grows: with 40 stored and replies with ids 41 and 43 it becomes 43,
                // and an empty reply keeps 40.
                lastId = Math.max(lastId, message.getInt("_id"));
            }
            UserCalls.save(helper, reply);
            ConfigUnits.saveToConfig(helper, "lastChatId", String.valueOf(lastId), true);
            // The count covers every stored message to the user, not only the ones just fetched.
            long unread = DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "MMChatModel",
                    "recipient_id = ? AND already_read = 0", new String[]{String.valueOf(userId)});
            ConfigUnits.saveToConfig(helper, "unreadChats", String.valueOf(unread), true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
