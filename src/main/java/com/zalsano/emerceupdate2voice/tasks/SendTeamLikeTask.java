package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the teams the user likes (the stored Teams.favorite flags) and stores the teams with their
 * new like counts.
 */
public class SendTeamLikeTask extends UserBackendTask<Boolean> {

    public SendTeamLikeTask(Context context) {
        super(context, false, false);
    }

    @Override
    protected Boolean run(SQLiteDataHelper helper) throws Exception {
        JSONArray liked = new JSONArray(helper.getPreparedQueries().getFavorites("Teams", "favorite"));
        GetTeamsTask.saveTeams(helper, call("/SendTeamLikes", new JSONObject().put("team_ids", liked)));
        return true;
    }
}
