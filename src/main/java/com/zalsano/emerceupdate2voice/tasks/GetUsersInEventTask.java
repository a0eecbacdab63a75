/*
 * Asks the backend for the ids of the users taking part in an event, showing a progress dialog
 * meanwhile when asked to. The dialog is created in onPreExecute and dismissed in onPostExecute.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;

/**
 * Asks the backend which networking users take part in an event (by its code); the result holds
 * their ids, null when the call fails.
 */
public class GetUsersInEventTask extends BaseAsyncTask<HashSet<Integer>> {

    private final Context context;
    private final String eventCode;
    private final boolean showProgress;
    /**
     * Stays null when showProgress is false, which onPostExecute checks before dismissing.
     */
    private CustomProgressDialog progress;

    public GetUsersInEventTask(Context context, String eventCode, boolean showProgress) {
        this.context = context;
        this.eventCode = eventCode;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progress = new CustomProgressDialog(context);
        }
    }

    @Override
    protected HashSet<Integer> doInBackground(Void... params) {
        try {
            JSONArray ids = UserCalls.call("/GetUsersInEvent", new JSONObject().put("code", eventCode))
                    .getJSONArray("user_ids");
            // A set, so an id listed twice in the reply counts once.
            HashSet<Integer> result = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                result.add(ids.getInt(i));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Null rather than an empty set, so a failed call can be told apart from an event with
            // no users.
            return null;
        }
    }

    @Override
    protected void onPostExecute(HashSet<Integer> ids) {
        if (progress != null) {
            progress.dismiss();
        }
    }
}
