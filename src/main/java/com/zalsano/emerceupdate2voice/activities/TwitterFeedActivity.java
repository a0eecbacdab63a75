package com.zalsano.emerceupdate2voice.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.TwitterFeedFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

/**
 * Twitter module (8): the event's tweet feed in a TwitterFeedFragment, read from the backend's
 * tweets address.
 */
public class TwitterFeedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(8, helper) : title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container,
                TwitterFeedFragment.newInstance(Global.API_URL + "/tweets")).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
