package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.network.Network;

import org.json.JSONObject;

/**
 * Takes a user's push registration back at the backend: with disableDevice the device's whole
 * registration (no more notifications at all), otherwise only the user's link to this device (log
 * out). Unless silent, a refusal is shown to the user.
 */
public class UnRegisterUserNotifications extends BaseAsyncTask<Boolean> {

    private final int userId;
    private final boolean disableDevice;
    private final boolean silent;

    public UnRegisterUserNotifications(Context context, int userId, boolean disableDevice, boolean silent) {
        super(context);
        this.userId = userId;
        this.disableDevice = disableDevice;
        this.silent = silent;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject body = new JSONObject()
                    .put("regId", Settings.get().getString("GCM regId"))
                    .put("user_id", userId)
                    .put("all", disableDevice);
            JSONObject reply = Network.callBackend("/UnRegisterUserNotifications", body);
            if (reply.has("error_id")) {
                if (!silent) {
                    Network.handleAndShowError(getContext(), reply);
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
