/*
 * Hosts the sponsors screen: a ViewPager whose first page lists all sponsors and, only when the
 * database reports tags as visible, a second page in filter mode with a matching tab. onCreate
 * builds the pages and tabs from that tag flag. onCreateOptionsMenu wires a search view whose
 * layout listener records whether the search field is open and which page it was opened on, in
 * currentSearchVisibility and currentFragmentForSearch; updateSearch and the query listener read
 * both before passing text to a page. When a result reports an updated or removed item,
 * onPerformDiffUpdatedResult re-reads the tag flag, adds or drops the filter page and tab if it
 * changed, and refreshes the current page.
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
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.SponsorsListFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;

import java.util.ArrayList;

public class SponsorsActivity extends BaseActivity {

    private FragmentPageAdapter adapter;

    private ViewPager viewPager;
    private TabLayout tabs;

    /**
     * The FILTERS-mode page; stays null when tags were not available at creation, so code touching
     * it on page 1 relies on that page existing only together with this field.
     */
    private SponsorsListFragment filterFragment;

    private ArrayList<BaseFragment> fragments;
    /**
     * Decides whether the second page and tab exist; onPerformDiffUpdatedResult keeps it in step
     * with the fragments list and the tab bar.
     */
    private boolean isTagsAvailable;

    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        String tmpTitle = i.getStringExtra("title");
        // The title and the tag flag are read under one helper acquisition, and the finally block
        // releases it even if a query throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            title = TextUtils.isEmpty(tmpTitle) ? LFUtils.getTitle(6, helper) : tmpTitle;
            setTitle(title);
            isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(6, 0, Global.currentLanguage, false);
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
        fragments = new ArrayList<>();
        // The full list is always page 0 and the filter page, when present, is page 1; the search
        // layout listener and onTabSelected rely on position 1 meaning the filter page.
        fragments.add(new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FULL));
        if (isTagsAvailable) {
            filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
        }
        adapter = new FragmentPageAdapter(getSupportFragmentManager(),
                fragments);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        if (isTagsAvailable) tabs.addTab(tabs.newTab().setText(R.string.filter));
        LFUtils.prepareTabsView(this, tabs, 0);
        // Two-way link: swiping the pager moves the tab indicator, and tabsListener moves the
        // pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        // The tab bar's parent is hidden when only the "all" tab exists, so a screen without tags
        // shows no tab strip.
        tabs.addOnTabSelectedListener(tabsListener);
        ((View) tabs.getParent()).setVisibility(tabs.getTabCount() <= 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sponsors_activity, menu);
        // Kept in a field so onTabSelected can collapse the search action when the user switches
        // pages.
        searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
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
                updateSearch(null, currentFragmentForSearch);
                if (filterFragment != null) {
                    filterFragment.showTags(true);
                }
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Open and close of the search field are detected by watching its visibility on every
        // layout pass; oldVisibility starts at -1, which matches no visibility constant, so the
        // first pass always records a state.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    int oldVisibility = -1;

                    @SuppressLint("WrongConstant")
                    @Override
                    public void onGlobalLayout() {
                        currentSearchVisibility = searchEditFrame.getVisibility();
                        if (currentSearchVisibility == oldVisibility)
                            return;
                        oldVisibility = currentSearchVisibility;
                        if (currentSearchVisibility == View.VISIBLE) {
                            // The page is pinned when the field opens; queries typed after a page
                            // change are then ignored by updateSearch.
                            currentFragmentForSearch = viewPager.getCurrentItem();
                            if (viewPager.getCurrentItem() == 1)
                                filterFragment.showTags(false);
                        } else {
                            if (viewPager.getCurrentItem() == 1)
                                filterFragment.showTags(true);
                            // On close the progress bar is hidden so a search still loading leaves
                            // no spinner behind.
                            updateProgressBarVisibility(false);
                        }
                    }
                });
        return super.onCreateOptionsMenu(menu);
    }


    private SupportMenuItem searchItem;
    private View searchEditFrame;
    private final int FULL = 0;
    private final int FILTERS = 1;
    /**
     * Stays -1 until the first layout pass, so updateSearch does nothing before the search field
     * has ever been shown.
     */
    private int currentSearchVisibility = -1;
    private int currentFragmentForSearch = FULL;

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already happens on every text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Text changes while the field is closed pass only when non-empty, so clearing the
            // field on close sends no query.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(s)){
                updateSearch(s, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data)
                || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    /**
     * Forwards only while the field is open and only to the page it was opened on. Example: opened
     * on page 0, then swiped to page 1; typing "ab" calls updateSearch("ab", 1), and 1 differs
     * from 0, so nothing is sent.
     */
    private void updateSearch(String query, int fragmentPosition){
        if (currentSearchVisibility == View.VISIBLE) {
            if (fragmentPosition == currentFragmentForSearch) {
                ((SponsorsListFragment)((FragmentPageAdapter) viewPager.getAdapter())
                        .getItem(fragmentPosition)).updateSearch(query);
            }
        }
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
            if (isTagsAvailable) {
                // The subtitle comes from the filter page on position 1 and is cleared on position
                // 0; without tags it is left as is.
                setSubTitle(position == 1 ? filterFragment.getSubTitle() : null);
            }
            // Changing tabs closes an open search, which runs the collapse listener and clears the
            // query on the page it was opened on.
            if (currentSearchVisibility  == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    private void updateFragment(int position) {
        ((SponsorsListFragment)((FragmentPageAdapter) viewPager.getAdapter())
                .getItem(position)).update();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        SQLiteDataHelper helper = SponsorsActivity.this.getHelperInternal(this);
        try {
            boolean isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(6, 0, Global.currentLanguage, false);
            if (isTagsAvailable != this.isTagsAvailable) {
                if (isTagsAvailable) {
                    filterFragment = null;
                    filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
                    // A new filter page is appended to the list given to the adapter, so it
                    // becomes position 1, followed by its tab.
                    fragments.add(filterFragment);
                    tabs.addTab(tabs.newTab().setText(R.string.filter));
                } else {
                    fragments.remove(filterFragment);
                    tabs.removeTab(tabs.getTabAt(tabs.getChildCount()));
                }
                this.isTagsAvailable = isTagsAvailable;
                ((View) tabs.getParent()).setVisibility(tabs.getTabCount() <= 1 ? View.GONE : View.VISIBLE);
                synchronized (tabs) {
                    tabs.notifyAll();
                }
                // Tells the adapter the page list changed after the tab bar and its visibility
                // have been updated.
                adapter.notifyDataSetChanged();
            }
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
        // The current page is refreshed whether or not the tag flag changed.
        updateFragment(viewPager.getCurrentItem());
    }
}
