package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Fetches the user's favourite programs and the programs they asked more information on, both
 * kept on the backend, into Programs.favorite and Programs.moreInfoOptionON.
 */
public class FetchFavoriteSchedulesTask extends UserBackendTask<Boolean> {

    public FetchFavoriteSchedulesTask(Context context, boolean showProgress) {
        super(context, showProgress, false);
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        JSONObject reply = call("/GetFavoriteSchedules", new JSONObject());
        markIds(helper, "Programs", "favorite", reply.getJSONArray("program_ids"));
        markIds(helper, "Programs", "moreInfoOptionON", reply.getJSONArray("interested_ids"));
        return true;
    }
}
