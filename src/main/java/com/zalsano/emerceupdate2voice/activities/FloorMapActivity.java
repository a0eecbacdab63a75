/*
 * Hosts a FloorMapFragment in top_content_container and passes it the new intents and data-update
 * results that the activity receives. A new fragment is created in each onCreate.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.fragments.FloorMapFragment;

public class FloorMapActivity extends BaseActivity {

    private FloorMapFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.fragment = new FloorMapFragment();
        // replace swaps out any fragment already in the container instead of placing a second map
        // on top of it.
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_content_container, this.fragment).commit();
    }

    // Forwards new intents to the map fragment
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.fragment != null) {
            this.fragment.onNewIntent(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // The field is set in onCreate; the null check skips forwarding while it is unset.
        if (this.fragment != null) {
            this.fragment.onPerformDiffUpdatedResult();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

}
