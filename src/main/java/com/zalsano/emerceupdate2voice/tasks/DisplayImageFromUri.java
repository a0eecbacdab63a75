/*
 * Decodes the image behind a content Uri on a background thread and puts it in an ImageView.
 * onPreExecute shows the optional progress bar, and doInBackground resizes and reorients the
 * bitmap. onPostExecute hides the bar and sets the image only when a bitmap came back. Any
 * exception while decoding yields null, so the view keeps whatever it showed before.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsano.emerceupdate2voice.utils.ImageUtils;

/**
 * Shows an image picked by a content Uri (gallery) in an ImageView, resized to size wide and turned
 * upright, decoding it off the main thread; the optional progress bar shows meanwhile.
 */
public class DisplayImageFromUri extends BaseAsyncTask<Bitmap> {

    private final Context context;
    private final int size;
    private final Uri uri;
    private final ProgressBar progress;
    private final ImageView image;

    public DisplayImageFromUri(Context context, int size, Uri uri, ProgressBar progress, ImageView image) {
        this.context = context;
        this.size = size;
        this.uri = uri;
        this.progress = progress;
        this.image = image;
    }

    @Override
    protected void onPreExecute() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            Bitmap bitmap = ImageUtils.getResizedBitmapFromUri(context, uri, null, size);
            // The null check keeps the orientation step from receiving a missing bitmap; null then
            // reaches onPostExecute, which leaves the view unchanged.
            return bitmap == null ? null : ImageUtils.getBitmapInCorrectOrientation(context, bitmap, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
    }
}
