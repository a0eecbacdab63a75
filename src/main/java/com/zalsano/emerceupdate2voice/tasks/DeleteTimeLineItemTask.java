package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Deletes one of the user's timeline messages or reactions on the backend; the caller removes the
 * stored item.
 */
public class DeleteTimeLineItemTask extends UserBackendTask<Boolean> {

    private final int itemId;
    private final boolean isMessage;

    public DeleteTimeLineItemTask(Context context, int itemId, boolean isMessage) {
        super(context, false, false);
        this.itemId = itemId;
        this.isMessage = isMessage;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        call("/DeleteTimeLineItem", new JSONObject().put("id", itemId).put("is_message", isMessage));
        return true;
    }
}
