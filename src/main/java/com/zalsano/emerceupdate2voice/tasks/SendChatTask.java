package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import org.json.JSONObject;

/**
 * Sends a chat message from the signed-in user to another user; true when the backend took it
 * (GetChatsTask then brings it), otherwise the backend's text is shown.
 */
public class SendChatTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final String text;
    private final int recipientId;

    public SendChatTask(Context context, String text, int recipientId) {
        this.context = context;
        this.text = text;
        this.recipientId = recipientId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            UserCalls.call("/SendChat", new JSONObject().put("recipient_id", recipientId).put("text", text));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UserCalls.showError(context, e);
            return false;
        }
    }
}
