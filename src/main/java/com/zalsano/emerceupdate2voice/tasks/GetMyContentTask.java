package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Fetches which content items the user keeps as their own and sets MyContent's isMy flags.
 */
public class GetMyContentTask extends UserBackendTask<Void> {

    public GetMyContentTask(Context context, boolean showProgress) {
        super(context, showProgress, null);
    }

    @Override
    protected Void run(SQLiteDataHelper helper) throws Exception {
        JSONObject reply = call("/GetMyContent", new JSONObject());
        markIds(helper, "MyContent", "isMy", reply.getJSONArray("content_ids"));
        return null;
    }
}
