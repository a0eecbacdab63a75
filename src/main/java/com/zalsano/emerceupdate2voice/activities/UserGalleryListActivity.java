/*
 * Builds a cursor of the albums (columns _id and title) of the user id taken from the launching
 * intent, and gives it to an adapter told whether that user is the current one. Each reload,
 * whether from the adapter's update callback or from onPerformDiffUpdatedResult, swaps in a fresh
 * cursor through changeCursor, which closes the previous one. onDestroy swaps in null so the last
 * cursor is closed as well. A tapped row opens UserGalleryActivity with that row's id and title.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.UserGalleryListAdapter;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.utils.UsersUtils;

/**
 * Lists the gallery albums of the "user_id" extra; on the current user's own list the rows offer
 * rename and delete, after which the list reloads; a tapped album opens its pictures.
 */
public class UserGalleryListActivity extends BaseActivity {

    /**
     * Holds the current album cursor through changeCursor; the update callback, the diff-update
     * hook and onDestroy all go through it.
     */
    private UserGalleryListAdapter adapter;
    /**
     * -1 when the intent has no "user_id"; the own-list flag then compares -1 with
     * getCurrentUserId.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.gallery));
        userId = getIntent().getIntExtra("user_id", -1);

        adapter = new UserGalleryListAdapter(this, getCursor(), userId == UsersUtils.getCurrentUserId());
        adapter.setUpdateInterface(new UpdateInterface() {
            @Override
            public void update() {
                // A rename or delete that finishes after onDestroy must not reopen a cursor nobody
                // closes.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && isDestroyed()) {
                    return;
                }
                adapter.changeCursor(getCursor());
            }
        });
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition of a cursor adapter returns the cursor moved to the tapped
                // row, so the title read here belongs to that row, and id is its _id.
                Cursor album = (Cursor) parent.getItemAtPosition(position);
                startActivity(new Intent(UserGalleryListActivity.this, UserGalleryActivity.class)
                        .putExtra("album_id", (int) id)
                        .putExtra("title", album.getString(album.getColumnIndex("title"))));
            }
        });
    }

    private Cursor getCursor() {
        // The helper lease ends in finally as soon as the query returns, so the returned cursor is
        // used after the release; the release runs only when a helper was obtained.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries().getUserAlbums(userId, "_id", "title");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        adapter.changeCursor(getCursor());
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            // Passing null closes the current cursor; adapter is null only if onCreate never got
            // as far as creating it.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }
}
