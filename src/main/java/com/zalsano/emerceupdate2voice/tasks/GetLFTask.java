/*
 * Asks /GetLookAndFeel for changes since the stored lf_timestamp, or since 0 when full, and saves
 * the reply via DiffUpdateTask.saveContent. It then downloads each image that an LFImage row
 * references at any of four densities to that image's decor file. The reply's version becomes the
 * new lf_timestamp only after all of that succeeds, so a failed run retries from the same version.
 * It returns false on an error reply or any exception.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the look and feel (home buttons, their titles, colours, images and parameters) changed
 * since the stored lf_timestamp, or all of it when full; the images that LFImage rows name also go
 * to ImageUtils.getDecorFile(id).
 */
public class GetLFTask extends BaseAsyncTask<Boolean> {

    private static final String[] DENSITY_COLUMNS = {"imageMdpi", "imageHdpi", "imageXHdpi", "imageXXHdpi"};

    private final boolean full;

    public GetLFTask(Context context, boolean full) {
        super(context);
        this.full = full;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            JSONObject body = new JSONObject().put("version", full ? 0 : ConfigUnits.getInt(helper, "lf_timestamp"));
            JSONObject reply = Network.callBackend("/GetLookAndFeel", body);
            // An error reply returns before anything is saved or downloaded, so the stored look
            // and feel and timestamp stay as they were.
            if (reply.has("error_id")) {
                return false;
            }
            DiffUpdateTask.saveContent(helper, reply);

            JSONObject tables = reply.getJSONObject("tables");
            JSONArray lfImages = tables.optJSONArray("LFImage");
            JSONArray images = tables.optJSONArray("images");
            // The loop runs only when both arrays are present; for every LFImage row and density,
            // the id is compared with every images row's _id, and each match is downloaded.
            for (int i = 0; lfImages != null && images != null && i < lfImages.length(); i++) {
                for (String column : DENSITY_COLUMNS) {
                    // optInt yields 0 when a density column is missing from the row.
                    int imageId = lfImages.getJSONObject(i).optInt(column);
                    for (int j = 0; j < images.length(); j++) {
                        if (images.getJSONObject(j).getInt("_id") == imageId) {
                            DiffUpdateTask.download(images.getJSONObject(j).optString("url"), ImageUtils.getDecorFile(imageId));
                        }
                    }
                }
            }
            ConfigUnits.saveToConfig(helper, "lf_timestamp", String.valueOf(reply.getInt("version")), true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
