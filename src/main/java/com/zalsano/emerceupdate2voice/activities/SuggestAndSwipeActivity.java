/*
 * Shows, for one user, a suggest-and-swipe page and a matches page in a ViewPager with two tabs; a
 * positive user id extra is required, otherwise a message is shown and the activity finishes. A
 * badge on the matches tab shows the count of new matches from the database while the first page
 * is visible; showing the matches page hides it, marks all matches read and broadcasts a badge
 * refresh. Refresh requests for a page that is not on screen are recorded in isNeedUpdateFragments
 * and run when its tab is selected. A receiver registered in onCreate and unregistered in
 * onDestroy reacts to new matches by updating the badge and switching to the matches page.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.adapters.UsersCursorAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.MatchedUsersListFragment;
import com.zalsano.emerceupdate2voice.fragments.SuggestAndSwipeFragment;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserMatchesModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserRatingsModel;
import com.zalsano.emerceupdate2voice.tasks.FetchMMUserRatingsTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.BadgeView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.List;

public class SuggestAndSwipeActivity extends BaseActivity implements
        SuggestAndSwipeFragment.OnCommitSuggestionsListener,
        UsersCursorAdapter.UpdateFragmentListener {

    public static final String ARG_CURRENT_USER_ID = "current_user_id";

    public static final String ARG_START_FROM_MATCHES = "show_matches";

    private static final int N_FRAGMENTS = 2;

    private final int TAB_SUGGEST_AND_SWIPE = 0;
    private final int TAB_MATCHES = 1;

    /**
     * One flag per page, indexed by tab position; set when a refresh is asked for while another
     * page is visible, cleared when that page's tab is selected.
     */
    private boolean[] isNeedUpdateFragments = new boolean[N_FRAGMENTS];

    private ViewPager mViewPager;
    private TabLayout mTabs;
    private BadgeView mMatchesBadge;

    private String commonActivityTitle;

    private int mCurrentUserId;

    private SuggestAndSwipeFragment mSuggestAndSwipeFragment;
    private MatchedUsersListFragment mMatchedUsersListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        // Defaults to -1 when the extra is missing, which the check below rejects.
        mCurrentUserId = i.getIntExtra(ARG_CURRENT_USER_ID, -1);

        // Zero or negative ids are rejected; the early return skips receiver registration, so
        // mMatchedRcvRegged stays false and onDestroy does not unregister.
        if (mCurrentUserId <= 0) {
            CancelableSnackBar.make(getView(), this, "The mandatory arguments ARG_CURRENT_USER_ID is not provided for the Activity",
                    -1)
                    .show();
            finish();
            return;
        }

        commonActivityTitle = i.getStringExtra("title");
        if (TextUtils.isEmpty(commonActivityTitle)) {
            commonActivityTitle = selectActivityTitleFromDB();
        }

        setTitle(commonActivityTitle);

        // All pages start as up to date.
        setIsNeedUpdateFragments(false);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Fragments are added in the order of the TAB_ constants, so a tab position is also an
        // index into this list.
        List<BaseFragment> fragments = new ArrayList<>(N_FRAGMENTS);

        mSuggestAndSwipeFragment = SuggestAndSwipeFragment.newInstance(mCurrentUserId, 5);
        fragments.add(mSuggestAndSwipeFragment);

        mMatchedUsersListFragment = MatchedUsersListFragment.newInstance(mCurrentUserId);
        fragments.add(mMatchedUsersListFragment);

        mViewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

        mTabs = (TabLayout) findViewById(R.id.titles);

        mTabs.addTab(mTabs.newTab().setText(R.string.tab_suggest_and_swipe_proposition));
        mTabs.addTab(mTabs.newTab().setText(R.string.tab_suggest_and_swipe_matches));

        LFUtils.prepareTabsView(this, mTabs, 0);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
        mTabs.addOnTabSelectedListener(tabsListener);

        // The badge is attached to the matches tab's view, taken as child TAB_MATCHES of the
        // TabLayout's first child.
        mMatchesBadge = new BadgeView(this, ((LinearLayout)mTabs.getChildAt(0)).getChildAt(TAB_MATCHES));
        //noinspection deprecation
        mMatchesBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
        mMatchesBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
        mMatchesBadge.setBackgroundResource(R.drawable.badge);
        mMatchesBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        mMatchesBadge.setBadgeMargin((int)getResources().getDimension(R.dimen.badge_tab));

        // When starting on matches, the following updateMatchesBadge sees TAB_MATCHES as current
        // and marks matches read instead of showing a count.
        if (i.getBooleanExtra(ARG_START_FROM_MATCHES, false)) {
            mViewPager.setCurrentItem(TAB_MATCHES);
        }

        updateMatchesBadge();

        // Registered last, after the views the receiver uses exist; the flag lets onDestroy
        // unregister only what was registered.
        registerReceiver(mMatchedUsersReceiver,
                new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "MATCHED_USERS_NOTIFICATION")));
        mMatchedRcvRegged = true;
    }

    /**
     * Falls back to a title stored in the database; the helper is released in the finally block
     * even if the lookup throws.
     */
    private String selectActivityTitleFromDB() {
        String t;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            t = LFUtils.getTitle(55, helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        return t;
    }

    @Override
    public int getContentViewId() {
        return R.layout.layout_suggest_and_swipe;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private boolean mMatchedRcvRegged = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMatchedRcvRegged) {
            unregisterReceiver(mMatchedUsersReceiver);
        }
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            // The pager is moved first so that updateFragment below sees this position as current
            // and refreshes it at once instead of deferring again.
            mViewPager.setCurrentItem(position);

            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // Opening the matches tab hides the badge and marks every match of this user as read.
            if (position == TAB_MATCHES) {
                mMatchesBadge.hide();
                readAllMatches();
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Matches may have arrived while the screen was hidden, so the badge is recomputed on
        // every resume.
        updateMatchesBadge();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data)
                || isResultRemoved(data)) {

            onPerformDiffUpdatedResult();
        } else if (requestCode == REQUEST_DETAILS
                && resultCode == REQUEST_DETAILS) {
            boolean isFavoriteChanged = data.getBooleanExtra("favorite_is_changed", false);
            if (isFavoriteChanged) {
                updateFragments();
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Both pages are refreshed along with the badge, with null checks since these fields are
        // only set once onCreate gets past the user id check.
        if (mSuggestAndSwipeFragment != null)
            mSuggestAndSwipeFragment.update();
        updateMatchesBadge();
        if (mMatchedUsersListFragment != null)
            mMatchedUsersListFragment.update();
    }

    @Override
    public void onCommitted(int count) {
        // Committing at least one suggestion marks the matches page stale; it is refreshed the
        // next time its tab is selected.
        if (count > 0) {
            isNeedUpdateFragments[TAB_MATCHES] = true;
        }
    }

    @Override
    public void onCommitFailed() {

    }

    private BaseFragment getFragment(int pos) {
        return (BaseFragment) ((FragmentPageAdapter) mViewPager.getAdapter()).getItem(pos);
    }

    /**
     * Refreshes now only if the page is visible, otherwise defers. Example: current item 0,
     * updateFragment(1) sets isNeedUpdateFragments[1] to true; selecting tab 1 later clears it and
     * calls update on the matches page.
     */
    private void updateFragment(int position) {
        if (mViewPager.getCurrentItem() == position)
            switch (position) {
                case TAB_SUGGEST_AND_SWIPE:
                    ((SuggestAndSwipeFragment) getFragment(position)).update();
                    break;
                case TAB_MATCHES:
                    ((MatchedUsersListFragment) getFragment(position)).update();
                    break;
            }
        else
            isNeedUpdateFragments[position] = true;
    }

    /**
     * The visible page is refreshed now and the other is flagged for its next selection.
     */
    public void updateAllTabs() {
        for (int i = 0; i < N_FRAGMENTS; i++)
            updateFragment(i);
    }

    private void setIsNeedUpdateFragments(boolean value) {
        for (int i = 0; i < N_FRAGMENTS; i++)
            isNeedUpdateFragments[i] = value;
    }

    /**
     * Disables the given view while a background task deletes this user's match and rating rows
     * and calls resetUpdateRatingsTimestamp; exceptions are printed and swallowed, so
     * onPostExecute still re-enables the view and refreshes the tabs.
     */
    private void clearModule(final View view) {
        view.setEnabled(false);
        new AsyncTask<Integer, Void, Void>(){
            @Override
            protected Void doInBackground(Integer... params) {
                SQLiteDataHelper helper = OpenHelperManager.getHelper(SuggestAndSwipeActivity.this, SQLiteDataHelper.class);
                try {
                    FetchMMUserRatingsTask.resetUpdateRatingsTimestamp();
                    DeleteBuilder<MMUserMatchesModel, String> db = helper.getMMUserMatchesDAO().deleteBuilder();
                    // Only rows whose this_user column equals the id passed to execute, which is
                    // mCurrentUserId, are deleted.
                    db.where().eq("this_user", params[0]);
                    db.delete();
                    DeleteBuilder<MMUserRatingsModel, String> db2 = helper.getMMUserRatingsDAO().deleteBuilder();
                    db2.where().eq("this_user", params[0]);
                    db2.delete();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (helper != null)
                        OpenHelperManager.releaseHelper();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                view.setEnabled(true);
                updateAllTabs();
            }

            @Override
            protected void onCancelled() {
                view.setEnabled(true);
            }
        }.execute(mCurrentUserId);
    }

    private BroadcastReceiver mMatchedUsersReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateMatchesBadge();
            // Called while another page is visible, this only flags the matches page; the page
            // switch below then selects its tab and runs the deferred refresh.
            updateFragment(TAB_MATCHES); //pre-load
            if (mViewPager.getCurrentItem() != TAB_MATCHES) {
                mViewPager.setCurrentItem(TAB_MATCHES, true);
            }
        }
    };

    public void updateMatchesBadge() {
        // Guards calls made before the badge is built in onCreate or after that method returned
        // early.
        if (mMatchesBadge == null) return;
        // On the first page the unread count is shown; on the matches page the user is already
        // viewing them, so they are marked read instead.
        switch (mViewPager.getCurrentItem()) {
            case TAB_SUGGEST_AND_SWIPE:
                SQLiteDataHelper helper = getHelperInternal(this);
                try {
                    int newMatchesCount = LFUtils.getBadgeCount(55, helper);
                    // A count of 0 or less hides the badge; a count of 3 shows "3".
                    if (newMatchesCount > 0) {
                        mMatchesBadge.setText(String.valueOf(newMatchesCount));
                        mMatchesBadge.show();
                    } else {
                        mMatchesBadge.hide();
                    }
                } finally {
                    if (helper != null) {
                        releaseHelperInternal();
                    }
                }
                break;
            case TAB_MATCHES:
                readAllMatches();
                break;
        }
    }

    private void readAllMatches() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            helper.readAllMatches(mCurrentUserId);
            // Marks matches read, then broadcasts an action_update_badges intent whose
            // contentTypes extra is LFModel.SUGGEST_AND_SWIPE_MODULES.
            sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(this, "action_update_badges"))
                    .putExtra("contentTypes", LFModel.SUGGEST_AND_SWIPE_MODULES));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void updateFragments() {
        // Refreshes only the matches page, skipping it if the adapter returns no fragment for that
        // position.
        if (getFragment(TAB_MATCHES) != null)
            updateFragment(TAB_MATCHES);
    }

}
