/*
 * Shows a notification's content, built from the intent's mode, title, url and contentPageId
 * extras, without an action bar. Mode 1001 keeps the screen open until the cancel listener fires
 * and backs out; any other mode backs out right after showInfo returns.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.utils.NotificationsUnits;

public class NotificationActivity extends BaseActivity {

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing "mode" or "contentPageId" extras default to -1.
        final int actionType = getIntent().getIntExtra("mode", -1);
        final String title = getIntent().getStringExtra("title");
        final String url = getIntent().getStringExtra("url");
        final int contentPageId = getIntent().getIntExtra("contentPageId", -1);

        NotificationsUnits.showInfo(this, actionType, title, url, contentPageId, cancelListener);

        if (actionType != 1001) {
            onBackPressed();
        }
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
