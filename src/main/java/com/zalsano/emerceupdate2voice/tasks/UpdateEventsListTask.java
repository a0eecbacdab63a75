package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

/**
 * Tells the backend which events this device has downloaded. With withPush (and notifications
 * switched on) the device's push registration then covers exactly those events. A device that
 * never registered has nothing to update.
 */
public class UpdateEventsListTask extends BaseAsyncTask<Boolean> {

    private final boolean withPush;

    public UpdateEventsListTask(Context context, boolean withPush) {
        super(context);
        this.withPush = withPush;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        String regId = Settings.get().getString("GCM regId");
        if (TextUtils.isEmpty(regId)) {
            return true;
        }
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            JSONObject body = new JSONObject()
                    .put("regId", regId)
                    .put("events", helper.getPreparedQueries().getAllDownloadedEventsCodes(getContext()))
                    .put("push", withPush && Settings.get().getBoolean("notifications_enabled", true));
            return !Network.callBackend("/UpdateEventsList", body).has("error_id");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
