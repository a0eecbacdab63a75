/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer: remembers the video it was asked to
 * load, whether it plays and whether it is full screen, reports to its listeners and shows the
 * video id in its YouTubePlayerView. Nothing is streamed.
 */
package com.google.android.youtube.player;

import android.text.TextUtils;

public class YouTubePlayer {

    public static final int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

    /** Something that can set up a player: the view or the fragment. */
    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    public interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    public enum ErrorReason {
        NOT_PLAYABLE
    }

    private final YouTubePlayerView view;
    private String videoId;
    private boolean playing;
    private boolean fullscreen;
    private OnFullscreenListener fullscreenListener;
    private PlayerStateChangeListener stateListener;

    YouTubePlayer(YouTubePlayerView view) {
        this.view = view;
    }

    /**
     * Loads and starts the video; an empty id is reported as not playable.
     */
    public void loadVideo(String videoId) {
        if (stateListener != null) {
            stateListener.onLoading();
        }
        if (TextUtils.isEmpty(videoId)) {
            if (stateListener != null) {
                stateListener.onError(ErrorReason.NOT_PLAYABLE);
            }
            return;
        }
        this.videoId = videoId;
        playing = true;
        view.showVideo(videoId);
        if (stateListener != null) {
            stateListener.onLoaded(videoId);
            stateListener.onVideoStarted();
        }
    }

    public void pause() {
        playing = false;
    }

    /**
     * The listener hears only real changes.
     */
    public void setFullscreen(boolean fullscreen) {
        if (this.fullscreen != fullscreen) {
            this.fullscreen = fullscreen;
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        }
    }

    public void setOnFullscreenListener(OnFullscreenListener listener) {
        fullscreenListener = listener;
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateListener = listener;
    }

    /**
     * The stand-in has no system UI to hand over, so the flags change nothing.
     */
    public void setFullscreenControlFlags(int flags) {
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isPlaying() {
        return playing;
    }
}
