/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView: a black panel that names the
 * video its player loaded. initialize reports success at once.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView label;
    private YouTubePlayer player;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The key is not checked. A second call hands over the same player as restored.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        boolean restored = player != null;
        if (player == null) {
            player = new YouTubePlayer(this);
        }
        listener.onInitializationSuccess(this, player, restored);
    }

    void showVideo(String videoId) {
        label.setText(videoId);
    }
}
