package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

/**
 * Logs the user in with e-mail and password: on success the user is stored (Settings
 * current_user_id, user_token, externallyLoggedIn and the user's MMUsers row) and the result is
 * true; a refused login shows the backend's text.
 */
public class ExternalLoginTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final String email;
    private final String password;

    public ExternalLoginTask(Context context, String email, String password) {
        this.context = context;
        this.email = email;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONObject reply = UserCalls.check(Network.callBackend("/Login",
                    new JSONObject().put("email", email).put("password", password)));
            UserCalls.save(helper, reply);
            Settings settings = Settings.get(context);
            settings.putInt("current_user_id", reply.getInt("user_id"));
            settings.putString("user_token", reply.getString("token"));
            settings.putBoolean("externallyLoggedIn", true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UserCalls.showError(context, e);
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
