package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Registers this device for push notifications at the backend under its "GCM regId", together
 * with the signed-in user (-1 for none).
 */
public class RegisterUserNotifications extends BaseAsyncTask<Boolean> {


    public RegisterUserNotifications(Context context) {
        super(context);
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String regId = Settings.get().getString("GCM regId");
            if (TextUtils.isEmpty(regId)) {
                // There is no push service to hand out a registration id here, so the app makes
                // up its own once and keeps it; the backend knows the device by it.
                regId = UUID.randomUUID().toString();
                Settings.get().putString("GCM regId", regId);
            }
            JSONObject body = new JSONObject()
                    .put("regId", regId)
                    .put("user_id", UsersUtils.getCurrentUserId())
                    .put("language", Global.currentLanguage)
                    .put("platform", "android");
            return !Network.callBackend("/RegisterUserNotifications", body).has("error_id");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
