/*
 * Shows a user's bucket goals in two swipeable tabs, ongoing and completed, each a BucketsFragment
 * built for the same user id and ownership flag. Selecting a tab moves the pager and refreshes
 * that page only if it was marked stale. updateFragments marks every page stale, then clears the
 * flag for the visible page and refreshes it at once, so hidden pages reload when they are next
 * shown. When the list is the viewer's own, an add button opens the details screen for a result.
 * Any returned result refreshes the pages, and an updated or removed result also checks in the
 * background that the user still exists, closing the screen if not.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.BucketsFragment;
import com.zalsano.emerceupdate2voice.interfaces.UpdateFragmentsInterface;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.AsyncTaskCompat;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;

import java.util.ArrayList;

public class BucketsActivity extends BaseActivity implements UpdateFragmentsInterface {

    public static final String USER_ID = "user_id";
    public static final String ARG_MY_BUCKETS = "my_buckets";

    private final int ON_GOING = 0, COMPLETED = 1;

    private ViewPager viewPager;
    private ArrayList<BaseFragment> fragments;
    private TabLayout tabs;
    private int userId;
    private String title;
    /**
     * Declared before the flag array, so it already holds 2 when that array is sized; it must
     * match the number of pages added in onCreate, because the flags are indexed by tab position.
     */
    private int countOfFragments = 2;
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];
    private boolean isMyBuckets = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String argTitle = getIntent().getStringExtra("title");

        // Yields -1 when the extra is absent; onPerformDiffUpdatedResult treats -1 as a user that
        // does not exist.
        userId = getIntent().getIntExtra(USER_ID, -1);
        setIsNeedUpdateFragments(false);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Falls back to a title read from the local database when the intent carries no title
            // or an empty one.
            title = TextUtils.isEmpty(argTitle) ? LFUtils.getTitle(65, helper) : argTitle;

            setTitle(title);
            // The list counts as the viewer's own if the id matches the signed-in user or the
            // caller passes ARG_MY_BUCKETS as true; this decides whether the add button appears
            // and is handed to both fragments.
            isMyBuckets = UsersUtils.getCurrentUserId() == userId || getIntent().getBooleanExtra(ARG_MY_BUCKETS, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        fragments = new ArrayList<BaseFragment>();
        // Insertion order fixes the positions: 0 is ongoing and 1 is completed. The tabs added
        // below and the stale flags rely on the same indices.
        fragments.add(new BucketsFragment().setMode(BucketsFragment.Mode.ON_GOING, userId, isMyBuckets));
        fragments.add(new BucketsFragment().setMode(BucketsFragment.Mode.COMPLETED, userId, isMyBuckets));
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));
        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_ongoing));
        tabs.addTab(tabs.newTab().setText(R.string.tab_completed));
        LFUtils.prepareTabsView(this, tabs, 0);
        // Pager swipes select the matching tab, and tab taps move the pager through tabsListener,
        // so the lazy refresh in onTabSelected runs whichever way the page changes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);
        if(isMyBuckets) {
            Button addNewGoal = (Button) findViewById(R.id.add_new_goal);
            addNewGoal.setVisibility(View.VISIBLE);
            addNewGoal.setOnClickListener(onClickListener);
        }
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
            if(isNeedUpdateFragments[position]) {
                // The flag is cleared before refreshing, so selecting the tab again does not
                // reload it until updateFragments marks it stale once more.
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getContentViewId() {
        return R.layout.buckets_activity;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.add_new_goal) {

                if(!Network.isNetworkAvailable(BucketsActivity.this)) {
                    CancelableSnackBar.make(getView(), BucketsActivity.this, R.string.network_unavailable, 0).show();
                } else {
                    startActivityForResult(new Intent(BucketsActivity.this, BucketDetailsActivity.class)
                            .putExtra("title", getIntent().getStringExtra("title")), REQUEST_DETAILS);
                }

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every returned result, whatever the request or result code, so the visible page
        // always reloads after the details screen closes.
        updateFragments();

        if(isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    private void setIsNeedUpdateFragments(boolean is) {
        for(int i = 0 ; i < countOfFragments ; i++) {
            isNeedUpdateFragments[i] = is;
        }
    }

    private void updateFragment(int position) {
        // Both pages are BucketsFragment instances, so the cast holds for positions 0 and 1.
        BucketsFragment fragment = (BucketsFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position);
        fragment.update();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread, and an id of -1 is reported as missing without a
                // lookup.
                return userId != -1 && UsersUtils.checkUserExist(BucketsActivity.this, userId);
            }

            @Override
            protected void onPostExecute(Boolean exists) {
                super.onPostExecute(exists);
                // If the user is gone, the result is marked as removed for the caller and this
                // screen closes, since its list no longer applies.
                if(!exists) {
                    setResultRemoved();
                    finish();
                }
            }
        }.safeExecute();
    }

    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        // Example: on tab 1 the flags become {true, false}, page 1 reloads now, and page 0 reloads
        // the next time its tab is selected.
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }


}
