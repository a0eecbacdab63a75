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
import com.zalsano.emerceupdate2voice.adapters.TimeLineCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.ExternalLoginDialogFragment;
import com.zalsano.emerceupdate2voice.fragments.TimeLineListFragment;
import com.zalsano.emerceupdate2voice.interfaces.LoginInterface;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.tasks.GetTimeLineMessagesTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.SearchViewStyle;
import com.zalsano.emerceupdate2voice.widgets.dialogs.SelectTagsWithGroupsDialog2;

import java.util.ArrayList;

/**
 * Timeline module (66): pages of TimeLineListFragment for all messages, the cheered ones, the
 * user's own and, when messages carry tags, a tag filter (tags picked in a
 * SelectTagsWithGroupsDialog2). The messages are fetched on opening and on pull-to-refresh; the
 * menu searches the current page and starts a new message (after the external login).
 */
public class TimeLineActivity extends BaseActivity implements TimeLineCursorAdapter.UpdateFragmentListener {

    private final int FILTERS = 3;

    private int eventId;
    private String title;
    private ViewPager viewPager;
    private ArrayList<BaseFragment> fragments = new ArrayList<>();
    private TimeLineListFragment filterFragment;
    private MenuItem searchItem;
    private MenuItem tagsItem;

    private UpdateInterface checkNewMessages = new UpdateInterface() {
        @Override
        public void update() {
            refreshMessages();
        }
    };

    private UpdateInterface userLoggedIn = new UpdateInterface() {
        @Override
        public void update() {
            updateFragments(false);
        }
    };

    private SelectTagsWithGroupsDialog2.SelectListener selectTagsListener = new SelectTagsWithGroupsDialog2.SelectListener() {
        @Override
        public void selected() {
            filterFragment.update();
            setSubTitle(filterFragment.getSubTitle());
        }

        @Override
        public void cancel() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        eventId = getIntent().getIntExtra(ARG_EVENT_ID, 0);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            this.title = TextUtils.isEmpty(title) ? LFUtils.getTitle(66, helper) : title;
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(this.title);

        TabLayout tabs = (TabLayout) findViewById(R.id.titles);
        addPage(TimeLineListFragment.Mode.ALL, tabs, R.string.tab_all);
        addPage(TimeLineListFragment.Mode.FAVORITE, tabs, R.string.tab_favorites);
        addPage(TimeLineListFragment.Mode.MY, tabs, R.string.tab_my);
        if (isTagsAvailable()) {
            filterFragment = addPage(TimeLineListFragment.Mode.FILTERS, tabs, R.string.filter);
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));
        LFUtils.prepareTabsView(this, tabs, eventId);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                viewPager.setCurrentItem(position);
                getFragment(position).update();
                boolean onFilters = position == FILTERS;
                setSubTitle(onFilters ? filterFragment.getSubTitle() : null);
                if (searchItem != null && searchItem.isActionViewExpanded()) {
                    searchItem.collapseActionView();
                }
                if (tagsItem != null) {
                    tagsItem.setVisible(onFilters);
                }
                // An empty filter page asks for its tags at once.
                if (onFilters && filterFragment.getSubTitle() == null) {
                    selectTags();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        refreshMessages();
    }

    private TimeLineListFragment addPage(TimeLineListFragment.Mode mode, TabLayout tabs, int titleId) {
        TimeLineListFragment fragment = TimeLineListFragment.newInstance(mode, title, eventId);
        fragment.setCheckNewMessages(checkNewMessages);
        fragment.setUserLoggedInListenerForActivity(userLoggedIn);
        fragments.add(fragment);
        tabs.addTab(tabs.newTab().setText(titleId));
        return fragment;
    }

    private boolean isTagsAvailable() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries().tagsIsVisible(66, eventId, Global.currentLanguage, false);
        } finally {
            releaseHelperInternal();
        }
    }

    /**
     * Fetches the event's messages, then reloads the pages and stops their refresh spinners.
     */
    private void refreshMessages() {
        new GetTimeLineMessagesTask(this, false, false, eventId) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                for (BaseFragment fragment : fragments) {
                    ((TimeLineListFragment) fragment).hideRefresh();
                }
                // The first fetch may bring the tags of the timeline: the filter page comes with them.
                if (filterFragment == null && isTagsAvailable()) {
                    filterFragment = addPage(TimeLineListFragment.Mode.FILTERS, (TabLayout) findViewById(R.id.titles), R.string.filter);
                    viewPager.getAdapter().notifyDataSetChanged();
                }
                updateFragments(false);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_time_line, menu);
        tagsItem = menu.findItem(R.id.action_search_tags);
        tagsItem.setVisible(viewPager.getCurrentItem() == FILTERS);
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
                getFragment(viewPager.getCurrentItem()).updateSearch(query);
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getFragment(viewPager.getCurrentItem()).updateSearch(null);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_tags:
                selectTags();
                return true;
            case R.id.add:
                if (Settings.get().getBoolean("externallyLoggedIn")) {
                    writeMessage();
                } else {
                    ExternalLoginDialogFragment dialog = new ExternalLoginDialogFragment();
                    dialog.setListener(new LoginInterface() {
                        @Override
                        public void onSuccess(int userId) {
                            writeMessage();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void writeMessage() {
        startActivityForResult(new Intent(this, TimeLineNewMessageActivity.class)
                .putExtra(ARG_EVENT_ID, eventId)
                .putExtra(ARG_TITLE, title), REQUEST_DETAILS);
    }

    private void selectTags() {
        new SelectTagsWithGroupsDialog2(this, R.style.SelectTagsDialog, 66, selectTagsListener, eventId, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a message's screen (details, edit, new message): it may have been written,
        // cheered, edited, flagged or deleted.
        updateFragments(false);
    }

    private TimeLineListFragment getFragment(int position) {
        return (TimeLineListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position);
    }

    /**
     * Reloads every page; with withTimeLine the messages are fetched from the server first.
     */
    @Override
    public void updateFragments(boolean withTimeLine) {
        if (withTimeLine) {
            refreshMessages();
            return;
        }
        for (BaseFragment fragment : fragments) {
            ((TimeLineListFragment) fragment).update();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        updateFragments(false);
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }
}
