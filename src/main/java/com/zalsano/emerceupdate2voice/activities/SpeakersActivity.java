/*
 * Shows one event's speakers in a tabbed pager with an all-speakers page, a favorites page and,
 * only when tags are visible for the event, a filter page. Tabs and pager are kept in step both
 * ways, and the toolbar search sends its text to the page that was current when the search field
 * appeared. A per-page flag set lets a refresh reload the visible page at once and the other pages
 * only when their tab is next selected. After a diff update, a background check adds or removes
 * the filter page, or leaves for another module when the event is no longer available.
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
import com.zalsano.emerceupdate2voice.adapters.SpeakersCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.SpeakersListFragment;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;

public class SpeakersActivity extends BaseActivity
        implements SpeakersCursorAdapter.UpdateFragmentListener {

    /**
     * Read from the "event_id" extra and 0 when it is absent; the post-update check skips the
     * availability test for 0.
     */
    private int eventId;
    private ViewPager viewPager;
    private ArrayList<BaseFragment> fragments;
    private android.support.design.widget.TabLayout tabs;
    private FragmentPageAdapter adapter;
    private SpeakersListFragment filterFragment;
    private boolean isTagsAvailable;
    private SupportMenuItem searchItem;
    private View searchEditFrame;
    /**
     * Page positions, matching the order in which fragments and tabs are added in onCreate;
     * position FILTERS exists only while isTagsAvailable is true.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;

    /**
     * Stays -1 until the search frame's first layout pass, so search updates are ignored until the
     * frame has been seen.
     */
    private int currentSearchVisibility = -1; // 0 - visible, 8 - gone

    /**
     * Page index captured when the search frame becomes visible; updateSearch delivers filters
     * only to this page.
     */
    private int currentFragmentForSearch = 0;

    private int countOfFragments = 3;
    /**
     * Sized from countOfFragments, so it always has three slots even when the filter page is
     * absent.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        eventId = getIntent().getIntExtra("event_id", 0);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // An empty or missing "title" extra falls back to a title looked up through the
            // database helper.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(4, helper) : title);

            isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(4, eventId, Global.currentLanguage, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Starts with no page waiting for a refresh.
        setIsNeedUpdateFragments(false);

        fragments = new ArrayList<>();

        // Add order fixes the positions: all is 0, favorites is 1 and filters is 2, matching the
        // tabs added below.
        fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FULL, eventId));
        fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FAVORITES, eventId));
        if (isTagsAvailable) {
            filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId);
            fragments.add(filterFragment);
        }

        adapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        tabs = (TabLayout) findViewById(R.id.titles);

        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));
        if (isTagsAvailable) {
            tabs.addTab(tabs.newTab().setText(R.string.filter));
        }

        LFUtils.prepareTabsView(this, tabs, eventId);

        // Swiping the pager selects the matching tab, and tabsListener moves the pager when a tab
        // is tapped, so each follows the other.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

        tabs.addOnTabSelectedListener(tabsListener);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speakers_activity, menu);
        searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(mSearchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        mSearchView.setOnQueryTextListener(onQueryTextListener);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Sends a null filter to the page where the search began; updateSearch drops it
                // unless the frame still reads visible and that page is the search page.
                updateSearch(null, currentFragmentForSearch);
                if (filterFragment != null)
                    filterFragment.showTags(true);
                return true;
            }
        });
        searchEditFrame = mSearchView.findViewById(R.id.search_edit_frame);
        // Acts only when the frame's visibility actually changes. On show, it records the current
        // page and hides the tags if that page is the filter page. On hide, it shows the tags
        // again on the filter page and hides the progress bar.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1; // invalid initial value so the first layout is always handled

            @SuppressLint("WrongConstant")
            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        currentFragmentForSearch = viewPager.getCurrentItem();
                        if (viewPager.getCurrentItem() == FILTERS) {
                            filterFragment.showTags(false);
                        }
                    } else {
                        if (viewPager.getCurrentItem() == FILTERS) {
                            filterFragment.showTags(true);
                        }
                        updateProgressBarVisibility(false);
                    }

                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }

        // The details screen reports a favorite toggle through this extra, so every page's list
        // may be stale.
        if (requestCode == REQUEST_DETAILS
                && resultCode == REQUEST_DETAILS) {

            boolean isChanged = data.getBooleanExtra("favorite_is_changed", false);
            if (isChanged) {
                updateFragments();
            }
        }

    }

    /**
     * Assumes the adapter's item at this position is a SpeakersListFragment and asks it to reload.
     */
    private void updateFragment(int position) {
        ((SpeakersListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position))
                .update();
    }

    private void updateSearch(String filter, int position) {
        // For example, if search was opened on favorites (1) and the pager now shows all speakers
        // (0), a call for position 0 is ignored.
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch)
            ((SpeakersListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position))
                    .updateSearch(filter);
    }


    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit handling to SearchView; filtering happens while the
            // text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String filter) {
            // Non-empty text is forwarded even before the frame's visibility is recorded, but
            // updateSearch still applies its own visibility and page check.
            if (currentSearchVisibility == View.VISIBLE
                    || !TextUtils.isEmpty(filter))
                updateSearch(filter, viewPager.getCurrentItem());
            return true;
        }
    };

    private void setIsNeedUpdateFragments(boolean needUpdate) {
        for (int i = 0; i < countOfFragments; i++)
            isNeedUpdateFragments[i] = needUpdate;
    }

    @Override
    public void updateFragments() {
        // Example: on page 1 the flags become [true, false, true], page 1 reloads now, and pages 0
        // and 2 reload when they are next selected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
            if (isTagsAvailable) {
                // The subtitle is touched only when a filter page exists: the filter page shows
                // its fragment's subtitle, and other pages clear it with null.
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
            }
            // The flag is cleared before the reload, so a page refreshes once per updateFragments
            // call.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // Changing tabs during a search collapses it, which triggers the collapse listener
            // that resets the search page's filter.
            if (currentSearchVisibility == View.VISIBLE)
                MenuItemCompat.collapseActionView(searchItem);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // onPostExecute acts only while diffUpdateRun is still true.
                diffUpdateRun = true;

                SQLiteDataHelper helper = OpenHelperManager.getHelper(SpeakersActivity.this, SQLiteDataHelper.class);
                try {
                    // A null result means the event is no longer available; otherwise the result
                    // is the current tag visibility.
                    if (eventId == 0 || helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId))
                        return helper.getPreparedQueries().tagsIsVisible(4, eventId, Global.currentLanguage, false);
                } finally {
                    if (helper != null) {
                        releaseHelperInternal();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (diffUpdateRun) {
                    // The event is gone, so the activity navigates to another module with
                    // "clear_top_flag" set instead of refreshing.
                    if (aBoolean == null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27,
                                SpeakersActivity.this, "", bundle);
                        return;
                    }
                    // The filter page is always last, so it is appended when tags appear, and the
                    // last tab is removed when they disappear.
                    if (aBoolean != isTagsAvailable) {
                        if (aBoolean) {
                            filterFragment = null;
                            filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId);
                            fragments.add(filterFragment);
                            tabs.addTab(tabs.newTab().setText(R.string.filter));
                        } else {
                            fragments.remove(filterFragment);
                            tabs.removeTab(tabs.getTabAt(tabs.getTabCount() - 1));
                        }

                        isTagsAvailable = aBoolean;
                        // Wakes any thread waiting on the tabs monitor after the tab set has
                        // changed.
                        synchronized (tabs) {
                            tabs.notifyAll();
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Runs whether or not the tab set changed, so the visible page reloads and the
                    // others are marked for a later reload.
                    updateFragments();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        // This layout must contain the pager and titles views that onCreate looks up.
        return R.layout.view_pager_activity;
    }
}
