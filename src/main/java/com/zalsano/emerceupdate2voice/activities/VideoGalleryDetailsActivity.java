/*
 * Plays the YouTube video of a single gallery item. onCreate looks up the item by the "itemId"
 * extra and keeps its identifier, then initializes the player view. Playback, the recovery dialog
 * and the retry in onActivityResult follow the same flow as VideoActivity. Because this class
 * extends YouTubeBaseActivity rather than BaseActivity, it gets the database helper from
 * OpenHelperManager directly.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.VideoItemModel;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class VideoGalleryDetailsActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final int RECOVERY_REQUEST = 1;
    public static final String ARG_ITEM_ID = "itemId";
    private YouTubePlayerView youTubeView;

    private String identifier = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.details_video_gallery);

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            // A missing extra gives -1; when no row is found, identifier stays null.
            VideoItemModel videoItemModel = databaseHelper.getVideoItemDAO().queryForId(getIntent().getIntExtra(ARG_ITEM_ID, -1));
            if (videoItemModel != null)
                identifier = videoItemModel.getIdentifier();
        } finally {
            // Every getHelper call must be matched by releaseHelper, so the release sits in
            // finally and runs even if the query throws.
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }

        youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);

        youTubeView.initialize(getString(R.string.api_key), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (!wasRestored) {
            // Loads only on a fresh start; a restored player already holds its video.
            player.loadVideo(identifier);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        if (youTubeInitializationResult.isUserRecoverableError()) {
            youTubeInitializationResult.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            String errorMessage = String.format("Error: %s", youTubeInitializationResult.toString());
            CancelableSnackBar.make(null, this, errorMessage, 0).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RECOVERY_REQUEST) {
            // Retries initialization once the recovery dialog returns, whatever its result code.
            getYouTubePlayerProvider().initialize(getString(R.string.api_key), this);
        }
    }

    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return youTubeView;
    }

}
