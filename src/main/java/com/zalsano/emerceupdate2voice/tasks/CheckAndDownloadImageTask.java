package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.utils.ImageUtils;

import java.io.File;

/**
 * Makes sure an image's file is on the device (ImageUtils.getImageFile(id)), downloading it from
 * its url when it is missing; true when the file is there.
 */
public class CheckAndDownloadImageTask extends BaseAsyncTask<Boolean> {

    private final int imageId;
    private final String url;

    public CheckAndDownloadImageTask(Context context, int imageId, String url) {
        super(context);
        this.imageId = imageId;
        this.url = url;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        File file = ImageUtils.getImageFile(imageId);
        return file.exists() || DiffUpdateTask.download(url, file);
    }
}
