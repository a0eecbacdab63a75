/*
 * Lists teams on a two-page pager, all teams and favorites, each page a TeamsListFragment, with
 * the tabs kept in step with swipes. Toolbar search filters only the page that was current when
 * the search field opened, and switching tabs collapses it. When data may have changed, the
 * current page reloads at once and the other page is flagged in isNeedUpdateFragments, to reload
 * when its tab is next selected. Results from child screens start that refresh when something was
 * updated or removed, or when the favorite flag changed on the details screen.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.adapters.TeamsCursorAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.TeamsListFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;

import java.util.ArrayList;

public class TeamsActivity extends BaseActivity implements TeamsCursorAdapter.UpdateFragmentListener {

    private final int FULL = 0;
    private final int FAVORITES = 1;
    private String title;

    private FragmentPageAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabs;

    /**
     * The search edit frame's last recorded visibility, -1 until the first layout pass; search
     * text is applied only while it equals View.VISIBLE.
     */
    private int currentSearchVisibility = -1;
    /**
     * Pager position that was current when the search field became visible; search text is sent
     * only to this page.
     */
    private int currentFragmentForSearch = 0;
    private ArrayList<BaseFragment> fragments;
    private SupportMenuItem searchItem;
    private View searchEditFrame;

    /**
     * Must match the number of pages added in onCreate, because array slots are page positions.
     * Fields initialize in declaration order, so this field must stay above the array, which is
     * sized from it.
     */
    private int countOfFragments = 2;
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            this.title = TextUtils.isEmpty(title) ? LFUtils.getTitle(76, helper) : title;
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(this.title);
        // No page starts out stale.
        setIsNeedUpdateFragments(false);
        fragments = new ArrayList<>();
        // The add order fixes the positions: 0 is all teams and 1 is favorites, matching the tab
        // order below.
        fragments.add(new TeamsListFragment().setData(TeamsListFragment.Mode.FULL));
        fragments.add(new TeamsListFragment().setData(TeamsListFragment.Mode.FAVORITE));

        adapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));

        LFUtils.prepareTabsView(this, tabs, 0);

        // A swipe selects the matching tab, which fires tabsListener, so a stale page is refreshed
        // whether it is reached by tap or by swipe.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.news_activity, menu);

        searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle searchViewStyle = SearchViewStyle.on(searchView);
        searchViewStyle.setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(onQueryTextListener);

        // Collapsing sends a null query to the pinned page to clear its filter; updateSearch
        // applies it only if the frame is still recorded as visible at that moment.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Acts only when the frame's visibility changes between layout passes: becoming visible
        // pins the current page as the search target, and becoming hidden turns the progress bar
        // off.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;
            @Override
            @SuppressLint("WrongConstant")
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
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

        // Updates or removals reported by a child are passed on to this screen's own caller, and
        // the pages are refreshed.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            setResultUpdated();
            updateFragments();
        } else if (requestCode == REQUEST_DETAILS && resultCode == REQUEST_DETAILS) {
            boolean isFavoriteChanged = data.getBooleanExtra("favorite_is_changed", false);
            if (isFavoriteChanged) {
                updateFragments();
            }
        }
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // happens on each text change instead.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Forwards text while the search field is shown, or any text that is not empty;
            // updateSearch drops it unless the current page is the pinned one.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);
            // A page flagged by updateFragments is reloaded once, the first time its tab is
            // selected after that.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }

            // An open search is collapsed so its filter does not stay on a page that is no longer
            // shown; the collapse listener sends the clearing query.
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
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        updateFragments();
    }

    @Override
    public void updateFragments() {
        // Flags every page, then clears the flag for the current page and reloads it at once.
        // Example: on page 1 the flags become [true, false], and a later selection of tab 0
        // reloads page 0.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    private void updateFragment(int position) {
        // Every page is a TeamsListFragment, so the cast holds for any position below
        // countOfFragments.
        FragmentPageAdapter fragmentPageAdapter = (FragmentPageAdapter) viewPager.getAdapter();
        TeamsListFragment teamsListFragment = (TeamsListFragment) fragmentPageAdapter.getItem(position);
        teamsListFragment.update();
    }

    private void updateSearch(String query, int position) {
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
            FragmentPageAdapter fragmentPageAdapter = (FragmentPageAdapter) viewPager.getAdapter();
            TeamsListFragment teamsListFragment = (TeamsListFragment) fragmentPageAdapter.getItem(position);
            teamsListFragment.updateSearch(query);
        }
    }

    /**
     * Sets the stale flag of every page to the same value.
     */
    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }
}
