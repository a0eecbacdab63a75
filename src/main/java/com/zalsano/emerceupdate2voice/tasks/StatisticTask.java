/*
 * Assembles device and app details into one JSON body and posts it to /Statistic, returning
 * whether the reply lacks error_id.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.os.Build;

import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

import org.json.JSONObject;

/**
 * Sends the install statistics (platform, device, OS and app version, language) to the backend.
 */
public class StatisticTask extends BaseAsyncTask<Boolean> {


    public StatisticTask(Context context) {
        super(context);
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The package version comes from the PackageManager, whose lookup can throw; that and
            // any network failure end in the catch.
            JSONObject body = new JSONObject()
                    .put("platform", "android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("app_version", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName)
                    .put("language", Global.currentLanguage)
                    .put("regId", Settings.get().getString("GCM regId"))
                    .put("user_id", UsersUtils.getCurrentUserId());
            // Any reply without error_id counts as success; failures return false and show nothing
            // to the user.
            return !Network.callBackend("/Statistic", body).has("error_id");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
