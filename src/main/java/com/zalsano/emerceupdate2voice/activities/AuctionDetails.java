/*
 * Shows one auction's image and, on a tap, hands off to the exhibitor or facility that owns the
 * auction. onCreate loads the AuctionModel named by the "id" extra and wires the image click. When
 * opened from a details screen the click just finishes; otherwise it opens
 * ExhibitorDetailsActivity, or FacilityDetailsActivity when there is no exhibitor, with request
 * code 10001. When a child screen reports an update, a background task re-queries the auction and
 * either redraws the image or, if the row is gone, reports removal and finishes. The diffUpdateRun
 * flag is shared by that task and onBackPressed.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.AuctionModel;
import com.zalsano.emerceupdate2voice.tasks.BaseAsyncTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class AuctionDetails extends BaseActivity {

    public static final String FROM_DETAILS = "from_details";
    private AuctionModel model;
    private int auctionId;
    private String title;
    private ImageView imagePreview;
    /**
     * True when the caller passed FROM_DETAILS; then a tap on the image only closes this screen
     * instead of opening the owner's details.
     */
    private boolean launchFromDetails;
    /**
     * Set when the refresh task starts and cleared by onBackPressed; onPostExecute acts only while it
     * is still true, so a refresh that completes after back was pressed changes nothing on screen.
     */
    private boolean diffUpdateRun = false;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (launchFromDetails) {
                finish();
            } else {
                if (model.getExhibitor() != null) {
                    startActivityForResult(
                            new Intent(AuctionDetails.this, ExhibitorDetailsActivity.class)
                                    .putExtra("id", model.getExhibitor().getId())
                                    .putExtra("title", title).putExtra(
                                    "from_auctions", true), REQUEST_DETAILS);
                } else {
                    // Assumes the model has a facility whenever it has no exhibitor.
                    startActivityForResult(new Intent(AuctionDetails.this, FacilityDetailsActivity.class)
                            .putExtra("id", model.getFacility().getId())
                            .putExtra("title", title).putExtra(
                            "from_auctions", true), REQUEST_DETAILS);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Intent intent = getIntent();
            launchFromDetails = intent.getBooleanExtra(FROM_DETAILS, false);
            auctionId = intent.getIntExtra("id", 0);
            model = helper.getAuctionDAO().queryForId(auctionId);
            title = intent.getStringExtra("title");
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(9, helper) : title);
            imagePreview = (ImageView) findViewById(R.id.image);
            AsyncImageLoader.displayImage(imagePreview, model.getImageId());
            imagePreview.setOnClickListener(onClickListener);
            // With no image id there is nothing to show, so the image is clicked in code to open
            // the owner's page (or finish, when launched from details) and the screen then backs
            // out of itself.
            if (model.getImageId() == 0) {
                imagePreview.performClick();
                onBackPressed();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onBackPressed() {
        diffUpdateRun = false;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An update triggers a re-query of this auction; a removal reported by the child is passed
        // up to this screen's caller before closing.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        } else if (isResultRemoved(data)) {
            setResultRemoved();
            finish();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        diffUpdateRun = true;
        new BaseAsyncTask<Void>() {
            private AuctionModel loaded;

            @Override
            protected Void doInBackground(Void... params) {
                SQLiteDataHelper helper = OpenHelperManager.getHelper(AuctionDetails.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    Set<Integer> ids = new HashSet<Integer>();
                    ids.add(auctionId);
                    // Restricting the query to this one id makes it an existence check: a
                    // non-empty cursor means the auction is still returned for the current
                    // language, and only then is the full model reloaded.
                    cursor = helper.getPreparedQueries().getAuctions(Global.currentLanguage, ids, null, null, AuctionsListActivity
                            .AUCTION_ID_COLUMN);
                    if (cursor.getCount() != 0) {
                        loaded = helper.getAuctionDAO().queryForId(auctionId);
                    } else {
                        loaded = null;
                    }
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (diffUpdateRun) {
                    model = loaded;
                    if (model != null) {
                        AsyncImageLoader.displayImage(imagePreview, model.getImage());
                    } else {
                        // The auction no longer exists, so removal is reported to the caller and
                        // the screen closes.
                        setResultRemoved();
                        finish();
                    }
                    diffUpdateRun = false;
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.auction_details;
    }
}
