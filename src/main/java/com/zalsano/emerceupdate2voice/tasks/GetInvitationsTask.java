/*
 * Fetches /GetInvitations and replaces the whole Invitations table with the reply, carrying over
 * each known invitation's is_new flag. The old flags are read into a map before the delete, and
 * the reply's rows are rewritten with them. Only then is the table cleared and the reply saved.
 * Any exception is printed, and if it happens before the delete, the stored rows stay as they
 * were.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.Cursor;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces the invitations the signed-in user has received (Invitations, with their Meetings) by
 * the backend's; an invitation not seen before comes as new, the others keep their new flag.
 */
public class GetInvitationsTask extends BaseAsyncTask<Void> {

    private final Context context;

    public GetInvitationsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONObject reply = UserCalls.call("/GetInvitations", new JSONObject());
            Map<Integer, Boolean> known = new HashMap<>();
            Cursor cursor = helper.getWritableDatabase().rawQuery("SELECT _id, is_new FROM Invitations", null);
            try {
                while (cursor.moveToNext()) {
                    known.put(cursor.getInt(0), cursor.getInt(1) == 1);
                }
            } finally {
                cursor.close();
            }
            JSONArray invitations = reply.getJSONObject("tables").getJSONArray("Invitations");
            for (int i = 0; i < invitations.length(); i++) {
                JSONObject invitation = invitations.getJSONObject(i);
                Boolean isNew = known.get(invitation.getInt("_id"));
                // An id absent from the map counts as new, while a known one keeps its flag: a
                // stored row (5, 0) stays false and an unseen 8 becomes true.
                invitation.put("is_new", isNew == null || isNew);
            }
            helper.getWritableDatabase().delete("Invitations", null, null);
            UserCalls.save(helper, reply);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return null;
    }
}
