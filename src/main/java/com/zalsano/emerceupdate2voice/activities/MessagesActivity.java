package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.InvitationsCursorAdapter;
import com.zalsano.emerceupdate2voice.adapters.UsersCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.fragments.ChatListFragment;
import com.zalsano.emerceupdate2voice.fragments.NotificationsFragment;
import com.zalsano.emerceupdate2voice.fragments.UsersFragment;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.ReviewInviteDialog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Messages module (63; 53 opens it on the notifications): tabs for the notifications, the chats
 * (config chatsTabEnabled), the meeting invitations to the user (config
 * networkingInvitationsEnabled; a tap reviews one in a ReviewInviteDialog) and the networking
 * users. The tabs show and hide their fragments, so a hidden chat list stops polling; showing the
 * notifications or the invitations marks them read.
 */
public class MessagesActivity extends BaseActivity implements UsersCursorAdapter.UpdateFragmentListener,
        ReviewInviteDialog.UpdateInvitationsListener {

    private static final String[] INVITATION_COLUMNS = new String[]{"I._id", "startTime", "endTime", "rating",
            "U.image", "localizedLocationTitle", "localizedFloorTitle", "first_name", "last_name",
            "name_insertion", "full_name"};

    private int eventId;
    /**
     * The fragment of each tab; null stands for the invitations list, which is no fragment.
     */
    private ArrayList<Fragment> pages = new ArrayList<>();
    private NotificationsFragment notificationsFragment;
    private ChatListFragment chatListFragment;
    private UsersFragment usersFragment;
    private View invitations;
    private InvitationsCursorAdapter invitationsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        eventId = getIntent().getIntExtra(ARG_EVENT_ID, 0);
        boolean loggedIn = UsersUtils.getCurrentUserId() != -1;
        boolean chatsEnabled;
        boolean invitationsEnabled;
        boolean scoreEnabled;
        boolean showFloors;

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(63, helper) : title);
            chatsEnabled = loggedIn && ConfigUnits.getBoolean(helper, "chatsTabEnabled");
            invitationsEnabled = loggedIn && ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled");
            scoreEnabled = ConfigUnits.getBoolean(helper, "scoreEnabled");
            Cursor floors = helper.getPreparedQueries().getFloorsForMeetings(Global.currentLanguage, "F._id");
            showFloors = floors.getCount() > 1;
            floors.close();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        TabLayout tabs = (TabLayout) findViewById(R.id.titles);
        notificationsFragment = new NotificationsFragment().setData(eventId);
        addPage(notificationsFragment, tabs, R.string.messages_tab_notifications);
        if (chatsEnabled) {
            chatListFragment = new ChatListFragment();
            addPage(chatListFragment, tabs, R.string.messages_tab_chats);
        }
        invitations = findViewById(R.id.invitations);
        if (invitationsEnabled) {
            addPage(null, tabs, R.string.messages_tab_invitations);
            invitationsAdapter = new InvitationsCursorAdapter(this, getInvitations(), scoreEnabled, showFloors);
            ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setEmptyView(findViewById(R.id.empty_view));
            listView.setAdapter(invitationsAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    new ReviewInviteDialog(MessagesActivity.this, (int) id);
                }
            });
        }
        usersFragment = new UsersFragment().setData(UsersFragment.Mode.FULL, true,
                (HashSet) getIntent().getSerializableExtra(ParticipantsUsersActivity.ARG_IDS));
        addPage(usersFragment, tabs, R.string.tab_users);

        // Every fragment starts hidden; showPage shows the selected one.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment page : pages) {
            if (page != null) {
                transaction.add(R.id.top_content_container, page).hide(page);
            }
        }
        transaction.commit();

        LFUtils.prepareTabsView(this, tabs, eventId);
        int first = chatsEnabled && !getIntent().getBooleanExtra("open_notifications", false) ? 1 : 0;
        tabs.getTabAt(first).select();
        showPage(first);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void addPage(Fragment page, TabLayout tabs, int titleId) {
        pages.add(page);
        tabs.addTab(tabs.newTab().setText(titleId));
    }

    private void showPage(int position) {
        Fragment selected = pages.get(position);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment page : pages) {
            if (page != null && page == selected) {
                transaction.show(page);
            } else if (page != null) {
                transaction.hide(page);
            }
        }
        transaction.commit();
        invitations.setVisibility(selected == null ? View.VISIBLE : View.GONE);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (selected == notificationsFragment) {
                helper.readAllNotifications(Global.currentLanguage, eventId);
                notificationsFragment.update();
            } else if (selected == null) {
                helper.readAllInvitations();
                invitationsUpdated();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private Cursor getInvitations() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries().getInvitations(Global.currentLanguage, -1,
                    UsersUtils.getCurrentUserId(), false, INVITATION_COLUMNS);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void invitationsUpdated() {
        if (invitationsAdapter != null) {
            // A review that finishes after onDestroy must not reopen a cursor nobody closes.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN || !isDestroyed()) {
                invitationsAdapter.changeCursor(getInvitations());
            }
            sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(this, ACTION_UPDATE_BADGES))
                    .putExtra("contentTypes", LFModel.INVITATION_MODULES));
        }
    }

    @Override
    public void updateFragments() {
        usersFragment.update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Chats, favourites and user filters may have changed in the screens opened from here.
        if (chatListFragment != null) {
            chatListFragment.update();
        }
        usersFragment.update();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        notificationsFragment.update();
        if (chatListFragment != null) {
            chatListFragment.update();
        }
        usersFragment.update();
        invitationsUpdated();
    }

    @Override
    protected void onDestroy() {
        if (invitationsAdapter != null) {
            invitationsAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_messages;
    }
}
