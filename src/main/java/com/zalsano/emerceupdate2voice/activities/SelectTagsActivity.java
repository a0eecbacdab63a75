/*
 * Lists the tags for an action type or a tag group in a checkable adapter, and refreshes or closes
 * the list when the data is updated. onCreate reads the extras, builds the adapter from getCursor,
 * and shows the save button the first time the adapter reports a change; the button just goes
 * back. After a background update, a task checks whether the tags are still visible and either
 * swaps in a fresh cursor or finishes with a removed result. The adapter's cursor is closed in
 * onDestroy.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.TagsCursorAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.LFModel;
import com.zalsano.emerceupdate2voice.models.mainmodels.TagModel;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;

public class SelectTagsActivity extends BaseActivity {

    public static final String ARG_TAGS_GROUP = "tagsGroups";
    public static final String ARG_ACTION_TYPE = "action_type";

    /**
     * Set once the save button is shown, so later change reports do nothing.
     */
    private boolean isSaveVisible = false;
    private Button save;
    private int actionType, tagsGroup, eventId;
    private TagsCursorAdapter mTagsAdapter;
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            if (!isSaveVisible) {
                save.setVisibility(View.VISIBLE);
                isSaveVisible = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        final SQLiteDataHelper sqliteDataHelper = getHelperInternal(this);
        try {
            final String title = intent.getStringExtra("title");
            // Without a title extra, the title of the LFModel.BUTTON_TAGS record is used.
            setTitle(TextUtils.isEmpty(title)
                    ? sqliteDataHelper.getLFDAO().queryForId(LFModel.BUTTON_TAGS).getTitle()
                    : title);
            // Missing extras give -1 for action type and tags group and 0 for event id; in
            // getCursor a tags group of -1 means no group filter.
            actionType = intent.getIntExtra(ARG_ACTION_TYPE, -1);
            tagsGroup = intent.getIntExtra(ARG_TAGS_GROUP, -1);
            eventId = intent.getIntExtra("event_id", 0);

            final ListView tagsListView = (ListView) findViewById(R.id.tags_list);
            save = (Button) findViewById(R.id.tags_save);
            save.setTransformationMethod(null);
            save.setTypeface(Typeface.DEFAULT);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            mTagsAdapter = new TagsCursorAdapter(this, getCursor(), actionType,
                    eventId, false, LFUtils.getInteractiveColor(sqliteDataHelper));
            mTagsAdapter.setListener(tagsListener);
            tagsListView.setAdapter(mTagsAdapter);

            tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long id) {
                    // The row id from the cursor is cast to int for the adapter.
                    mTagsAdapter.clickOnItem(view, (int) id);
                }
            });
        } finally {
            if (sqliteDataHelper != null) {
                releaseHelperInternal();
            }
        }

    }

    /**
     * Without a tags group, the tag set for the action type and event is queried first and passed
     * as the id filter; with a group, no id set is passed and the group is used instead. The last
     * flag to tagsByActionType is true only for action type 1. The caller owns the returned
     * cursor.
     */
    private Cursor getCursor() {
        final SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
        try {
            HashSet data;
            if (tagsGroup == -1) {
                data = sqLiteDataHelper.getPreparedQueries().tagsByActionType(actionType, null,
                        null, eventId, Global.currentLanguage, false, false, actionType == 1);
            } else {
                data = null;
            }
            return sqLiteDataHelper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage,
                    data, tagsGroup, false, false, false, false, TagModel.COLUMNS);
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // The visibility check runs off the main thread and uses OpenHelperManager directly,
        // pairing getHelper with releaseHelper.
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;

                final SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(SelectTagsActivity.this,
                        SQLiteDataHelper.class);
                try {
                    return sqLiteDataHelper.getPreparedQueries()
                            .allTagsIsVisible(Global.currentLanguage);
                } finally {
                    if (sqLiteDataHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean visible) {
                super.onPostExecute(visible);
                // The result is applied only while the inherited diffUpdateRun flag is still true.
                if (diffUpdateRun) {
                    if (visible) {
                        // Skips the refresh when no adapter has been created.
                        if (mTagsAdapter == null) {
                            return;
                        }
                        mTagsAdapter.changeCursor(getCursor());
                    } else {
                        // When the tags are no longer visible, the screen closes with the removed
                        // result.
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        if (mTagsAdapter != null) {
            // changeCursor closes the previous cursor, so the cursor from getCursor is released
            // here.
            mTagsAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.select_tags_activity;
    }

}
