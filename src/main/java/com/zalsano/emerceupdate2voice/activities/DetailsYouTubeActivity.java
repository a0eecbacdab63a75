/*
 * Shows a YouTube preview image with a start button, and on tap swaps an embedded YouTube player
 * fragment into the same frame container. Subclasses call instantiateYoutube with the video URL
 * once their layout is set. The click handler then creates and initializes the fragment, and a
 * successful initialization sets up the listeners and loads the video. The player field doubles as
 * the "player is showing" flag: it is set on successful initialization and cleared whenever the
 * fragment is removed and the preview restored. Fullscreen and end-of-video state live in flags
 * shared by the fullscreen listener, the state listener and onBackPressed.
 */
package com.zalsano.emerceupdate2voice.activities;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class DetailsYouTubeActivity extends BaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * The %s receives the video id with any text from '?' onward removed.
     */
    public static final String PREVIEW_MAX = "http://img.youtube.com/vi/%s/maxresdefault.jpg";

    private YouTubePlayer player;

    private YouTubePlayerSupportFragment youTubePlayerFragmentSet;

    private String url;

    /**
     * Set when the video ends while fullscreen, so the fullscreen listener hides the player once
     * fullscreen is left; a newly started video clears it.
     */
    private boolean hidePlayerAfterReturnFromFullscreen;

    private ImageView youtubePreview;

    private View youtubeStartButton;

    /**
     * Mirrors what the fullscreen listener last reported; onBackPressed relies on it to decide
     * whether back only leaves fullscreen.
     */
    private boolean tubeFullScreen;

    private ScrollView scroll;

    /**
     * True only when the id text after '?' contains rel=0, case-insensitively; recomputed on each
     * non-restored initialization.
     */
    private boolean hideTubePlayerAtTheEnd;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // Undoes the click handler's work so the start button and preview are back and the user
        // can tap to retry.
        getSupportFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
        ((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
        youtubePreview.setVisibility(View.VISIBLE);
        player = null;
    }

    @Override
    public void onBackPressed() {
        if (tubeFullScreen) {
            // Back while fullscreen pauses and leaves fullscreen instead of closing the activity.
            player.pause();
            player.setFullscreen(false);
            tubeFullScreen = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        final YouTubePlayer player, boolean restored) {

        // Looked up lazily so the fullscreen listener has a scroll view to act on after fullscreen
        // ends.
        if (scroll == null) {
            scroll = (ScrollView) findViewById(R.id.scroll);
        }

        // A restored player keeps its earlier setup, so listeners and the video are only set here
        // on a fresh initialization.
        if (!restored) {
            this.player = player;
            this.player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean b) {
                    tubeFullScreen = b;
                    if (!b) {
                        // Scrolls to the bottom after the next layout pass, once the player is
                        // back at its embedded size; the listener removes itself so it runs only
                        // once.
                        scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                                scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                        // Completes the hide that onVideoEnded deferred while fullscreen.
                        if (hidePlayerAfterReturnFromFullscreen) {
                            hideYoutubePlayer();
                        }
                    }
                }
            });

            this.player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onLoaded(String s) {

                }

                @Override
                public void onAdStarted() {

                }

                @Override
                public void onVideoStarted() {
                    hidePlayerAfterReturnFromFullscreen = false;
                }

                @Override
                public void onVideoEnded() {
                    if (hideTubePlayerAtTheEnd) {
                        // Hiding while fullscreen is deferred: fullscreen is left first and the
                        // flag lets the fullscreen listener hide the player afterwards.
                        if (!tubeFullScreen) {
                            hideYoutubePlayer();
                        } else {
                            DetailsYouTubeActivity.this.player.setFullscreen(false);
                            hidePlayerAfterReturnFromFullscreen = true;
                        }
                    }
                }

                @Override
                public void onError(YouTubePlayer.ErrorReason errorReason) {

                }
            });

            this.player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);

            String id = getYouTubeId(Uri.parse(url));
            // Example: a last path segment of abc?rel=0 gives indexOf 3, sets
            // hideTubePlayerAtTheEnd, and loads "abc".
            int indexOf = id.indexOf('?');

            // "rel=0" in the video parameters means the player is closed when the video ends
            hideTubePlayerAtTheEnd = indexOf >= 0 && id.toLowerCase().contains("rel=0");

            this.player.loadVideo(indexOf >= 0 ? id.substring(0, indexOf) : id);
        }
    }

    /**
     * Uses the "v" query parameter when present; otherwise takes the text after the last '/',
     * which may still hold query text that callers cut at '?'. split drops trailing empty strings,
     * so a trailing slash yields the segment before it.
     */
    private String getYouTubeId(Uri uri) {
        String youtubeId = uri.getQueryParameter("v");
        if (youtubeId == null) {
            String uriString = uri.toString();
            String[] uriSplit = uriString.split("/");

            int last = uriSplit.length - 1;
            youtubeId = uriSplit[last];
            return youtubeId;
        } else {
            return youtubeId;
        }
    }

    private void hideYoutubePlayer() {
        // Does nothing when no player is showing, so repeated calls are harmless.
        if (player != null) {
            getSupportFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
            ((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
            youtubePreview.setVisibility(View.VISIBLE);
            player = null;
        }
    }

    /**
     * Must run after the content view holding these ids is set; the stored url is read again in
     * onInitializationSuccess.
     */
    public void instantiateYoutube(String url) {
        this.url = url;

        String youtubeId = getYouTubeId(Uri.parse(this.url));
        int indexOf = youtubeId.indexOf('?');
        youtubePreview = (ImageView) findViewById(R.id.youtube_preview);
        ImageLoader.getInstance().displayImage(String.format(
                PREVIEW_MAX,
                indexOf >= 0 ? youtubeId.substring(0, indexOf) : youtubeId
        ), youtubePreview);

        int padding = (int) getResources().getDimension(R.dimen.zero);
        // Width is the window width minus padding on both sides; for example w = 1080 gives h =
        // (int) 607.03 = 607.
        int w = (int) (ImageUtils.getXWindowSize(this) - 2 * padding);
        // height follows the preview image's aspect ratio
        int h = (int) (0.5620689655172414 * w);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(w, h);
        layoutParams1.setMargins(padding, padding, padding, padding);
        ViewGroup frame = ((ViewGroup) findViewById(R.id.youtube_frame_container));
        frame.setLayoutParams(layoutParams1);
        frame.setVisibility(View.VISIBLE);

        ((GradientDrawable) findViewById(R.id.youtube_start_background).getBackground()).setColor(getActionBarBgColor());

        youtubeStartButton = findViewById(R.id.youtube_start);
        ((View) youtubeStartButton.getParent()).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        youtubeStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a second fragment being created by repeated taps while a player
                // is showing.
                if (player == null) {
                    ((View) youtubeStartButton.getParent()).setVisibility(View.GONE);
                    youtubePreview.setVisibility(View.GONE);
                    // A new fragment is made each time, since both hideYoutubePlayer and
                    // onInitializationFailure remove the old one.
                    youTubePlayerFragmentSet = new YouTubePlayerSupportFragment();
                    youTubePlayerFragmentSet.initialize(
                            getString(R.string.api_key),
                            DetailsYouTubeActivity.this
                    );
                    getSupportFragmentManager().beginTransaction().replace(R.id.youtube_frame_container, youTubePlayerFragmentSet).commit();
                }
            }
        });
    }
}
