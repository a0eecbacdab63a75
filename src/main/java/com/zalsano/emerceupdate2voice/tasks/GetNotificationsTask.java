/*
 * Downloads push notifications and writes them through DiffUpdateTask.saveContent, keeping a
 * version cursor in Config so that the next call asks only for newer ones. The cursor key and the
 * endpoint depend on userSpecific. An event code switches to a one-event fetch from version 0 that
 * leaves the cursor where it is. An error_id reply, a missing tables object or any other exception
 * gives false.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches push notifications: the common ones (userSpecific false, cursor notifications_timestamp)
 * or the signed-in user's (cursor user_notification_timestamp); with an event code, all of that
 * event's ones, leaving the cursors alone. With markRead they are stored as already read.
 */
public class GetNotificationsTask extends BaseAsyncTask<Boolean> {

    private final boolean markRead;
    private final boolean userSpecific;
    private final String eventCode;

    public GetNotificationsTask(Context context, boolean markRead, boolean userSpecific, String eventCode) {
        super(context);
        this.markRead = markRead;
        this.userSpecific = userSpecific;
        this.eventCode = eventCode;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Config key whose int is sent as the version and is replaced by the reply's version
            // after a successful save.
            String cursor = userSpecific ? "user_notification_timestamp" : "notifications_timestamp";
            boolean forEvent = !TextUtils.isEmpty(eventCode);
            JSONObject body = new JSONObject()
                    .put("version", forEvent ? 0 : ConfigUnits.getInt(helper, cursor))
                    .put("events", forEvent ? eventCode : helper.getPreparedQueries().getAllDownloadedEventsCodes(getContext()))
                    .put("only_events", forEvent);
            if (userSpecific) {
                body.put("user_id", UsersUtils.getCurrentUserId()).put("token", UsersUtils.getUserToken());
            }
            JSONObject reply = Network.callBackend(userSpecific ? "/GetUserNotifications" : "/GetNotifications", body);
            // An error reply stops here, before anything is stored or the cursor moves.
            if (reply.has("error_id")) {
                return false;
            }
            JSONArray rows = reply.getJSONObject("tables").optJSONArray("PushNotification");
            // The markRead and null checks sit in the loop condition, so without markRead or
            // without PushNotification rows the loop runs zero times.
            for (int i = 0; markRead && rows != null && i < rows.length(); i++) {
                rows.getJSONObject(i).put("is_new", false);
            }
            DiffUpdateTask.saveContent(helper, reply);
            // The cursor is saved only after the content, so if saving throws, the old version is
            // kept and the next call asks for the same rows again.
            if (!forEvent) {
                ConfigUnits.saveToConfig(helper, cursor, String.valueOf(reply.getInt("version")), true);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
