package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

/**
 * Links a social account to the signed-in user's profile with the token of its sign-in (with
 * rewrite, the profile's name, company and position are taken from that account), unlinks one, or
 * with RESET unlinks them all. The changed profile row comes back into MMUsers; a refusal shows the
 * backend's text.
 */
public class LinkAccountTask extends BaseAsyncTask<Boolean> {

    public enum TaskType {
        LINKEDIN, FACEBOOK, TWITTER, GOOGLE, RESET
    }

    private final Context context;
    private boolean linkTo;
    private String accessString;
    private boolean rewrite;
    private TaskType taskType;

    public LinkAccountTask(Context context) {
        this.context = context;
    }

    public void setLinkTo(boolean linkTo) {
        this.linkTo = linkTo;
    }

    public void setAccessString(String accessString) {
        this.accessString = accessString;
    }

    public void setRewrite(boolean rewrite) {
        this.rewrite = rewrite;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONObject body = new JSONObject()
                    .put("network", taskType == null ? null : taskType.name())
                    .put("link", linkTo)
                    .put("access_token", accessString)
                    .put("rewrite", rewrite);
            UserCalls.save(helper, UserCalls.call("/LinkAccount", body));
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
