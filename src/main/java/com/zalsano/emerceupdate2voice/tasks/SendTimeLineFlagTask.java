package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Flags a timeline message or reaction as inappropriate on the backend (or clears the flag); the
 * caller updates the stored item.
 */
public class SendTimeLineFlagTask extends UserBackendTask<Boolean> {

    private final int itemId;
    private final boolean flag;
    private final boolean isMessage;

    public SendTimeLineFlagTask(Context context, int itemId, boolean flag, boolean isMessage) {
        super(context, false, false);
        this.itemId = itemId;
        this.flag = flag;
        this.isMessage = isMessage;
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        call("/SendTimeLineFlag", new JSONObject().put("id", itemId).put("flag", flag).put("is_message", isMessage));
        return true;
    }
}
