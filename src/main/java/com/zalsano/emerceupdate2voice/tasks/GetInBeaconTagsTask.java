/*
 * Sends this device's stored GCM registration id and the current user id to /GetInBeaconTags and
 * saves the reply's tables through DiffUpdateTask.saveTables. Failures are only printed, and the
 * task always returns null.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

/**
 * Fetches the beacon tags that mark items as nearby (NearBy rows) for this device; full replaces
 * all stored tags, otherwise the reply's tags are added to them.
 */
public class GetInBeaconTagsTask extends BaseAsyncTask<Void> {

    private final boolean full;

    public GetInBeaconTagsTask(Context context, boolean full) {
        super(context);
        this.full = full;
    }


    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            JSONObject body = new JSONObject()
                    .put("regId", Settings.get().getString("GCM regId"))
                    .put("user_id", UsersUtils.getCurrentUserId());
            JSONObject reply = Network.callBackend("/GetInBeaconTags", body);
            // A reply with error_id leaves the stored tables untouched, including the NearBy rows
            // a full run would otherwise clear.
            if (!reply.has("error_id")) {
                if (full) {
                    // Deleting before saving means that after a full run only the reply's NearBy
                    // rows remain; the delete is skipped when the call throws, since callBackend
                    // runs first.
                    helper.getWritableDatabase().delete("NearBy", null, null);
                }
                DiffUpdateTask.saveTables(helper, reply.optJSONObject("tables"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return null;
    }
}
