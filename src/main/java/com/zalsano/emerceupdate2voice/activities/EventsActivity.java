package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.EventsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.FragmentPageAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.BaseFragment;
import com.zalsano.emerceupdate2voice.fragments.EventsListFragment;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.PrivateEventLoginDialog;
import com.zalsano.emerceupdate2voice.widgets.dialogs.SelectTagsDialog;

import java.util.ArrayList;

/**
 * Events module (27): pages of EventsListFragment for all, my (favourite and downloaded) and past
 * events, plus a tag filter page when events or event pages carry tags; the filter's tags are
 * picked in a SelectTagsDialog. The menu's private event item asks for an event code
 * (PrivateEventLoginDialog) and opens the event it downloads.
 */
public class EventsActivity extends BaseActivity implements EventsCursorAdapter.UpdateFragmentListener {

    private final int FILTERS = 3;

    private ViewPager viewPager;
    private EventsListFragment filterFragment;
    private MenuItem tagsItem;
    private boolean[] isNeedUpdateFragments = new boolean[4];

    private SelectTagsDialog.SelectListener selectTagsListener = new SelectTagsDialog.SelectListener() {
        @Override
        public void selected() {
            filterFragment.update();
            setSubTitle(filterFragment.getSubTitle());
        }

        @Override
        public void cancel() {
        }
    };

    private PrivateEventLoginDialog.Listener privateEventListener = new PrivateEventLoginDialog.Listener() {
        @Override
        public void cancel() {
        }

        @Override
        public void login(int eventId, String code) {
            updateFragments();
            startActivity(new Intent(EventsActivity.this, EventDetailsActivity.class).putExtra("event_id", eventId));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        boolean isTagsAvailable;

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(27, helper) : title);
            isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(27, 0, Global.currentLanguage, false)
                    || helper.getPreparedQueries().tagsIsVisible(1003, -2, Global.currentLanguage, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new EventsListFragment().setData(EventsListFragment.Mode.FULL));
        fragments.add(new EventsListFragment().setData(EventsListFragment.Mode.FAVORITES));
        fragments.add(new EventsListFragment().setData(EventsListFragment.Mode.PAST));
        if (isTagsAvailable) {
            filterFragment = new EventsListFragment().setData(EventsListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

        TabLayout tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));
        tabs.addTab(tabs.newTab().setText(R.string.tab_past));
        if (isTagsAvailable) {
            tabs.addTab(tabs.newTab().setText(R.string.filter));
        }
        LFUtils.prepareTabsView(this, tabs, 0);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                viewPager.setCurrentItem(position);
                if (isNeedUpdateFragments[position]) {
                    isNeedUpdateFragments[position] = false;
                    updateFragment(position);
                }
                boolean onFilters = position == FILTERS;
                setSubTitle(onFilters ? filterFragment.getSubTitle() : null);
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
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Downloads and removals happen in the event screens, which return no result.
        updateFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_events, menu);
        tagsItem = menu.findItem(R.id.action_search_tags);
        tagsItem.setVisible(viewPager.getCurrentItem() == FILTERS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search_tags) {
            selectTags();
            return true;
        }
        if (item.getItemId() == R.id.action_private_event) {
            new PrivateEventLoginDialog(this, R.style.PrivateEventLoginDialog, privateEventListener, null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void selectTags() {
        new SelectTagsDialog(this, R.style.SelectTagsDialog, 27, selectTagsListener, 0, true);
    }

    private void updateFragment(int position) {
        ((EventsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).update();
    }

    @Override
    public void updateFragments() {
        for (int i = 0; i < isNeedUpdateFragments.length; i++) {
            isNeedUpdateFragments[i] = true;
        }
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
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
