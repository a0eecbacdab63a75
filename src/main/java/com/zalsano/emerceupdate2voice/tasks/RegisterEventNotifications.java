/*
 * Tells the backend to add or remove one event code for this device's push registration id,
 * returning true unless the reply has an error_id or an exception is thrown.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.network.Network;

import org.json.JSONObject;

/**
 * Adds (SET) or removes (DELETE) one event, by its code, to the notifications that this device's
 * push registration receives.
 */
public class RegisterEventNotifications extends BaseAsyncTask<Boolean> {

    public enum Mode {
        SET, DELETE
    }

    private final Mode mode;
    private final String code;

    public RegisterEventNotifications(Context context, Mode mode, String code) {
        super(context);
        this.mode = mode;
        this.code = code;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The id comes from the Settings key "GCM regId" that RegisterUserNotifications fills,
            // and mode.name() sends "SET" or "DELETE".
            JSONObject body = new JSONObject()
                    .put("regId", Settings.get().getString("GCM regId"))
                    .put("code", code)
                    .put("mode", mode.name());
            return !Network.callBackend("/RegisterEventNotifications", body).has("error_id");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
