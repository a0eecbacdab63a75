package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.network.Network;

import org.json.JSONObject;

/**
 * Checks the event's generic access code with the backend; true when it is valid, otherwise the
 * backend's text is shown.
 */
public class CheckGenericCodeTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final String code;

    public CheckGenericCodeTask(Context context, String code) {
        this.context = context;
        this.code = code;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            UserCalls.check(Network.callBackend("/CheckGenericCode", new JSONObject().put("code", code)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UserCalls.showError(context, e);
            return false;
        }
    }
}
