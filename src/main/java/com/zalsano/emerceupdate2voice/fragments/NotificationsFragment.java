/*
 * Shows the push notifications stored for one event in a list and opens what a notification points
 * to when it is tapped. onActivityCreated builds the adapter, starts loader 0 through
 * loaderCallbacks and registers a receiver whose broadcasts call update, which restarts that same
 * loader. Each load runs MyCursorLoader on a background thread; it sends a badge broadcast and
 * then queries the notifications. The click handler queries the tapped row again by its _id and
 * branches on its type column: non-zero types go to NotificationsUnits.showInfo as actions, and
 * type 0 opens a content module intent.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.NotificationsAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.ActionModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.ContentPageModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.LabelsModel;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.NotificationsUnits;

import java.util.HashSet;
import java.util.Set;

public class NotificationsFragment extends BaseFragment {

    /**
     * The list loader and the click handler both use this projection, and the adapter and
     * onItemClick look columns up by these names; CursorAdapter also needs "_id", which becomes
     * the id passed to onItemClick.
     */
    public static final String[] COLUMNS = new String[]{"_id", "title", "message",
            "data", "type", "content_data",
            "content_type", "localizedTitle", "localizedMessage"};
    /**
     * Stays 0 until setData is called; the value is read each time a loader is created, not once
     * at startup.
     */
    private int eventId = 0;
    private NotificationsAdapter adapter;
    private ListView notificationsListView;
    /**
     * The reference is kept so onDestroy unregisters the same instance; it stays null until
     * onActivityCreated has run.
     */
    private BroadcastReceiver notificationsBroadcast;

    /*
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notifications_fragment, container, false);
        notificationsListView = (ListView) v.findViewById(R.id.notifications_list_view);
        // The empty view also shows before the first load finishes, because the adapter starts
        // with a null cursor.
        notificationsListView.setEmptyView(v.findViewById(R.id.empty_view));
        notificationsListView.setOnItemClickListener(onItemClickListener);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper is borrowed only to read the interactive colour, and the finally block
        // releases it even if registration throws.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // Rows appear only when onLoadFinished swaps in the loaded cursor.
            adapter = new NotificationsAdapter(getActivity(), null, LFUtils.getInteractiveColor(dbHelper));
            notificationsListView.setAdapter(adapter);

            // Init the loader
            LoaderManager loaderManager = getLoaderManager();
            // initLoader reuses a surviving loader with id 0 or calls onCreateLoader; update
            // restarts the loader under the same id 0.
            loaderManager.initLoader(0, null, loaderCallbacks);

            notificationsBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    update();
                }
            };
            // Any broadcast with this built action calls update, so other code can refresh the
            // list without holding a reference to the fragment.
            getActivity().registerReceiver(notificationsBroadcast,
                    new IntentFilter(ActivityUnits.buildCustomIntentAction(getActivity(), "notifications_broadcast")));
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (notificationsBroadcast != null) {
            getActivity().unregisterReceiver(notificationsBroadcast);
            notificationsBroadcast = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notificationsBroadcast != null)
            getActivity().unregisterReceiver(notificationsBroadcast);
    }

    /**
     * Set the event whose notifications are shown.
     */
    public NotificationsFragment setData(int eventId) {
        // A new id takes effect only when a loader is next created, so callers changing it on a
        // live fragment need update() afterwards.
        this.eventId = eventId;
        return this;
    }

    public void update() {
        // If the fragment is detached or the base class holds no activity, a late broadcast is
        // ignored instead of touching the loader manager.
        if (!isAdded() || activity == null)
            return;
        LoaderManager loaderManager = getLoaderManager();
        // restartLoader drops the current loader and calls onCreateLoader again, which reads
        // eventId again and reruns the query.
        loaderManager.restartLoader(0, null, loaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                // The loader captures the helper and eventId as they are at this moment.
                return new MyCursorLoader(getActivity(), dbHelper, eventId);
            } finally {
                if (dbHelper != null)
                    releaseHelperInternal();
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (adapter == null)
                return;
            // Swap the new cursor in.
            adapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (adapter == null)
                return;
            // This is called when the last Cursor provided to onLoadFinished()
            // above is about to be closed.  We need to make sure we are no
            // longer using it.
            adapter.changeCursor(null);
        }
    };

    /*
     * Custom loader
     */
    private static class MyCursorLoader extends CursorLoader {
        /**
         * The class is static and holds no reference to the fragment, so everything it needs
         * arrives through the constructor.
         */
        protected SQLiteDataHelper dbHelper;
        private int eventId;

        public MyCursorLoader(Context context, SQLiteDataHelper dbHelper, int eventId) {
            super(context);
            this.dbHelper = dbHelper;
            this.eventId = eventId;
        }

        @Override
        public Cursor loadInBackground() {
            // On every reload, including restarts from update, this broadcasts the
            // "action_update_badges" action with LFModel.NOTIFICATION_MODULES under "contentTypes"
            // before querying.
            Intent data = new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "action_update_badges"));
            data.putExtra("contentTypes", LFModel.NOTIFICATION_MODULES);
            getContext().sendBroadcast(data);

            // Passes null as the id set, where the click handler passes a set that holds a single
            // id.
            return dbHelper.getPreparedQueries().getPushNotifications(Global.currentLanguage, null, eventId, COLUMNS);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SQLiteDataHelper dbHelper = getHelperInternal();
            Cursor cursor = null;
            try {
                Set<Integer> ids = new HashSet<>();
                // id is the row's _id supplied by the CursorAdapter, narrowed to int for the id
                // set.
                ids.add((int) id);
                cursor = dbHelper.getPreparedQueries().getPushNotifications(Global.currentLanguage, ids, eventId, COLUMNS);
                // If the row no longer exists, nothing happens, and the finally block still closes
                // the cursor and releases the helper.
                if (!cursor.moveToFirst())
                    return;

                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                // A null or empty title falls back to localizedTitle.
                if (TextUtils.isEmpty(title))
                    title = cursor.getString(cursor.getColumnIndex("localizedTitle"));

                final int CONTENT_MODULE_TYPE = 0;
                int contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
                // Type 0 marks a content module; every other value is treated as an action type.
                if (type != CONTENT_MODULE_TYPE) { // check action type
                    // Action types that isDataNotification rejects are ignored silently.
                    if (NotificationsUnits.isDataNotification(type)) {
                        int filteredType;

                        // Each recognised action maps to a code for showInfo; for example
                        // ACTION_SHOW_IMAGE gives 1001, and an accepted type outside the four
                        // gives -1.
                        if (type == ActionModel.ActionType.ACTION_LOAD_URL.get()) {
                            filteredType = 1003;
                        } else if (type == ActionModel.ActionType.ACTION_PLAY_VIDEO.get()) {
                            filteredType = 1002;
                        } else if (type == ActionModel.ActionType.ACTION_SHOW_IMAGE.get()) {
                            filteredType = 1001;
                        } else if (type == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE.get()) {
                            filteredType = 1004;
                        } else {
                            filteredType = -1;
                        }

                        String data = cursor.getString(cursor.getColumnIndex("data"));

                        // For code 1004 the data column is parsed as a content page id; for
                        // example "42" looks up page 42, and a missing or hidden page shows an
                        // alert instead of opening.
                        if (filteredType == 1004){
                            Integer pageId = null;
                            try {
                                pageId = Integer.valueOf(data);
                            } catch (NumberFormatException e) {
                                pageId = null;
                            }
                            ContentPageModel model = pageId == null ? null : dbHelper.getContentPagesDAO().queryForId(pageId);
                            if (model == null || ! model.isVisible()) {
                                // The configurable label is used when present; otherwise the
                                // nothing_to_show string is shown.
                                String msg = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(title)
                                        .setMessage(TextUtils.isEmpty(msg) ? getString(R.string.nothing_to_show) : msg)
                                        .setCancelable(true)
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .create().show();
                                return;
                            }
                        }

                        // Only code 1004 passes the parsed page id as the fifth argument; other
                        // codes pass -1.
                        NotificationsUnits.showInfo(getActivity(), filteredType, title, data, filteredType == 1004 ? Integer.valueOf(data).intValue() : -1, null);
                    }
                } else { // get content module type
                    // Content types -1 and 0 do nothing.
                    if (contentType != -1 && contentType != 0) {
                        Intent intent = NotificationsUnits.buildContentIntent(getActivity(), title, contentType, cursor.getString(cursor.getColumnIndex("content_data")));
                        // buildContentIntent can return null, and then the same no-data alert
                        // appears, here without a title.
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            String msg = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(TextUtils.isEmpty(msg) ? getString(R.string.nothing_to_show) : msg)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.button_yes, null)
                                    .create().show();
                        }
                    }
                }
            } finally {
                // The cursor is closed before the helper is released, and both steps run on the
                // early returns as well.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (dbHelper != null)
                    releaseHelperInternal();
            }
        }
    };
}
