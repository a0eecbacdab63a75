/*
 * Builds a JSON POST with the signed-in user's id and token plus both passwords, sends it off the
 * UI thread and reduces the reply to true or false. The implicit super() gives BaseAsyncTask no
 * context, so no progress dialog appears; this class keeps its own context for showing errors.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the signed-in user's password at the url the caller gives; true when the backend took
 * it, otherwise its text (for example a wrong old password) is shown.
 */
public class ChangePasswordTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final String url;
    private final String oldPassword;
    private final String newPassword;

    public ChangePasswordTask(Context context, String url, String oldPassword, String newPassword) {
        this.context = context;
        this.url = url;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject body = new JSONObject()
                    .put("user_id", UsersUtils.getCurrentUserId())
                    .put("token", UsersUtils.getUserToken())
                    .put("old_password", oldPassword)
                    .put("new_password", newPassword);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            // NetworkRequest replaces a Global.API_URL prefix on url with the backend address, so
            // callers may pass either form.
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers)
                    .setData(body.toString().getBytes("UTF-8"));
            // readResponse returns the error body for status 400 and up, so the backend's JSON
            // still reaches UserCalls.check; a body that is not JSON makes the JSONObject
            // constructor throw into the catch.
            UserCalls.check(new JSONObject(Network.doRequest(request).readResponse()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UserCalls.showError(context, e);
            return false;
        }
    }
}
