package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import org.json.JSONObject;

/**
 * Sends a contact message (sender's name, e-mail address and text) to the person behind an item:
 * a speaker, participant or networking user, by its id and action type. True when the backend took
 * it, otherwise its text is shown.
 */
public class SendEmailTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final String name;
    private final String email;
    private final String message;
    private final int itemId;
    private final int actionType;

    public SendEmailTask(Context context, String name, String email, String message, int itemId, int actionType) {
        this.context = context;
        this.name = name;
        this.email = email;
        this.message = message;
        this.itemId = itemId;
        this.actionType = actionType;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            UserCalls.call("/SendEmail", new JSONObject()
                    .put("name", name)
                    .put("email", email)
                    .put("message", message)
                    .put("item_id", itemId)
                    .put("action_type", actionType));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UserCalls.showError(context, e);
            return false;
        }
    }
}
