package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.adapters.NewsCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.NewsListFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;

import java.util.ArrayList;

/**
 * News module (5): pages of NewsListFragment for all and favourite news, plus a tag filter page
 * when news carry tags; search filters the page it was opened on.
 */
public class NewsActivity extends BaseActivity implements NewsCursorAdapter.UpdateFragmentListener {

    private ViewPager viewPager;
    private NewsListFragment filterFragment;
    private MenuItem searchItem;
    private boolean[] isNeedUpdateFragments = new boolean[3];
    /**
     * The page the open search filters; -1 while the search is closed.
     */
    private int searchPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        int eventId = getIntent().getIntExtra(ARG_EVENT_ID, 0);
        boolean isTagsAvailable;

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(5, helper) : title);
            isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(5, eventId, Global.currentLanguage, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new NewsListFragment().setData(NewsListFragment.Mode.FULL, eventId));
        fragments.add(new NewsListFragment().setData(NewsListFragment.Mode.FAVORITE, eventId));
        if (isTagsAvailable) {
            filterFragment = new NewsListFragment().setData(NewsListFragment.Mode.FILTERS, eventId);
            fragments.add(filterFragment);
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

        TabLayout tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));
        if (isTagsAvailable) {
            tabs.addTab(tabs.newTab().setText(R.string.filter));
        }
        LFUtils.prepareTabsView(this, tabs, eventId);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                viewPager.setCurrentItem(position);
                if (isNeedUpdateFragments[position]) {
                    isNeedUpdateFragments[position] = false;
                    getFragment(position).update();
                }
                setSubTitle(getFragment(position) == filterFragment ? filterFragment.getSubTitle() : null);
                // A query never carries over to another page.
                if (searchItem != null && searchItem.isActionViewExpanded()) {
                    searchItem.collapseActionView();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (searchPosition != -1) {
                    getFragment(searchPosition).updateSearch(query);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchPosition = viewPager.getCurrentItem();
                // The filter page hides its tags while searching.
                getFragment(searchPosition).showTags(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                NewsListFragment fragment = getFragment(searchPosition);
                searchPosition = -1;
                fragment.updateSearch(null);
                fragment.showTags(true);
                updateProgressBarVisibility(false);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if (requestCode == REQUEST_DETAILS && resultCode == REQUEST_DETAILS
                && data.getBooleanExtra(ARG_FAVORITE_IS_CHANGED, false)) {
            updateFragments();
        }
    }

    private NewsListFragment getFragment(int position) {
        return (NewsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position);
    }

    @Override
    public void updateFragments() {
        for (int i = 0; i < isNeedUpdateFragments.length; i++) {
            isNeedUpdateFragments[i] = true;
        }
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        getFragment(viewPager.getCurrentItem()).update();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        updateFragments();
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }
}
