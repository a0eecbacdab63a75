/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult. The stand-in player
 * always initializes, so SUCCESS is its only result.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS;

    public boolean isUserRecoverableError() {
        return false;
    }

    /**
     * A dialog that names the result; the request code is unused, since nothing is started.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(toString()).create();
    }
}
