/*
 * Shows an alert dialog whose title, message and positive button label come from intent extras.
 * The activity exists only to host the dialog and finishes when the dialog is confirmed or
 * cancelled.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalsano.emerceupdate2voice.R;

public class DialogActivity extends BaseActivity {

    public static final String ARG_MESSAGE = "message";

    public static final String ARG_TITLE = "title";

    public static final String ARG_POSITIVE_BUTTON = "positiveButton";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras that are absent from the intent come back as null.
        String title = getIntent().getStringExtra(ARG_TITLE);
        String message = getIntent().getStringExtra(ARG_MESSAGE);
        String positiveButton = getIntent().getStringExtra(ARG_POSITIVE_BUTTON);

        // Both the positive button and cancellation (setCancelable allows back to cancel) finish
        // the activity, so it never lingers without its dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        }).create().show();
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }
}
