package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

/**
 * Brings the networking users (MMUsers with their profile tags and images) up to the backend's:
 * the users changed since the stored cursor (Config users_timestamp), or all of them when full.
 */
public class GetUsersTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final boolean full;

    public GetUsersTask(Context context, boolean full) {
        this.context = context;
        this.full = full;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONObject reply = UserCalls.call("/GetUsers",
                    new JSONObject().put("version", full ? 0 : ConfigUnits.getInt(helper, "users_timestamp")));
            UserCalls.save(helper, reply);
            ConfigUnits.saveToConfig(helper, "users_timestamp", String.valueOf(reply.getInt("version")), true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
