/*
 * Sends the user's answer to an invitation to the backend in the background. Only after that call
 * returns without throwing does it write the matching state into the local Invitations row; any
 * exception shows an error and yields false.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.ContentValues;
import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.InvitationModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

/**
 * Accepts or declines an invitation for the user; once the backend took the answer the
 * Invitations row gets its state. A refusal shows the backend's text.
 */
public class ReviewInviteTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final int invitationId;
    private final int userId;
    private final boolean accept;

    public ReviewInviteTask(Context context, int invitationId, int userId, boolean accept) {
        super(context);
        this.context = context;
        this.invitationId = invitationId;
        this.userId = userId;
        this.accept = accept;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The ORMLite helper is reference-counted, so this getHelper must be paired with the
        // releaseHelper in finally, which runs on both the success and the error path.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            UserCalls.call("/ReviewInvite", new JSONObject()
                    .put("user_id", userId)
                    .put("invitation_id", invitationId)
                    .put("accept", accept));
            // Reached only when the backend call did not throw, so a refused or failed answer
            // leaves the row as it was.
            ContentValues values = new ContentValues();
            // The enum's name is stored, so accepting writes "ACCEPTED"; is_new is cleared at the
            // same time.
            values.put("state", (accept ? InvitationModel.State.ACCEPTED : InvitationModel.State.DECLINED).name());
            values.put("is_new", false);
            helper.getWritableDatabase().update("Invitations", values, "_id = ?", new String[]{String.valueOf(invitationId)});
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
