/*
 * Syncs one user's matches from the backend into the local database and returns the matched user
 * ids. The user id comes from the first parameter or else the current user. doInBackground calls
 * /GetUserMatches, saves the reply, inserts each missing match row and deletes that user's rows
 * whose other_user is no longer listed. If any step throws, the list is rebuilt from the stored
 * MMUserMatches rows instead, so callers still get the last known matches.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserMatchesModel;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches the users matched to a user (the parameter, else the signed-in user): both liked each
 * other in Suggest and Swipe. MMUserMatches then holds exactly those, a match not stored before as
 * new, and MMUsers their rows. The result is the matched users' ids; when the backend cannot be
 * reached, the stored ones.
 */
public class FetchMMUserMatchesTask extends AsyncTaskCompat<Integer, Void, List<Integer>> {

    private final Context context;

    public FetchMMUserMatchesTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<Integer> doInBackground(Integer... params) {
        int userId = params.length > 0 ? params[0] : UsersUtils.getCurrentUserId();
        List<Integer> ids = new ArrayList<>();
        // -1 means no user is signed in; an empty list comes back without opening the database.
        if (userId == -1) {
            return ids;
        }
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONObject reply = UserCalls.call("/GetUserMatches", new JSONObject().put("user_id", userId));
            UserCalls.save(helper, reply);
            JSONArray matched = reply.getJSONArray("user_ids");
            RuntimeExceptionDao<MMUserMatchesModel, String> dao = helper.getMMUserMatchesDAO();
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(userId));
            for (int i = 0; i < matched.length(); i++) {
                MMUserMatchesModel match = new MMUserMatchesModel(userId, matched.getInt(i), true);
                // Only rows whose id is absent are created, so an existing row stays as it is.
                if (!dao.idExists(match.getId())) {
                    dao.create(match);
                }
                ids.add(matched.getInt(i));
                args.add(String.valueOf(matched.getInt(i)));
            }
            // The NOT IN list gets one placeholder per returned id, and args starts with userId,
            // so the bound values line up: matches 7 and 9 give "other_user NOT IN (?,?)" with
            // args [userId, 7, 9]. With no matches the list is empty, which SQLite accepts, so
            // every row of that user is deleted.
            helper.getWritableDatabase().delete("MMUserMatches", "this_user = ? AND other_user NOT IN ("
                    + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")", args.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
            // ids may already hold entries added before the failure, so it is cleared before the
            // stored rows are read.
            ids.clear();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT other_user FROM MMUserMatches WHERE this_user = ?",
                    new String[]{String.valueOf(userId)});
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return ids;
    }
}
