/*
 * Lists the videos of one album and opens VideoGalleryDetailsActivity for the item tapped. The
 * album id comes from the "id" extra. The title is taken from the album row when one exists,
 * otherwise from the "title" extra. When a child reports an update or removal, a background task
 * checks that the album still exists and is visible. If it is, the title and list are refreshed.
 * If not, this screen marks its own result as removed and finishes, and that result makes the
 * albums list refresh too.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.VideoGalleryItemAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.VideoAlbumModel;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class VideoGalleryItemsActivity extends BaseActivity {

    private String title;
    private int mAlbumId;
    private VideoGalleryItemAdapter mVideoGalleryItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to -1 when no id is passed; that id then finds no album and stays the filter
        // for the item query.
        mAlbumId = intent.getIntExtra("id", -1);
        title = intent.getStringExtra("title");

        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            // Reading the album row lets the database title win over the intent's title.
            VideoAlbumModel itemModel = databaseHelper.getVideoAlbumDAO().queryForId(mAlbumId);
            if (itemModel != null)
                title = itemModel.getTitle();
        } finally {
            if (databaseHelper != null) releaseHelperInternal();
        }

        ListView listView = (ListView) findViewById(R.id.list_view);

        mVideoGalleryItemAdapter = new VideoGalleryItemAdapter(this, getCursor());
        listView.setAdapter(mVideoGalleryItemAdapter);

        listView.setOnItemClickListener(onItemClickListener);

        listView.setEmptyView(findViewById(R.id.empty_view));

        setTitle(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        // The album is checked off the main thread, and title is written there. onPostExecute
        // reads it on the UI thread after the task completes.
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Sets the inherited diffUpdateRun flag; onPostExecute proceeds only if it is
                // still true when the task finishes.
                diffUpdateRun = true;

                SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(VideoGalleryItemsActivity.this, SQLiteDataHelper.class);
                try {
                    VideoAlbumModel itemModel = databaseHelper.getVideoAlbumDAO().queryForId(mAlbumId);
                    // A deleted album and an album marked not visible are handled the same way:
                    // both close this screen.
                    if (itemModel == null || !itemModel.isVisible()) {
                        return false;
                    } else {
                        title = itemModel.getTitle();
                        return true;
                    }
                } finally {
                    if (databaseHelper != null) OpenHelperManager.releaseHelper();
                }
            }

            @Override
            protected void onPostExecute(Boolean isVisible) {
                super.onPostExecute(isVisible);

                if (!diffUpdateRun)
                    return;

                if (isVisible) {
                    setTitle(title);

                    if (mVideoGalleryItemAdapter == null) {
                        return;
                    }

                    mVideoGalleryItemAdapter.changeCursor(getCursor());
                } else {
                    // Marks the result as removed before finishing so the albums screen's
                    // isResultRemoved check triggers its own refresh.
                    setResultRemoved();
                    finish();
                }
            }
        }.execute();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            // Passes the row _ID, narrowed to int, under ARG_ITEM_ID, which the details screen
            // uses to look up the video identifier.
            startActivityForResult(new Intent(VideoGalleryItemsActivity.this, VideoGalleryDetailsActivity.class).putExtra(VideoGalleryDetailsActivity.ARG_ITEM_ID, (int) id), 0);
        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }

    private Cursor getCursor() {
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            // Filters items by the current language and mAlbumId and selects _id, title and image
            // for the adapter. The caller owns the returned cursor.
            return databaseHelper.getPreparedQueries().getVideoItems(Global.currentLanguage, mAlbumId, BaseColumns._ID, "title", "image");
        } finally {
            if (databaseHelper != null) releaseHelperInternal();
        }
    }

}
