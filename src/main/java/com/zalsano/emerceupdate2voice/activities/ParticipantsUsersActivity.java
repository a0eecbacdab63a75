/*
 * Shows users in tabs for all and favorites, plus a filter tab added only when tags exist for the
 * ID set passed in the intent; every page is a UsersFragment limited to those IDs. onCreate clears
 * saved user filters, resolves the title and checks for tags in one helper session, then builds
 * pages and tabs in matching order. Refreshes are lazy: updateFragments reloads the visible page
 * and flags the rest, and the tab listener reloads a flagged page when it is selected. onStart,
 * detail results, diff updates and request code 1007 all feed this path.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.adapters.UsersCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.UsersFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class ParticipantsUsersActivity extends BaseActivity implements UsersCursorAdapter.UpdateFragmentListener {
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    private String title;
    private ArrayList<BaseFragment> fragments;
    private ViewPager viewPager;
    private TabLayout tabs;

    private int countOfFragments = 3;
    /**
     * Sized for three pages even when the filter tab is absent; index 2 is then never selected.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    private boolean isTagsAvailable;
    private HashSet usersIDs = new HashSet<Integer>();
    public static final String ARG_IDS = "ids";
    private UsersFragment filterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The same ID set is passed unchanged to the tag query and to every page.
        usersIDs = (HashSet) intent.getSerializableExtra(ARG_IDS);

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Called with both flag values before any page or query reads saved filters.
            dbHelper.getPreparedQueries().deleteSavedUserFilters(false);
            dbHelper.getPreparedQueries().deleteSavedUserFilters(true);

            String title = getIntent().getStringExtra("title");
            this.title = TextUtils.isEmpty(title) ? LFUtils.getTitle(62, dbHelper) : title;
            setTitle(this.title);

            //Проверка на наличие тэгов
            isTagsAvailable = dbHelper.getPreparedQueries().tagsByActionType(62, usersIDs, null, 0, Global.currentLanguage, false, false, false).size() == 0 ? false : true;

            setIsNeedUpdateFragments(false);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        fragments = new ArrayList<>();
        fragments.add(new UsersFragment().setData(UsersFragment.Mode.FULL, false, usersIDs));
        fragments.add(new UsersFragment().setData(UsersFragment.Mode.FAVORITES, false, usersIDs));

        // The filter page is added only together with its tab below, so page and tab positions
        // stay aligned.
        if (isTagsAvailable) {
            filterFragment = new UsersFragment().setData(UsersFragment.Mode.FILTERS, false, usersIDs);
            fragments.add(filterFragment);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));
        if (isTagsAvailable) {
            tabs.addTab(tabs.newTab().setText(R.string.filter));
        }
        LFUtils.prepareTabsView(this, tabs, 0);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(tabsListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible: the current page reloads and the others are
        // flagged.
        updateFragments();
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);

            // Index 2 exists only when tags are available, and filterFragment is set only then, so
            // this guard keeps it from being used while unset.
            if (isTagsAvailable) {
                // Only the filter tab shows a subtitle; the other tabs reset it with null.
                String subTitle = position == 2 ? filterFragment.getSubTitle() : null;
                setSubTitle(subTitle);
                if (position == 2) {
                    SQLiteDataHelper db = getHelperInternal(ParticipantsUsersActivity.this);
                    try {
                        // If this query with the true flag returns no tags, the filter page opens
                        // tag selection.
                        if (db.getPreparedQueries().tagsByActionType(62, null, null, 0, Global.currentLanguage, true, false, false).isEmpty()) {
                            filterFragment.selectTags();
                        }
                    } finally {
                        if (db != null) {
                            releaseHelperInternal();
                        }
                    }
                }
            }

            if (isNeedUpdateFragments[position]) {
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
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    private void updateFragment(int currentItem) {
        UsersFragment fragment = (UsersFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(currentItem);
        fragment.update();
    }

    private void setIsNeedUpdateFragments(boolean isNeed) {
        for(int i = 0; i < countOfFragments; i++){
            isNeedUpdateFragments[i] = isNeed;
        }
    }

    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;

        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if (requestCode == REQUEST_DETAILS && resultCode == REQUEST_DETAILS) {
            boolean favoriteIsChanged = data.getBooleanExtra("favorite_is_changed", false);
            if (favoriteIsChanged) {
                updateFragments();
            }
        } else if (requestCode == 1007) {
            // On RESULT_OK only page 0, the full list, is reloaded, and no other page is flagged.
            if (resultCode == RESULT_OK) {
                updateFragment(0);
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Unlike the participants screen, this skips any availability check and refreshes at once.
        updateFragments();
    }
}
