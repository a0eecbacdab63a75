package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalsano.emerceupdate2voice.R;

/**
 * Opens the dialer with the number from the "phone" extra and closes. The number may come bare or
 * as a whole "tel:" link.
 */
public class MakeCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone = getIntent().getStringExtra("phone");
        startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse(phone.startsWith("tel:") ? phone : "tel:" + phone)));
        finish();
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public boolean isDiffUpdateProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
