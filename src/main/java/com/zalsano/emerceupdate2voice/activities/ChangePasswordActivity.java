/*
 * Lets the signed-in user change their password. It loads the title and accent colour from the
 * local database and styles the three inputs with that colour. On save it checks the network,
 * validates the fields locally, then sends the old and new password in a background task.
 * checkFields stops at the first rule that fails, and showError puts the message on the field's
 * enclosing TextInputLayout, focuses the field and opens the keyboard. On success a snackbar
 * confirms the change and the screen goes back.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.ChangePasswordTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ChangePasswordActivity extends BaseActivity {

    private InputMethodManager inputMethodManager;
    private TextInputEditText oldPassword, newPassword, configPassword;
    private int interactiveColor;

    @Override
    public int getContentViewId() {
        return R.layout.change_password_activity;
    }

    @Override
    public boolean hideKeyboard() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String argTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Falls back to a title read from the local database when the intent carries no title
            // or an empty one.
            setTitle(TextUtils.isEmpty(argTitle) ? LFUtils.getTitle(64, helper) : argTitle);

            // The same colour is applied to all three inputs below, so it is read while the helper
            // is still held.
            interactiveColor = LFUtils.getInteractiveColor(helper);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        oldPassword = (TextInputEditText) findViewById(R.id.old_password);
        newPassword = (TextInputEditText) findViewById(R.id.new_password);
        configPassword = (TextInputEditText) findViewById(R.id.confirm_password);
        inputMethodManager = (InputMethodManager) this.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        Button saveButton = (Button) findViewById(R.id.save_password);
        saveButton.setOnClickListener(onClickListener);
        // Clearing the transformation method stops the button from showing its label in all caps,
        // and the default typeface replaces the button style's font.
        saveButton.setTransformationMethod(null);
        saveButton.setTypeface(Typeface.DEFAULT);
        ViewUtils.initEditText(oldPassword, interactiveColor);
        ViewUtils.initEditText(newPassword, interactiveColor);
        ViewUtils.initEditText(configPassword, interactiveColor);
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Connectivity is checked before validation, so while offline only the snackbar
            // appears and no field errors are shown.
            if(!Network.isNetworkAvailable(ChangePasswordActivity.this)) {
                CancelableSnackBar.make(getView(), ChangePasswordActivity.this,
                        R.string.network_unavailable, 0).show();
            } else if(checkFields()) {
                final CustomProgressDialog progress = new CustomProgressDialog(ChangePasswordActivity.this);
                progress.setCancelable(false);
                SQLiteDataHelper helper = getHelperInternal(ChangePasswordActivity.this);
                try {
                    // Only the old and new passwords are sent; the confirmation field is used
                    // solely for the local equality check.
                    new ChangePasswordTask(ChangePasswordActivity.this,
                            "https://api.backend.example/meetandmatchsecure.svc/password/update",
                            oldPassword.getText().toString(),
                            newPassword.getText().toString()){
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            progress.dismiss();
                            // On a false result nothing more happens here and the form stays open
                            // for another try.
                            if(result) {
                                CancelableSnackBar.make(getView(), ChangePasswordActivity.this,
                                        R.string.password_change_success, 0).show();
                                onBackPressed();
                            }
                        }
                    }.execute();
                } finally {
                    if (helper != null) {
                        releaseHelperInternal();
                    }
                }
            }
        }
    };

    /**
     * check, is input right or no
     * @return true if all fields are valid
     */
    private boolean checkFields() {
        ((TextInputLayout) oldPassword.getParent().getParent()).setErrorEnabled(false);
        ((TextInputLayout) newPassword.getParent().getParent()).setErrorEnabled(false);
        ((TextInputLayout) configPassword.getParent().getParent()).setErrorEnabled(false);
        // Errors from an earlier attempt were cleared above, so at most one message shows. Rules
        // are tried in this order: empty old password, new password too short, no capital, no
        // lowercase, no digit, a character that is not a letter or digit, confirmation mismatch,
        // new equal to old.
        if(TextUtils.isEmpty(oldPassword.getText().toString())) {
            showError(oldPassword, R.string.error_empty_field);
            return false;
        } else {
            String newPasswordString = newPassword.getText().toString();
            // Length counts UTF-16 chars, so "Abc12345" at exactly 8 passes this rule.
            if (newPasswordString.length() < 8) {
                showError(newPassword, R.string.error_at_list_8_symbols);
                return false;
            }

            // find() needs only one match anywhere in the string, unlike matches(), which would
            // need the whole string to match.
            if (!ViewUtils.CAPITAL_LETTERS_PATTERN.matcher(newPasswordString).find()) {
                showError(newPassword, R.string.error_1_capital_letter);
                return false;
            }

            if (!ViewUtils.SMALL_LETTERS_PATTERN.matcher(newPasswordString).find()) {
                showError(newPassword, R.string.error_1_small_letter);
                return false;
            }

            if (!ViewUtils.DIGITS_PATTERN.matcher(newPasswordString).find()) {
                showError(newPassword, R.string.error_1_digit);
                return false;
            }

            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so "Pässwort1"
            // passes while "Abcdefg1!" fails at the '!'.
            for (int i = 0; i < newPasswordString.length(); i++) {
                if (!Character.isLetterOrDigit(newPasswordString.charAt(i))) {
                    showError(newPassword, R.string.error_only_digit_or_letters);
                    return false;
                }
            }
        }
        // This runs only after the new password has passed its own rules, and the error goes on
        // the confirmation field.
        if(!newPassword.getText().toString().equals(configPassword.getText().toString())) {
            showError(configPassword, R.string.passwords_are_different);
            return false;
        }
        // Example: old and new both "Abcdefg1" pass every earlier rule but are rejected here, with
        // the error shown on the new field.
        if(oldPassword.getText().toString().equals(newPassword.getText().toString())) {
            showError(newPassword, R.string.error_passwords_match);
            return false;
        }
        return true;
    }

    /**
     * show error
     * @param etInput EditText
     * @param errorStringId String id of error
     */
    private void showError(EditText etInput, int errorStringId) {
        ((TextInputLayout) etInput.getParent().getParent()).setError(getString(errorStringId));
        // Focusing first lets the keyboard open on the field that holds the error, so the user can
        // correct it straight away.
        etInput.requestFocus();
        inputMethodManager.showSoftInput(etInput, 0);
    }

}
