package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the teams with their texts, images, likes and the user's own likes (Teams.favorite).
 */
public class GetTeamsTask extends UserBackendTask<Boolean> {

    public GetTeamsTask(Context context, boolean showProgress) {
        super(context, showProgress, false);
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        saveTeams(helper, call("/GetTeams", new JSONObject()));
        return true;
    }

    /**
     * Replaces the stored teams, their texts (Localizations, 76) and image relations by a reply's.
     */
    static void saveTeams(SQLiteDataHelper helper, JSONObject reply) throws JSONException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("Teams", null, null);
        db.delete("Localizations", "actionType = ?", new String[]{"76"});
        db.delete("ItemRelations", "left_action_type = ? AND right_action_type = ?", new String[]{"76", "1007"});
        UserCalls.save(helper, reply);
    }
}
