/*
 * The title comes from the "title" extra or, when that is empty, from LFUtils.getTitle(64, ...)
 * read through a database helper that is leased only for that call. The fragment is created once
 * in onCreate and kept in a field, so both back presses and diff updates can reach it.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.UserProfileFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

/**
 * Hosts a UserProfileFragment for the "user_id" extra, or for the current user without one (the
 * profile module). Back reports favorite_is_changed with result 10001.
 */
public class UserProfileActivity extends BaseActivity {

    /**
     * Set in onCreate; onBackPressed reads it without a null check, so it must exist before back
     * is handled.
     */
    private UserProfileFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // TextUtils.isEmpty treats null and "" alike, so a missing extra and an empty one both
            // use the stored title.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(64, helper) : title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        fragment = new UserProfileFragment();
        // The default is read when the screen opens, so without "user_id" the profile shown is the
        // one of the user current at that moment.
        fragment.setUserId(getIntent().getIntExtra("user_id", UsersUtils.getCurrentUserId()));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_content_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed, which finishes the activity and
        // delivers it; the caller reads the favourite flag from the extra.
        setResult(REQUEST_DETAILS, new Intent().putExtra(ARG_FAVORITE_IS_CHANGED, fragment.isFavoriteChanged()));
        super.onBackPressed();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Refreshes the profile after the base class has applied a data diff.
        if (fragment != null) {
            fragment.update();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
