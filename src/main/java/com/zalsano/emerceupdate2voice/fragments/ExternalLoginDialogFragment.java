/*
 * Runs the sign-in dialog for an existing account. A tap on log in checks the two fields and the
 * network, then starts ExternalLoginTask; its onPostExecute either shows an error or calls
 * loggedIn(). loggedIn() is also reached when the registration screen, started with
 * REQUEST_REGISTER, comes back with RESULT_OK. It records the external login, starts the user data
 * loader, closes the dialog and reports the current user id. Cancelling with the Cancel button or
 * the back key reaches onCancel, which reports the cancel; both reports go to the listener given
 * through setListener, and nothing is reported when none was set.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.RegisterActivity;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.loaders.UserRelatedDataLoader;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.ExternalLoginTask;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

/**
 * Login dialog for an existing account: email and password are checked by the backend, which on
 * success stores the user (current_user_id, user_token); the dialog then marks the external login
 * (externallyLoggedIn) and starts loading the user's data (UserRelatedDataLoader). The listener
 * gets the user's id, or the cancel when the dialog is cancelled. A user without an account opens
 * the registration form from here; a form that comes back RESULT_OK has signed the new user in.
 */
public class ExternalLoginDialogFragment extends AppCompatDialogFragment {

    /**
     * Request code sent with the registration screen and matched again in onActivityResult.
     */
    private static final int REQUEST_REGISTER = 1;

    private LoginInterface listener;
    private EditText email;
    private EditText password;
    private TextView error;
    private View logIn;

    public void setListener(LoginInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog without a title bar; 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_external_login_dialog, container, false);
        email = (EditText) view.findViewById(R.id.email);
        password = (EditText) view.findViewById(R.id.password);
        error = (TextView) view.findViewById(R.id.error);
        logIn = view.findViewById(R.id.log_in);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), RegisterActivity.class), REQUEST_REGISTER);
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel() rather than dismiss() so that onCancel runs and the listener hears
                // of it.
                getDialog().cancel();
            }
        });
        // Only the Cancel button or the back key can cancel; a stray tap beside the dialog does
        // nothing.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    private void logIn() {
        String emailText = email.getText().toString().trim();
        String passwordText = password.getText().toString();
        if (TextUtils.isEmpty(emailText) || TextUtils.isEmpty(passwordText)) {
            showError(getString(R.string.error_empty_field));
            return;
        }
        if (!Network.isNetworkAvailable(getActivity())) {
            showError(getString(R.string.network_unavailable));
            return;
        }
        // Disabled while the task runs so a second tap cannot start a parallel login; it is
        // enabled again once the result arrives.
        logIn.setEnabled(false);
        new ExternalLoginTask(getActivity(), emailText, passwordText) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // A dialog cancelled or closed while the login ran has already told its listener.
                if (!isAdded()) {
                    return;
                }
                logIn.setEnabled(true);
                if (success) {
                    loggedIn();
                } else {
                    showError(getString(R.string.external_login_failed));
                }
            }
        }.execute();
    }

    private void loggedIn() {
        // The flag is stored before the loader starts and before the listener is told.
        Settings.get().putBoolean("externallyLoggedIn", true);
        // Passes the application context, so the load does not hold on to this screen.
        UserRelatedDataLoader.getInstance().startLoading(getActivity().getApplicationContext(), false);
        dismiss();
        if (listener != null) {
            listener.onSuccess(UsersUtils.getCurrentUserId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving the registration screen with back, leaves the dialog
        // open for another try.
        if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_OK) {
            loggedIn();
        }
    }

    private void showError(String text) {
        error.setText(text);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }
}
