/*
 * Lists the video albums for the current language and opens VideoGalleryItemsActivity for the
 * album tapped. The list is backed by a cursor of _id, title and image. When the child screen
 * reports an update or removal in its result, onPerformDiffUpdatedResult swaps in a fresh cursor.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.VideoGalleryAlbumAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

public class VideoGalleryAlbumsActivity extends BaseActivity {

    private VideoGalleryAlbumAdapter mVideoGalleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // An empty or missing "title" extra falls back to a title read through
            // LFUtils.getTitle.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(57, dbHelper) : title);
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }

        ListView listView = (ListView) findViewById(R.id.list_view);

        mVideoGalleryAdapter = new VideoGalleryAlbumAdapter(this, getCursor());
        listView.setAdapter(mVideoGalleryAdapter);

        listView.setOnItemClickListener(onItemClickListener);

        listView.setEmptyView(findViewById(R.id.empty_view));
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            // Passes the row's _ID, narrowed to int, as the "id" extra, and starts the child for a
            // result so that its updated or removed flag reaches onActivityResult.
            startActivityForResult(new Intent(VideoGalleryAlbumsActivity.this, VideoGalleryItemsActivity.class).putExtra("id", (int) id), 0);
        }
    };

    private Cursor getCursor() {
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            // The helper is released in finally once the query returns; the caller takes over the
            // returned cursor.
            return databaseHelper.getPreparedQueries().getVideoAlbums(Global.currentLanguage, BaseColumns._ID, "title", "image");
        } finally {
            if (databaseHelper != null) releaseHelperInternal();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes only when the child's result is marked updated or removed, and ignores all
        // other returns.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        // Guards against a refresh arriving before onCreate has built the adapter.
        if (mVideoGalleryAdapter == null) {
            return;
        }

        mVideoGalleryAdapter.changeCursor(getCursor());
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }

}
