package com.zalsano.emerceupdate2voice.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ContentListFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

/**
 * Content list module (action types 28, 33, 34, 37, 38): hosts a ContentListFragment for the
 * "action_type" extra; a list of one entry opens that entry at once.
 */
public class ContentListActivity extends BaseActivity {

    private ContentListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int actionType = getIntent().getIntExtra("action_type", 0);
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(actionType, helper) : title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        fragment = new ContentListFragment().setData(actionType, true);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_content_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        if (fragment != null) {
            fragment.update();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
