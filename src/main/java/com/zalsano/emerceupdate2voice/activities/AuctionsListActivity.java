/*
 * Lists all auctions for the current language through AuctionsAdapter and opens AuctionDetails for
 * a tapped row, passing the row id and the incoming title. When no title extra was passed, the
 * title comes from LFUtils.getTitle(9, ...). Whenever a details screen reports an update or
 * removal, a fresh cursor is queried and swapped into the adapter so the list reflects the change.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.adapters.AuctionsAdapter;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.utils.LFUtils;

public class AuctionsListActivity extends BaseActivity {

    /**
     * Qualified with the A table alias used by the auction query; AuctionDetails reuses it as the
     * single column of its existence check.
     */
    public static final String AUCTION_ID_COLUMN = "A._id";
    private AuctionsAdapter adapter;
    /**
     * The first column is the auction id, which reaches the click listener as the row id.
     */
    private final String[] COLUMNS = new String[]{AUCTION_ID_COLUMN, "localizedAuctionTitle", "localizedAuctionDescription",
            "E.image AS exhibitorImage", "F.image AS facilityImage"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            title = TextUtils.isEmpty(title) ? LFUtils.getTitle(9, helper) : title;
            setTitle(title);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        adapter = new AuctionsAdapter(this, getCursor());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The long row id is narrowed to int to match the int extra AuctionDetails reads.
                // The raw title extra is forwarded, not the fallback, so the details screen
                // resolves its own fallback.
                startActivityForResult(
                        new Intent(AuctionsListActivity.this, AuctionDetails.class).putExtra("id", (int) id).putExtra
                                ("title", getIntent().getStringExtra("title")), REQUEST_DETAILS);
            }
        });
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
        // Guards against a refresh arriving before onCreate has created the adapter.
        if (adapter == null) {
            return;
        }
        // A freshly queried cursor replaces the old one, whose rows no longer match the database
        // after the change.
        adapter.changeCursor(getCursor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The helper is released as soon as the query returns; the returned cursor stays open and is
     * handed to the adapter.
     */
    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries().getAuctions(Global.currentLanguage, null, null, null, COLUMNS);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }
}
