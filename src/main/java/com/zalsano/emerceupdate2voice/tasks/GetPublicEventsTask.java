package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the events list (public events and the downloaded private ones) changed since the
 * stored events version, keeping the local download, favorite and push flags of known events.
 */
public class GetPublicEventsTask extends BaseAsyncTask<Boolean> {


    public GetPublicEventsTask(Context context) {
        super(context);
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            JSONObject body = new JSONObject()
                    .put("version", ConfigUnits.getInt(helper, "curVersionEvents"))
                    .put("events", helper.getPreparedQueries().getAllDownloadedEventsCodes(getContext()));
            JSONObject reply = Network.callBackend("/GetPublicEvents", body);
            if (reply.has("error_id")) {
                return false;
            }
            keepEventFlags(helper, reply.optJSONObject("tables"));
            DiffUpdateTask.saveContent(helper, reply);
            ConfigUnits.saveToConfig(helper, "curVersionEvents", String.valueOf(reply.getInt("version")), true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Copies the flags that only the device keeps (downloaded, favorite, push unlink pending) from
     * the stored events into the reply's "PublicEvents" rows, so that writing them keeps those.
     */
    public static void keepEventFlags(SQLiteDataHelper helper, JSONObject tables) throws JSONException {
        JSONArray rows = tables == null ? null : tables.optJSONArray(EventModel.TABLE_NAME);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            EventModel stored = helper.getEventsDAO().queryForId(row.getInt("_id"));
            if (stored != null) {
                row.put(EventModel.IS_DOWNLOAD_COLUMN, stored.isDownload());
                row.put(EventModel.FAVORITE_COLUMN, stored.isFavorite());
                row.put(EventModel.IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED,
                        stored.isConnectionBetweenEventAndPushNotDeleted());
            }
        }
    }
}
