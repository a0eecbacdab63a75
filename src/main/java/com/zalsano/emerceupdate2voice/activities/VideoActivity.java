/*
 * Plays a YouTube video whose id is passed in the "identifier" extra. onCreate initializes the
 * player view with the API key from resources. The success callback loads the video unless the
 * player was restored. A user-recoverable failure shows the library's error dialog, and
 * onActivityResult retries initialization once that dialog returns. Any other failure is shown in
 * a snackbar.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class VideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final int RECOVERY_REQUEST = 1;
    public static final String IDENTIFIER = "identifier";
    private YouTubePlayerView youTubeView;

    private String identifier = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.details_video_gallery);

        identifier = getIntent().getStringExtra(IDENTIFIER);

        youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);

        youTubeView.initialize(getString(R.string.api_key), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When wasRestored is true, the player restores its previous state itself; loading again
        // would restart the video.
        if (!wasRestored) {
            player.loadVideo(identifier);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        if (youTubeInitializationResult.isUserRecoverableError()) {
            // The dialog is started with RECOVERY_REQUEST so onActivityResult can tell when it
            // returns.
            youTubeInitializationResult.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            String errorMessage = String.format("Error: %s", youTubeInitializationResult.toString());
            CancelableSnackBar.make(findViewById(android.R.id.content), this, errorMessage, 0).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RECOVERY_REQUEST) {
            // Initialization is retried whatever the resultCode, so a dismissed dialog also leads
            // to a new attempt.
            getYouTubePlayerProvider().initialize(getString(R.string.api_key), this);
        }
    }

    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return youTubeView;
    }

}
