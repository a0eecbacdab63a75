package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Downloads an image to be shared into the app's files and hands the file's own Uri to the
 * listener in result (its callers read it as a file); null when the download fails.
 */
public class PrepareImageToShareTask extends BaseAsyncTask<Uri> {

    /**
     * Receives the prepared image's Uri.
     */
    public interface PrepareListener {
        void processFinish(Uri uri);
    }

    public PrepareListener result;

    private final Context context;
    private final String url;

    public PrepareImageToShareTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    protected Uri doInBackground(Void... params) {
        File file = new File(new File(context.getFilesDir(), "share"), "share_image.jpg");
        file.getParentFile().mkdirs();
        if (!DiffUpdateTask.download(url, file)) {
            return null;
        }
        return Uri.fromFile(file);
    }

    @Override
    protected void onPostExecute(Uri uri) {
        if (result != null) {
            result.processFinish(uri);
        }
    }
}
