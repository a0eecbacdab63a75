/*
 * Shows a cancelable dialog asking the user to turn Bluetooth on, then always closes itself
 * whatever the choice. Confirming switches Bluetooth on through ViewUtils and reports RESULT_OK to
 * the caller. Declining writes a settings flag before closing. Choosing "not now", pressing back
 * or tapping outside just finishes. The screen has no action bar and forbids cross navigation, so
 * it serves only as a host for the dialog.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;

public class AskBtOnActivity extends BaseActivity {

    private static final int REQUEST_ENABLE_BT = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this).setMessage(R.string.dialog_turn_on_bluetooth_message)
                .setCancelable(true).setNegativeButton(R.string.dialog_turn_on_bluetooth_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes true under this key; no other button and no cancel path touches
                        // the key.
                        Settings.get().putBoolean("user_denied_ask_turn_on_bluetooth", true);
                        AskBtOnActivity.this.finish();
                    }
                }).setPositiveButton(R.string.dialog_turn_on_bluetooth_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewUtils.setBluetoothStatus(true);
                        // Only this path sets RESULT_OK; every other exit leaves Android's default
                        // canceled result, so the caller can tell the user agreed.
                        setResult(RESULT_OK);
                        AskBtOnActivity.this.finish();
                    }
                }).setNeutralButton(R.string.dialog_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AskBtOnActivity.this.finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AskBtOnActivity.this.finish();
            }
        }).create().show();
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
