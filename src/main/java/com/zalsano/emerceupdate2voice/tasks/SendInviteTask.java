package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Proposes a meeting from the signed-in user to the invitees: its time span (from, till as
 * "yyyy-MM-dd HH:mm:ss"), description, an optional title and a location (-1 for none). True when the
 * backend took it, otherwise its text is shown.
 */
public class SendInviteTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final String title;
    private final String description;
    private final String from;
    private final String till;
    private final int[] invitees;
    private final int locationId;

    public SendInviteTask(Context context, String title, String description, String from, String till,
                          int[] invitees, int locationId) {
        this.context = context;
        this.title = title;
        this.description = description;
        this.from = from;
        this.till = till;
        this.invitees = invitees;
        this.locationId = locationId;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONArray ids = new JSONArray();
            for (int invitee : invitees) {
                ids.put(invitee);
            }
            UserCalls.call("/SendInvite", new JSONObject()
                    .put("title", title)
                    .put("description", description)
                    .put("from", from)
                    .put("till", till)
                    .put("invitees", ids)
                    .put("location_id", locationId));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UserCalls.showError(context, e);
            return false;
        }
    }
}
