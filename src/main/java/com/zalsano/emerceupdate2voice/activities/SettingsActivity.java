/*
 * Shows two settings, the app language and push notifications. The language dialog lists each code
 * in Global.AVAILABLE_LANGUAGES by its own-language name. A new choice updates
 * Global.currentLanguage and the stored setting, reports the language to the server and returns to
 * MainActivity. The notification switch registers or unregisters the user through background
 * tasks, and enabling also registers every downloaded event. The stored "notifications_enabled"
 * flag changes only after a successful result. The switch is turned back when there is no network
 * or when the task fails.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.RegisterEventNotifications;
import com.zalsano.emerceupdate2voice.tasks.RegisterUserNotifications;
import com.zalsano.emerceupdate2voice.tasks.UnRegisterUserNotifications;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;

import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    private TextView languageSwitcher;
    private Switch notificationsSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String title = getIntent().getStringExtra("title");

        final SQLiteDataHelper helperInternal = getHelperInternal(this);
        try {
            // The title comes from the intent's "title" extra, or from LFUtils.getTitle(50, ...)
            // when that extra is absent or empty.
            setTitle(TextUtils.isEmpty(title)
                    ? LFUtils.getTitle(50, helperInternal)
                    : title);
        } finally {
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }

        languageSwitcher = (TextView) findViewById(R.id.language_switcher);
        setLanguageToView();
        languageSwitcher.setOnClickListener(languageSwitcherListener);
        findViewById(R.id.language_switcher_header).setOnClickListener(languageSwitcherListener);

        // With only one language there is nothing to choose, so the whole language row is hidden.
        if (Global.AVAILABLE_LANGUAGES.size() == 1) {
            ((View) findViewById(R.id.language_switcher_header).getParent()).setVisibility(View.GONE);
        }

        notificationsSwitcher = (Switch) findViewById(R.id.notifications_switcher);

        notificationsSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In onClick, isChecked already holds the state after the toggle. When there is no
                // network it is flipped back and nothing else happens.
                final boolean switchState = notificationsSwitcher.isChecked();
                if (!Network.isNetworkAvailable(SettingsActivity.this)) {
                    CancelableSnackBar.make(getView(), SettingsActivity.this, R.string.network_unavailable, 0).show();
                    notificationsSwitcher.setChecked(!switchState);
                    return;
                }
                SQLiteDataHelper helperInternal = getHelperInternal(SettingsActivity.this);
                try {
                    if (switchState) {
                        // Not cancelable, so the user waits until the task result dismisses it.
                        final CustomProgressDialog dialog = new CustomProgressDialog(SettingsActivity.this);
                        dialog.setCancelable(false);
                        new RegisterUserNotifications(SettingsActivity.this) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                // On failure the switch goes back off, the dialog closes and the
                                // stored flag is left unchanged.
                                if (!aBoolean) {
                                    notificationsSwitcher.setChecked(false);
                                    dialog.dismiss();
                                    return;
                                }

                                SQLiteDataHelper helperInternal = getHelperInternal(SettingsActivity.this);
                                try {
                                    // Selects every event whose isDownload column is true. Each
                                    // one is registered for notifications in turn.
                                    final List<EventModel> events = helperInternal.getEventsDAO().queryBuilder().where().in("isDownload", true).query();

                                    if (events != null && events.size() > 0) {
                                        int counter = 0;
                                        for (final EventModel event : events) {
                                            // Ties the dialog's dismissal to the task for the last
                                            // event in the list. The other tasks run on their own
                                            // and do not close it.
                                            final boolean isLast = counter == events.size() - 1;
                                            new RegisterEventNotifications(SettingsActivity.this, RegisterEventNotifications.Mode.SET, event.getCode()) {
                                                @Override
                                                protected void onPostExecute(Boolean aBoolean) {
                                                    super.onPostExecute(aBoolean);
                                                    if (isLast) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }.execute();

                                            counter++;
                                        }
                                    } else {
                                        // With no downloaded events, the dialog closes at once.
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    // A failed query closes the dialog and prints the error. The
                                    // flag below is still stored, because registering the user
                                    // succeeded.
                                    dialog.dismiss();
                                    e.printStackTrace();
                                } finally {
                                    if (helperInternal != null) {
                                        releaseHelperInternal();
                                    }
                                }
                                // Reached after a successful user registration, whether or not the
                                // events could be queried.
                                Settings.get().putBoolean("notifications_enabled", true);
                                notificationsSwitcher.setChecked(true);
                            }
                        }.execute();
                    } else {
                        final int userId = UsersUtils.getCurrentUserId();

                        final CustomProgressDialog dialog = new CustomProgressDialog(SettingsActivity.this);
                        dialog.setCancelable(false);

                        new UnRegisterUserNotifications(SettingsActivity.this, userId, true, false) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                // On success the flag is stored as false. On failure the switch
                                // turns back on and the stored flag is left unchanged.
                                if (aBoolean) {
                                    Settings.get().putBoolean("notifications_enabled", false);
                                    notificationsSwitcher.setChecked(false);
                                } else {
                                    notificationsSwitcher.setChecked(true);
                                }
                                dialog.dismiss();
                            }
                        }.execute();
                    }
                } finally {
                    if (helperInternal != null) {
                        releaseHelperInternal();
                    }
                }
            }
        });

        // Defaults to on when nothing is stored. setChecked changes the state without firing the
        // click listener, so no task starts here.
        notificationsSwitcher.setChecked(Settings.get().getBoolean("notifications_enabled", true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.regular_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    private View.OnClickListener languageSwitcherListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.settings_select_language_title);
            // Stays -1 when the current language is not in the list, so no item is preselected.
            int index = -1;

            final String[] languages = new String[Global.AVAILABLE_LANGUAGES.size()];
            for (int i = 0; i < Global.AVAILABLE_LANGUAGES.size(); i++) {
                languages[i] = getLocaleTitle(Global.AVAILABLE_LANGUAGES.get(i));
                if (Global.AVAILABLE_LANGUAGES.get(i).equalsIgnoreCase(Global.currentLanguage)) {
                    index = i;
                }
            }

            final int checkedItem = index;
            builder.setSingleChoiceItems(languages, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing the language already in use does nothing and leaves the dialog
                    // open.
                    if (which != checkedItem) {
                        final String code = Global.AVAILABLE_LANGUAGES.get(which);
                        Global.currentLanguage = code;
                        setLanguageToView();
                        Settings.get().putString("app_language", code);
                        dialog.dismiss();

                        ViewUtils.checkAndSendCurrentLanguageToServer(SettingsActivity.this, code);

                        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
                        // MainActivity, and finish closes this screen.
                        startActivity(new Intent(SettingsActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    };

    private void setLanguageToView() {
        languageSwitcher.setText(getLocaleTitle(Global.currentLanguage));
    }

    /**
     * Returns the locale's display name written in that same language, with the first letter
     * upper-case and the rest lower-case, e.g. "en" gives "English".
     */
    private String getLocaleTitle(String locale) {
        final Locale loc = new Locale(locale);
        final String title = loc.getDisplayName(loc);
        return String.format("%s%s", title.substring(0, 1).toUpperCase(), title.substring(1).toLowerCase());
    }

    @Override
    public int getContentViewId() {
        return R.layout.settings_activity;
    }
}
