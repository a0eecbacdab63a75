/*
 * Shows the users matched with one user id as a list. A fetch task runs for that id, and when it
 * returns a non-empty id list the fragment reads the matched users from the local database and
 * binds them through a cursor adapter; otherwise it shows the no-matches view. Loading needs both
 * readyForDataLoading, which is true only between onActivityCreated and onDestroyView, and a null
 * mSelectDataTask, so at most one fetch runs at a time. Tapping a row opens the user's profile,
 * and the chat control inside a row opens a chat.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.ChatActivity;
import com.zalsano.emerceupdate2voice.activities.UserProfileActivity;
import com.zalsano.emerceupdate2voice.adapters.UsersCursorAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.tasks.FetchMMUserMatchesTask;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class MatchedUsersListFragment extends BaseFragment {

    /**
     * Key used both for the argument bundle from newInstance and for the saved instance state.
     */
    private static final String ARG_USER_ID = "user_id";

    private int argUserId;

    private View vContent;
    private View vNoMatches;
    private ListView vListUsers;
    private View vUpdateProgress;

    /**
     * Fetch currently in flight, or null; while it is non-null, setDataAsync will not start
     * another.
     */
    private FetchMMUserMatchesTask mSelectDataTask;
    private boolean readyForDataLoading = false;
    /**
     * Cursor bound to the list, kept so it can be closed once a later populateMatches binds a
     * replacement.
     */
    private Cursor mMatchesCursor;

    /**
     * Stores the id in the arguments rather than a field, so a fragment the framework re-creates
     * through the empty constructor still gets it.
     */
    public static MatchedUsersListFragment newInstance(int argUserId) {
        MatchedUsersListFragment fragment = new MatchedUsersListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, argUserId);
        fragment.setArguments(args);
        return fragment;
    }

    public MatchedUsersListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the id comes from the arguments; after re-creation it comes from the
        // value onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            argUserId = getArguments().getInt(ARG_USER_ID);
        } else {
            argUserId = savedInstanceState.getInt(ARG_USER_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view destruction and reused, so it is removed from the
        // container before being returned again. A fresh view starts with only the empty message
        // shown, until a fetch finishes.
        if (vContent == null) {
            vContent = inflater.inflate(R.layout.fragment_matched_users, container, false);
            vUpdateProgress = vContent.findViewById(R.id.progress);
            vNoMatches = vContent.findViewById(R.id.no_data);
            vListUsers = (ListView) vContent.findViewById(R.id.list);

            vListUsers.setVisibility(View.GONE);
            vNoMatches.setVisibility(View.VISIBLE);
            vUpdateProgress.setVisibility(View.GONE);
        } else {
            container.removeView(vContent);
        }
        return vContent;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_USER_ID, argUserId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Public refresh; it does nothing while a fetch is running or outside the
     * onActivityCreated–onDestroyView window.
     */
    public void update() {
        setDataAsync(argUserId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag must be set before the first load, or setDataAsync's guard would skip it.
        readyForDataLoading = true;
        setDataAsync(argUserId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag is cleared and the task reference dropped, so a later update() starts nothing
        // without a live view. The late onCancelled then fails its identity check and leaves the
        // views alone.
        readyForDataLoading = false;
        if (mSelectDataTask != null) {
            mSelectDataTask.cancel(true);
            mSelectDataTask = null;
        }
    }

    private void setDataAsync(final int userId) {
        if (mSelectDataTask == null && readyForDataLoading) {
            vUpdateProgress.setVisibility(View.VISIBLE);
            mSelectDataTask = new FetchMMUserMatchesTask(getActivity()) {
                @Override
                protected void onPostExecute(List<Integer> matchedUserIds) {
                    // The reference is cleared before branching so a later update() can fetch
                    // again. Only the list's size is used here; the rows themselves are read from
                    // the database in populateMatches.
                    mSelectDataTask = null;
                    if (matchedUserIds.size() > 0) {
                        populateMatches();
                    } else {
                        showNoMatches();
                    }
                }

                @Override
                protected void onCancelled() {
                    // After onDestroyView, mSelectDataTask is null or a newer task, so a stale
                    // cancellation does not touch the views.
                    if (mSelectDataTask == this) {
                        mSelectDataTask = null;
                        showNoMatches();
                    }
                }
            };
            mSelectDataTask.safeExecute(userId);
        }
    }

    private void showNoMatches() {
        vUpdateProgress.setVisibility(View.GONE);
        vNoMatches.setVisibility(View.VISIBLE);
        vListUsers.setVisibility(View.GONE);
    }

    private void populateMatches() {
        vUpdateProgress.setVisibility(View.GONE);
        vNoMatches.setVisibility(View.GONE);
        vListUsers.setVisibility(View.VISIBLE);
        // The helper is taken for this query and released in finally, while the returned cursor is
        // kept in mMatchesCursor for the adapter.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            Cursor cursor = helper.getPreparedQueries().selectMatchedUsers(argUserId, UsersCursorAdapter.COLUMNS);
            vListUsers.setAdapter(new UsersCursorAdapter(getActivity(), cursor, argUserId, mChatClickListener,
                    ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled"),
                    ConfigUnits.getBoolean(helper, "scoreEnabled"), true));
            // The old cursor is closed only after the new adapter is set, and not when the query
            // returned the same object, so the list is never left holding a closed cursor.
            if (mMatchesCursor != null && mMatchesCursor != cursor) {
                mMatchesCursor.close();
            }
            mMatchesCursor = cursor;

            vListUsers.setOnItemClickListener(onItemClickListener);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private View.OnClickListener mChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag carries the target user id as an Integer, unboxed by the
            // cast; the title extra is forwarded from the hosting activity's intent.
            Intent intent = new Intent(getActivity(), ChatActivity.class)
                    .putExtra("user_id", (int) v.getTag())
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"));
            getActivity().startActivityForResult(intent, 0);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            // The adapter's row id is passed as the user id, narrowed from long to int.
            intent.putExtra("user_id", (int) id);
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            // The shared-element transition on the view named "image" is used only on API 16 and
            // above and only when the row's image is visible; both branches use REQUEST_DETAILS.
            if (v.findViewById(R.id.image).getVisibility() == View.VISIBLE && Build.VERSION.SDK_INT >= 16) {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), v.findViewById(R.id.image), "image").toBundle());
            } else {
                getActivity().startActivityForResult(intent, BaseActivity.REQUEST_DETAILS);
            }
        }
    };
}
