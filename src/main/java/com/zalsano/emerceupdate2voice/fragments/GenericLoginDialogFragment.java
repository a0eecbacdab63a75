/*
 * Runs the dialog that asks for the shared access code. checkCode() turns away an empty code or a
 * missing network on the spot, and otherwise runs CheckGenericCodeTask. An accepted code closes
 * the dialog and calls onSuccess; a refused one shows an error and enables the button again.
 * Cancelling with the Cancel button or the back key reaches onCancel, which passes the cancel on
 * to the listener set through setListener.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.DialogInterface;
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
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.CheckGenericCodeTask;

/**
 * Asks for the app's generic access code and lets the user in once the backend accepts it; a
 * refused code is shown as an error and the dialog stays.
 */
public class GenericLoginDialogFragment extends AppCompatDialogFragment {

    /**
     * Told when the code was accepted, or when the dialog was cancelled.
     */
    public interface OnLoginListener {
        void onSuccess();

        void onCancel();
    }

    private OnLoginListener listener;
    private EditText code;
    private TextView error;
    private View logIn;

    /**
     * The dialog takes no arguments, so a plain new instance is all it needs.
     */
    public static GenericLoginDialogFragment newInstance() {
        return new GenericLoginDialogFragment();
    }

    public void setListener(OnLoginListener listener) {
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
        View view = inflater.inflate(R.layout.fragment_generic_login_dialog, container, false);
        code = (EditText) view.findViewById(R.id.code);
        error = (TextView) view.findViewById(R.id.error);
        logIn = view.findViewById(R.id.log_in);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCode();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel() instead of dismiss() so that onCancel runs and reports the cancel
                // to the listener.
                getDialog().cancel();
            }
        });
        // A tap outside does not cancel, so the user has to choose log in or Cancel.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    private void checkCode() {
        // Surrounding spaces are stripped, so a code made only of spaces counts as empty.
        String codeText = code.getText().toString().trim();
        if (TextUtils.isEmpty(codeText)) {
            showError(getString(R.string.error_empty_field));
            return;
        }
        if (!Network.isNetworkAvailable(getActivity())) {
            showError(getString(R.string.network_unavailable));
            return;
        }
        // Blocks a second check while one is still running.
        logIn.setEnabled(false);
        new CheckGenericCodeTask(getActivity(), codeText) {
            @Override
            protected void onPostExecute(Boolean accepted) {
                super.onPostExecute(accepted);
                // A dialog cancelled or closed while the code was checked has already told its
                // listener.
                if (!isAdded()) {
                    return;
                }
                logIn.setEnabled(true);
                if (accepted) {
                    // The dialog is closed before onSuccess runs, so the listener finds it already
                    // gone.
                    dismiss();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    showError(getString(R.string.generic_login_failed));
                }
            }
        }.execute();
    }

    private void showError(String text) {
        error.setText(text);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Without a listener the cancel is simply dropped.
        if (listener != null) {
            listener.onCancel();
        }
    }
}
