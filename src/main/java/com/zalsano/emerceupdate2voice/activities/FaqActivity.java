/*
 * Shows the FAQ list as the only page of a view pager, with the pager's title strip hidden.
 * onCreate first sets the title (the intent extra, else the configured title for 36) and calls
 * closeAllSections on the database helper, then releases the helper. A data update makes the list
 * fragment refresh itself.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.FaqListFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

import java.util.ArrayList;

public class FaqActivity extends BaseActivity {
    private FaqListFragment fullFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capacity 1 matches the single fragment added below.
        ArrayList<BaseFragment> fragments = new ArrayList<>(1);
        String titleExtra = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = this.getHelperInternal(this);
        try {
            this.setTitle(TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(36, helper) : titleExtra);
            helper.closeAllSections();
        } finally {
            if (helper != null) {
                this.releaseHelperInternal();
            }
        }

        // Setup pager
        this.fullFragment = new FaqListFragment();
        fragments.add(this.fullFragment);
        ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
        pager.setAdapter(new FragmentPageAdapter(this.getSupportFragmentManager(),
                fragments));
        this.findViewById(R.id.titles).setVisibility(View.GONE);//лейбы нам тут не нужны
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // The fragment field is set in onCreate; forwarding is skipped while it is null.
        if (this.fullFragment != null) {
            this.fullFragment.update();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

}
