/*
 * A bottom-anchored dialog asks for an event code and reports the outcome through a Listener. In
 * check-only mode it compares the typed text with the code passed in. Otherwise it needs a network
 * connection and at least three characters, and it looks the code up among locally stored events.
 * When no local event or content page matches, it fetches the private event from the server. That
 * path may first register for push notifications, then runs a diff update and an event list
 * refresh, and reports login only after both succeed.
 */
package com.zalsano.emerceupdate2voice.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.EventModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.DiffUpdateTask;
import com.zalsano.emerceupdate2voice.tasks.RegisterUserNotifications;
import com.zalsano.emerceupdate2voice.tasks.UpdateEventsListTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class PrivateEventLoginDialog extends ProgressDialog {
    private String code;
    private CustomProgressDialog dialog;
    private EditText editText;
    private Listener listener;
    private Button logIn;
    private boolean checkCodeOnly;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header:
                // Tapping the header closes the dialog with dismiss, which does not fire the
                // cancel listener, so listener.cancel is not called on this path.
                case R.id.header_icon:
                    dismiss();
                    break;

                case R.id.log_in:
                    if (checkCodeOnly) {
                        String dialogCode = editText.getText().toString();
                        // Check-only mode accepts only an exact match with the constructor's code
                        // and reports event id 0. This branch does not dismiss the dialog itself.
                        if (!TextUtils.isEmpty(dialogCode) && code.equals(dialogCode)) {
                            listener.login(0, code);
                        } else {
                            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.event_public_fail, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        if (Network.isNetworkAvailable(getContext())) {
                            String code = editText.getText().toString();
                            // Codes shorter than three characters are rejected before any database
                            // or network work; for example, "ab" shows the more-symbols message.
                            if (code.length() >= 3) {
                                SQLiteDataHelper mDbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                                try {
                                    List<EventModel> eventModels = mDbHelper.getEventsDAO().queryForEq("code", code);
                                    // A local event matches only through its first content page. A
                                    // visible page logs in at once with that page's event id, and
                                    // a hidden one is refused.
                                    if (eventModels != null && eventModels.size() != 0) {
                                        List<ContentPageModel> pageModels = mDbHelper.getContentPagesDAO().queryForEq("eventId", eventModels.get(0).getId());
                                        if (pageModels != null && pageModels.size() != 0) {
                                            if (pageModels.get(0).isVisible()) {
                                                listener.login(pageModels.get(0).getEventId(), code);
                                                dismiss();
                                            } else {
                                                CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.event_public_fail, Snackbar.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // With no content page here, or no local event below,
                                            // the code is tried against the server instead.
                                            privateLogin(code);
                                        }
                                    } else {
                                        privateLogin(code);
                                    }
                                } finally {
                                    if (mDbHelper != null) {
                                        OpenHelperManager.releaseHelper();
                                    }
                                }
                            } else {
                                CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.more_symbols, Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), getContext().getString(R.string.network_unavailable), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Fields are assigned before init because init calls show(), which runs onCreate and wires the
     * views during this constructor.
     */
    public PrivateEventLoginDialog(Context context, int theme, Listener listener, String code, boolean checkCodeOnly) {
        super(context, theme);
        this.listener = listener;
        this.code = code;
        this.checkCodeOnly = checkCodeOnly;
        init();
    }

    private void init() {
        show();
        Window window = getWindow();
        // Clearing these flags lets the window take focus and receive the soft keyboard, and the
        // visible input state opens the keyboard for the code field.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // Only a real cancel, such as the back key while the dialog is cancelable, reaches the
        // listener; plain dismiss calls do not.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.cancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_private_event_login);
        logIn = (Button) findViewById(R.id.log_in);
        logIn.setOnClickListener(onClickListener);
        findViewById(R.id.header).setOnClickListener(onClickListener);
        findViewById(R.id.header_icon).setOnClickListener(onClickListener);
        editText = (EditText) findViewById(R.id.code);
    }

    private void privateLogin(String code) {
        // The code is stored in the field because getData and its callbacks read it from there.
        this.code = code;
        dialog = new CustomProgressDialog(getContext());
        dialog.setCancelable(false);
        SQLiteDataHelper mDbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Without a stored push registration id, registration runs first and the update starts
            // from its completion callback, whatever its result. Otherwise the update starts at
            // once.
            if (TextUtils.isEmpty(Settings.get().getString("GCM regId"))) {
                new RegisterUserNotifications(getContext()) {

                    @Override
                    protected void onPostExecute(Boolean result) {
                        getData();

                    }
                }.execute();
            } else {
                getData();
            }
        } finally {
            if (mDbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private void getData() {
        new DiffUpdateTask(getContext(),
                DiffUpdateTask.Mode.PRIVATE_EVENT, code, false) {

            @Override
            protected void onPostExecute(UpdateResult result) {
                super.onPostExecute(result);
                // On success the event list is refreshed before login is reported, and login and
                // dismiss happen only if that refresh returns true.
                if (result.isSuccess()) {
                    final int eventId = result.getEventId();
                    new UpdateEventsListTask(getContext(), true) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                PrivateEventLoginDialog.this.listener.login(eventId, PrivateEventLoginDialog.this.code);
                                PrivateEventLoginDialog.this.dismiss();
                            }
                        }
                    }.execute();
                } else {
                    CancelableSnackBar.make(PrivateEventLoginDialog.this.getWindow().getDecorView(), getContext(), R.string.key_fail, Snackbar.LENGTH_SHORT).show();
                }
                // The progress dialog closes as soon as the diff update finishes, on success or
                // failure, before the event list refresh completes.
                PrivateEventLoginDialog.this.dialog.dismiss();
            }
        }.execute();
    }

    /**
     * Callbacks to the opener: cancel when the dialog is cancelled, and login with the event id
     * and code once a code is accepted.
     */
    public interface Listener {
        void cancel();

        void login(int eventId, String code);
    }
}
