/*
 * Posts an empty body to /GetFavoriteNews through the base class's call and hands the reply's
 * news_ids array to markIds for the News table's favoriteSetFromBackEnd column; run returns true
 * once both steps finish.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONObject;

/**
 * Fetches the user's personal news, kept on the backend, into News.favoriteSetFromBackEnd.
 */
public class FetchFavoriteNewsTask extends UserBackendTask<Boolean> {

    public FetchFavoriteNewsTask(Context context, boolean showProgress) {
        super(context, showProgress, false);
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        JSONObject reply = call("/GetFavoriteNews", new JSONObject());
        markIds(helper, "News", "favoriteSetFromBackEnd", reply.getJSONArray("news_ids"));
        return true;
    }
}
