package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Cheers a timeline message on the backend, or takes the cheer back; the caller updates the
 * stored message.
 */
public class SendTimeLineCheersTask extends UserBackendTask<Boolean> {

    private final int messageId;
    private final boolean cheers;

    public SendTimeLineCheersTask(Context context, int messageId, boolean cheers) {
        super(context, false, false);
        this.messageId = messageId;
        this.cheers = cheers;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        call("/SendTimeLineCheers", new JSONObject().put("message_id", messageId).put("cheers", cheers));
        return true;
    }
}
