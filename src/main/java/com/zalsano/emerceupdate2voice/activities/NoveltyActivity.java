/*
 * Shows a list of novelties in a pager with up to four modes: all, favorites, and optionally a tag
 * filter and a visited list, with a tab bar kept in step with the pager and a search box in the
 * action bar. onCreate reads the title and two feature flags through the database helper, then
 * builds the fragment list and the tabs under the same conditions. Search state comes from the
 * layout of the search edit frame: opening search records the current page, and only that page
 * receives query changes. When a child screen returns changed data, the visible page is refreshed
 * at once and the other pages are flagged to refresh when their tab is next selected.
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
import com.zalsano.emerceupdate2voice.adapters.NoveltyCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.NoveltyListFragment;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;

import java.util.ArrayList;

public class NoveltyActivity extends BaseActivity implements NoveltyCursorAdapter.UpdateFragmentListener {

    /**
     * Page indexes. FILTERS matches a real page only when tags are available; otherwise index 2 is
     * the visited page, so every use of FILTERS also checks filterFragment for null.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    private final int VISITED = 3;

    private String title;
    private boolean isTagsAvailable;
    private boolean isVisitedVisible;
    private SupportMenuItem searchItem;
    private NoveltyListFragment filterFragment;
    private ViewPager viewPager;

    /**
     * -1 until the first layout pass of the search edit frame;
     * otherwise its visibility (0 - visible)
     */
    private int currentSearchVisibility = -1;

    /**
     * Page that was current when the search box opened; query changes reach only this page.
     */
    private int currentFragmentForSearch = 0;
    private ArrayList<BaseFragment> fragments;
    private TabLayout tabs;

    /**
     * Fixed size of the flag array, equal to the largest possible page count; with fewer pages the
     * trailing flags are set but never read.
     */
    private int countOfFragments = 4;

    /**
     * Array for including info about current visible fragment
     * (if true - fragment needs global update; return false when visibility changed to true)
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    private View searchEditFrame;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title extra wins; if it is missing or empty, LFUtils.getTitle is asked with the
        // constant 13 instead.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);

        // The helper is released in finally, so a failing query or config read still frees it.
        try {

            this.title = TextUtils.isEmpty(title) ? LFUtils.getTitle(13, helper) : title;

            SQLiteDataHelper.PreparedQueries pq = helper.getPreparedQueries();
            isTagsAvailable = pq.tagsIsVisible(13, 0, Global.currentLanguage, false);
            isVisitedVisible = ConfigUnits.getBoolean(helper, "isVisitedNoveltyFunctionalityEnabled");

        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        setTitle(this.title);

        // No page starts out stale.
        setIsNeedUpdateFragments(false);
        // Fragments and tabs are added under the same flags and in the same order, so a tab
        // position always equals its pager index. For example, with tags off and visited on, the
        // visited tab and its page are both at 2.
        fragments = new ArrayList<>();
        fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FULL));
        fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FAVORITES));
        if (isTagsAvailable) {
            filterFragment = new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
        }
        if (isVisitedVisible)
            fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.VISITED));

        viewPager = ((ViewPager) findViewById(R.id.pager));
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

        tabs = ((TabLayout) findViewById(R.id.titles));
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));
        if (isTagsAvailable)
            tabs.addTab(tabs.newTab().setText(R.string.filter));
        if (isVisitedVisible)
            tabs.addTab(tabs.newTab().setText(R.string.tab_visited));

        LFUtils.prepareTabsView(this, tabs, 0);
        // Two-way link: swiping moves the tab indicator, and tapping a tab moves the pager through
        // tabsListener.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);

        //Hide tabs layout if they can not be showed
        ((View) tabs.getParent()).setVisibility(tabs.getTabCount() <= 1 ? View.GONE : View.VISIBLE);

    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.speakers_activity, menu);

        // The search item is forced visible even though the inflated menu is shared with another
        // screen.
        searchItem = ((SupportMenuItem) menu.findItem(R.id.action_search));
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
                // On collapse the page the search was opened on gets a null query, still subject
                // to the visibility and page checks in updateSearch, and the tag list comes back.
                updateSearch(null, currentFragmentForSearch);

                if (filterFragment != null)
                    filterFragment.showTags(true);

                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Global layout fires on every layout pass, so opening and closing of search is detected
        // here by watching the frame's visibility.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last visibility seen, so the body runs only when it changes rather than on every
            // pass.
            private int oldVisibility = -1;

            @SuppressLint("WrongConstant")
            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();

                if (currentSearchVisibility == oldVisibility) return;
                oldVisibility = currentSearchVisibility;

                if (currentSearchVisibility == View.VISIBLE) {
                    // Pins searches to the page shown at the moment the box opens, and hides the
                    // tag list if that page is the filter page.
                    currentFragmentForSearch = viewPager.getCurrentItem();
                    if (viewPager.getCurrentItem() == FILTERS && filterFragment != null)
                        filterFragment.showTags(false);

                } else {
                    if (viewPager.getCurrentItem() == FILTERS && filterFragment != null)
                        filterFragment.showTags(true);
                    // Once search closes, the progress bar is turned off.
                    updateProgressBarVisibility(false);
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Updated or removed results take the diff path, which ends in updateFragments. Otherwise,
        // only a details screen that reports a favorite change triggers the same refresh.
        if (isResultUpdated(data) || isResultRemoved(data))
            onPerformDiffUpdatedResult();
        else if (requestCode == REQUEST_DETAILS &&
                resultCode == REQUEST_DETAILS
                && data.getBooleanExtra("favorite_is_changed", false))
            updateFragments();
    }


    /**
     * The casts hold because the adapter is always a FragmentPageAdapter built from the list made
     * in onCreate, and each page in that list is a NoveltyListFragment.
     */
    private void updateFragment(int position) {
        ((NoveltyListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).update();
    }

    /**
     * Example: search opened on page 1 and the user swiped to page 0, so position 0 differs from 1
     * and the query is dropped.
     */
    private void updateSearch(String query, int position) {
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch)
            ((NoveltyListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).updateSearch(query);
    }

    /**
     * Set all fragment to update (needUpdate = true) or to stale state (needUpdate = false) depends on state param
     *
     * @param needUpdate - param for specify current state
     */
    private void setIsNeedUpdateFragments(boolean needUpdate) {
        // Only the first countOfFragments flags are written, which covers every possible pager
        // index.
        for (int i = 0; i < countOfFragments; i++) isNeedUpdateFragments[i] = needUpdate;
    }

    /**
     * Call update for all fragments
     */
    @Override
    public void updateFragments() {
        // All pages are marked stale, and then the current page is unmarked and refreshed at once.
        // The others refresh when onTabSelected sees their flag.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        updateFragments();
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already happens as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text is forwarded while the box is open, or whenever it is non-empty. updateSearch
            // still drops it unless the current page is the one the search started on.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText))
                updateSearch(newText, viewPager.getCurrentItem());
            return true;
        }
    };

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Runs for both taps and swipes, because the page listener selects the matching tab.
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);

            // The subtitle is set only when tags exist, which is also when filterFragment is
            // non-null. It shows the filter page's subtitle and is cleared on the other tabs.
            if (isTagsAvailable) setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);

            // The flag is cleared before the refresh, so a stale page reloads once per
            // updateFragments call, no matter how many times it is selected.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }

            //Collapse action if search view expanded but active
            if (currentSearchVisibility == View.VISIBLE)
                MenuItemCompat.collapseActionView(searchItem);
        }

        // Unselecting or reselecting a tab needs no work; the pager and data are already in step.
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
}
