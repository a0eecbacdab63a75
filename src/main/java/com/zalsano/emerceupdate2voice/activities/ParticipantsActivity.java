/*
 * Shows an event's participants in two swipeable tabs, all and favorites, each a
 * ParticipantsListFragment. An action-bar search filters only the page on which the search was
 * opened. Refreshes are lazy: updateFragments reloads the visible page at once and flags the other
 * page in isNeedUpdateFragments, and the tab listener reloads a flagged page when its tab is
 * chosen. A global layout listener on the search edit frame tracks whether search is open and
 * records the page it opened on. Query changes and the search collapse go through updateSearch,
 * which ignores every other page. Detail-screen results and diff updates feed this refresh path,
 * and a diff update first checks in the background that the event is still available.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.adapters.ParticipantsCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.ParticipantsListFragment;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;

public class ParticipantsActivity extends BaseActivity implements ParticipantsCursorAdapter.UpdateFragmentListener {
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private int eventId;
    private String title;
    private SupportMenuItem searchItem;
    private View searchEditFrame;
    /**
     * Starts at -1, which matches no View visibility constant, so the first layout pass always
     * counts as a change.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index recorded when the search frame became visible; only this page receives query
     * text.
     */
    private int currentFragmentForSearch = FULL;
    private ArrayList<BaseFragment> fragments;
    private ViewPager viewPager;
    private TabLayout tabs;
    private int countOfFragments = 2;
    /**
     * One flag per page, indexed by page position; true means the page missed a refresh while it
     * was not shown.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String titleExtra = getIntent().getStringExtra("title");

        // The helper is released in finally, so it is freed even if the title lookup throws.
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            // A missing or empty title extra falls back to LFUtils.getTitle with the helper.
            title = TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(14, dbHelper) : titleExtra;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        setTitle(title);

        // Starts with no page waiting for a refresh.
        setIsNeedUpdateFragments(false);

        // Init current event.
        eventId = getIntent().getIntExtra("event_id", 0);

        // Pages must be added in tab order, because tab positions index both the adapter and
        // isNeedUpdateFragments: 0 is FULL, 1 is FAVORITES.
        fragments = new ArrayList<>();
        fragments.add(new ParticipantsListFragment().setData(ParticipantsListFragment.Mode.FULL, eventId));
        fragments.add(new ParticipantsListFragment().setData(ParticipantsListFragment.Mode.FAVORITES, eventId));

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));
        LFUtils.prepareTabsView(this, tabs, eventId);

        // Swiping moves the tab indicator through this listener, and tapping a tab moves the pager
        // through tabsListener, so both stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);

    }
    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
            // A pending refresh runs once: after updateFragments on page 0, flag 1 is true, and
            // selecting tab 1 clears it and calls update a single time.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }

            // Leaving a page while search is open collapses the search, and the collapse listener
            // then clears that page's filter.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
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
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.participants_activity, menu);
        // Kept in a field so tabsListener can collapse the search later.
        searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(onQueryTextListener);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // The recorded search page is passed so the page check in updateSearch passes, and
                // a null query clears that page's filter.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last visibility seen by this listener, so the work below runs only on a change and
            // not on every layout pass.
            int oldVisibility = -1;

            @SuppressLint("WrongConstant")
            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;

                    if (currentSearchVisibility == View.VISIBLE) {
                        // Records the page search was opened on, so later query text goes only to
                        // that page.
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else { //For now isVisible == false
                        // The progress bar is hidden whenever the search frame stops being
                        // visible.
                        updateProgressBarVisibility(false);
                    }
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Changes that arrive while search is closed are dropped when the text is empty, such
            // as the text being cleared on collapse.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // happens only on text changes.
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Updated or removed results take precedence over the details result and run the diff
        // update.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if (requestCode == REQUEST_DETAILS && resultCode == REQUEST_DETAILS) {
            // The pages are refreshed only if the details screen reported a changed favorite.
            boolean favoriteIsChanged = data.getBooleanExtra("favorite_is_changed", false);
            if (favoriteIsChanged) {
                updateFragments();
            }
        }

    }

    /**
     * Fetches the page's fragment from the adapter by position; the cast requires every page to be
     * a ParticipantsListFragment.
     */
    private void updateFragment(int currentItem) {
        ParticipantsListFragment fragment = (ParticipantsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(currentItem);
        fragment.update();
    }

    private void updateSearch(String newText, int currentItem) {
        // Both conditions must hold: search is open, and the target page is the one search started
        // on.
        if (currentSearchVisibility == View.VISIBLE && currentItem == currentFragmentForSearch) {
            ParticipantsListFragment fragment = (ParticipantsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(currentItem);
            fragment.updateSearch(newText);
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeed) {
        for(int i = 0; i < countOfFragments; i++){
            isNeedUpdateFragments[i] = isNeed;
        }
    }

    /**
     * The visible page reloads now, and every other page is only flagged until its tab is chosen.
     */
    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;

        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Marks the diff update as running; onPostExecute acts only while this flag is
                // still true.
                diffUpdateRun = true;
                SQLiteDataHelper db = OpenHelperManager.getHelper(ParticipantsActivity.this, SQLiteDataHelper.class);

                try {
                    // An event_id of 0, the default when the extra is missing, skips the
                    // availability check.
                    if (eventId != 0) {
                        Boolean isAvailable = db.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId);
                        // A null result signals that the event is not available.
                        if (!isAvailable) return null;
                    }
                    return true;
                } finally {
                    if (db != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    // Null means the event is gone, so the activity navigates away with
                    // clear_top_flag set; otherwise the pages are refreshed.
                    if (result == null) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ParticipantsActivity.this, "", extras);
                    } else {
                        updateFragments();
                    }
                }
            }
        }.execute();

    }


}
