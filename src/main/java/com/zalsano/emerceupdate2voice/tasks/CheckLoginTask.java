package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ExternalLoginDialogFragment;
import com.zalsano.emerceupdate2voice.fragments.GenericLoginDialogFragment;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Lets a module open only when its user may see it: a public module (LooknFeel isPublic) opens at
 * once; another one needs a login first, the event's generic code (config useGenericCode) or the
 * user's own account. The login dialog is shown in the context's activity; a successful login
 * opens the module, a cancelled one ends the attempt.
 */
public abstract class CheckLoginTask extends AsyncTaskCompat<Integer, Void, Boolean> {

    private final Context context;
    private int actionType;
    private String title;
    private boolean useGenericCode;

    public CheckLoginTask(Context context) {
        this.context = context;
    }

    /**
     * The module may open, for the user (-1 for nobody); title is the module's own.
     */
    protected abstract void onGoToModule(int userId, int actionType, String title);

    protected abstract void onUserCancelLogin();

    protected abstract void onLoginDialogShown();

    @Override
    protected Boolean doInBackground(Integer... params) {
        actionType = params[0];
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            title = LFUtils.getTitle(actionType, helper);
            useGenericCode = ConfigUnits.getBoolean(helper, "useGenericCode");
            if (LFUtils.isModulePublic(actionType, helper)) {
                return true;
            }
            return useGenericCode ? Settings.get().getBoolean("loggedIn") : UsersUtils.getCurrentUserId() != -1;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected void onPostExecute(Boolean allowed) {
        if (allowed) {
            onGoToModule(UsersUtils.getCurrentUserId(), actionType, title);
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        if (useGenericCode) {
            GenericLoginDialogFragment dialog = GenericLoginDialogFragment.newInstance();
            dialog.setListener(new GenericLoginDialogFragment.OnLoginListener() {
                @Override
                public void onSuccess() {
                    Settings.get().putBoolean("loggedIn", true);
                    onGoToModule(UsersUtils.getCurrentUserId(), actionType, title);
                }

                @Override
                public void onCancel() {
                    onUserCancelLogin();
                }
            });
            dialog.show(fragmentManager, "LOGIN_DIALOG");
        } else {
            ExternalLoginDialogFragment dialog = new ExternalLoginDialogFragment();
            dialog.setListener(new LoginInterface() {
                @Override
                public void onSuccess(int userId) {
                    Settings.get().putBoolean("externallyLoggedIn", true);
                    onGoToModule(userId, actionType, title);
                }

                @Override
                public void onCancel() {
                    onUserCancelLogin();
                }
            });
            dialog.show(fragmentManager, "LOGIN_DIALOG");
        }
        onLoginDialogShown();
    }
}
