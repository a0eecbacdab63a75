/*
 * Runs the app's startup screen. A diff update runs first; when it finishes, usage statistics are
 * sent once per app version and the login chain starts. The chain may show a generic-code login
 * dialog, then an external login dialog, each only when its config flag is on and its logged-in
 * setting is not yet true. runApp then runs a GetLFTask and opens MainActivity. A dialog that
 * comes due while the activity is paused is held by a flag and shown from onResume, because a
 * DialogFragment must not be shown after state is saved.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ExternalLoginDialogFragment;
import com.zalsano.emerceupdate2voice.fragments.GenericLoginDialogFragment;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.DiffUpdateTask;
import com.zalsano.emerceupdate2voice.tasks.GetLFTask;
import com.zalsano.emerceupdate2voice.tasks.GetNotificationsTask;
import com.zalsano.emerceupdate2voice.tasks.GetPublicEventsTask;
import com.zalsano.emerceupdate2voice.tasks.GetUsersTask;
import com.zalsano.emerceupdate2voice.tasks.StatisticTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.FilesUtils;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    /**
     * True only between onResume and onPause; the login dialogs are shown only while this is set.
     */
    private boolean isActive = false;
    private boolean localLoginPaused = false;
    /**
     * This is set when the external login dialog was due while the activity was paused, so
     * onResume shows it instead.
     */
    private boolean externalLoginPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        ImageUtils.init(this);
        AsyncImageLoader.init(this);

        // Login starts only after the update finishes, so the config values the dialogs check are
        // read after the update.
        DiffUpdateTask diffUpdateTask = new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, "", true) {
            @Override
            protected void onPostExecute(UpdateResult result) {
                super.onPostExecute(result);
                sendStatistics();
                showLocalLoginDialog();
            }
        };
        diffUpdateTask.execute();

        // Detaches a login dialog left over from earlier saved state, so it is not displayed; the
        // login chain shows a new one when the update completes.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
        if (fragment != null && !fragment.isDetached()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.detach(fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // A pending local login wins. The external dialog is reached through it on success, and
        // each show method clears its own flag when it actually displays.
        if (localLoginPaused)
            showLocalLoginDialog();
        else if (externalLoginPaused)
            showExternalLoginDialog();
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    private void initDBAndRun() {
        // Deletes the database file and the image folder before rebuilding them from the network.
        FilesUtils.removeDBFromFS(SplashActivity.this);
        FilesUtils.recursivelyRemoveFile(new File(ImageUtils.getImageFolder()));

        // Each task starts in the previous one's onPostExecute, so the steps run strictly in
        // order, and MainActivity opens after notifications whatever each task returned.
        DiffUpdateTask diffUpdateTask = new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, "", false) {
            @Override
            protected void onPostExecute(UpdateResult result) {
                super.onPostExecute(result);
                new GetLFTask(SplashActivity.this, true) {
                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        new GetPublicEventsTask(SplashActivity.this) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                new GetUsersTask(SplashActivity.this, false) {
                                    @Override
                                    protected void onPostExecute(Boolean aBoolean) {
                                        super.onPostExecute(aBoolean);
                                        new GetNotificationsTask(SplashActivity.this, false, false, null) {
                                            @Override
                                            protected void onPostExecute(Boolean aBoolean) {
                                                super.onPostExecute(aBoolean);
                                                goToMain();
                                            }
                                        }.execute();
                                    }
                                }.execute();
                            }
                        }.execute();
                    }
                }.execute();
            }
        };
        diffUpdateTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to every non-null fragment in the manager, since this activity handles
        // none of it itself.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While any fragment is tagged "LOGIN_DIALOG", including a detached one, Back does
        // nothing.
        if (getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG") != null)
            return;
        super.onBackPressed();
    }

    private void showExternalLoginDialog() {
        SQLiteDataHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
            // If the config flag is off or the user is already externally logged in, the app runs
            // without showing a dialog.
            if (ConfigUnits.getBoolean(helper, "displayExternalLoginOnStartUp")) {
                if (!Settings.get().getBoolean("externallyLoggedIn")) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    ExternalLoginDialogFragment externalLoginDialogFragment = new ExternalLoginDialogFragment();
                    externalLoginDialogFragment.setListener(new LoginInterface() {
                        @Override
                        public void onSuccess(int errorCode) {
                            // The setting is written only on success, so a cancelled external
                            // login is offered again on the next launch.
                            Settings.get().putBoolean("externallyLoggedIn", true);
                            runApp();
                        }

                        @Override
                        public void onCancel() {
                            runApp();
                        }
                    });
                    // While paused, the new dialog is discarded; onResume calls this method again,
                    // which builds a fresh one.
                    if (!isActive) {
                        externalLoginPaused = true;
                        return;
                    }

                    externalLoginPaused = false;
                    externalLoginDialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                } else {
                    runApp();
                }
            } else {
                runApp();
            }
        } finally {
            // Released in finally, so the early return for a paused activity still releases the
            // helper.
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

    private void showLocalLoginDialog() {
        SQLiteDataHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
            if (ConfigUnits.getBoolean(helper, "useGenericCode")) {
                if (!Settings.get().getBoolean("loggedIn")) {
                    GenericLoginDialogFragment loginDialogFragment = GenericLoginDialogFragment.newInstance();
                    loginDialogFragment.setListener(new GenericLoginDialogFragment.OnLoginListener() {
                        @Override
                        public void onSuccess() {
                            Settings.get().putBoolean("loggedIn", true);
                            // Passing the generic-code login moves on to the external login step.
                            showExternalLoginDialog();
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the generic-code login closes the splash screen without
                            // opening the main screen.
                            finish();
                        }
                    });
                    if (!isActive) {
                        localLoginPaused = true;
                        return;
                    }

                    localLoginPaused = false;
                    loginDialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                } else {
                    showExternalLoginDialog();
                }
            } else {
                showExternalLoginDialog();
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

    private void runApp() {
        new GetLFTask(this, false) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Opens the main screen whatever the task returned.
                goToMain();
            }
        }.execute();


    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void sendStatistics() {
        try {
            // The key carries the version name, so statistics go out once per version; for version
            // "1.0" the key is "statistic_send1.0".
            final String key = "statistic_send" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (Network.isNetworkAvailable(this) && !Settings.get().getBoolean(key)) {
                StatisticTask statisticTask = new StatisticTask(this) {
                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        if (aBoolean) {
                            // Marked sent only on success, so a failed or offline attempt is
                            // retried on a later launch.
                            Settings.get().putBoolean(key, true);
                        }
                    }
                };
                statisticTask.execute();
            }
        } catch (Exception ex) {
            // Any error, including an unknown package name from getPackageInfo, is printed and
            // skipped so startup goes on without statistics.
            ex.printStackTrace();
        }


    }
}
