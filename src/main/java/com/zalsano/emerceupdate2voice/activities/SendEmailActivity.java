/*
 * Collects a name, an e-mail address and a message, validates them, and sends them for an item id
 * and action type through SendEmailTask. A successful send shows a confirmation bar and leaves the
 * screen two seconds later; a failed send turns the send button back on. A validation error is
 * shown on the first bad field, which gets focus and the soft keyboard.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.tasks.SendEmailTask;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;

public class SendEmailActivity extends BaseActivity {
	public static final String ARG_ACTION_TYPE = "action_type";
	private int id;
	private int actionType;

	private EditText[] allFields;
	private EditText name;
	private EditText email;
	private EditText message;
	private InputMethodManager inputMethodManager;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final boolean isValid = checkFields();
			if (isValid) {
				// Turned off so a second tap cannot start another send while one is running; a
				// refused send turns it back on.
				findViewById(R.id.send).setClickable(false);
				new SendEmailTask(SendEmailActivity.this, name.getText().toString(), email.getText().toString(),
						message.getText().toString(), id, actionType) {
					@Override
					protected void onPostExecute(Boolean success) {
						super.onPostExecute(success);
						if (success) {
							CancelableSnackBar.make(SendEmailActivity.this.getView(), getContext(),
									R.string.message_sent, -1).show();
							// The delayed back press is wrapped so that an exception raised when
							// it runs is only printed.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										onBackPressed();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, 2000);
						} else {
							findViewById(R.id.send).setClickable(true);
						}
					}
				}.execute();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.send);

		name = (EditText) findViewById(R.id.send_dialog_name);
		email = (EditText) findViewById(R.id.send_dialog_email);
		message = (EditText) findViewById(R.id.send_dialog_message);
		allFields = new EditText[]{name, email, message};

		id = getIntent().getExtras().getInt("id");
		actionType = getIntent().getExtras().getInt(ARG_ACTION_TYPE);

		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		findViewById(R.id.send).setOnClickListener(onClickListener);
	}

	/**
	 * Fields are checked in the order name, e-mail, message, and the first failure stops the
	 * check. The e-mail must also match Patterns.EMAIL_ADDRESS.
	 */
	private boolean checkFields() {
		for (EditText field : allFields) {
			if (field.getText().toString().isEmpty()) {
				showError(field, R.string.error_empty_field);
				return false;
			} else if (field.getId() == email.getId() && !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
				showError(email, R.string.error_incorrect_email);
				return false;
			}
			if (field.getId() == message.getId()) {
				String text = message.getText().toString();
				// The newline count equals the length only when the text is made of line breaks
				// alone; for example, "\n\n" has length 2 and 2 newlines, so such a message counts
				// as empty.
				if (text.length() == text.length() - text.replace("\n", "").length()) {
					showError(message, R.string.error_empty_field);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sets the error text, focuses the field and opens the keyboard for it.
	 */
	private void showError(EditText errorView, int errorStringId) {
		errorView.setError(getString(errorStringId));
		errorView.requestFocus();
		inputMethodManager.showSoftInput(errorView, 0);
	}

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public int getContentViewId() {
		return R.layout.send_email_activity;
	}

	@Override
	protected boolean hideKeyboard() {
		return false;
	}

}
