/*
 * Fetches the signed-in user's QR code from the backend, downloads its image into the file for its
 * image id, and then stores that id and url in Settings. Errors are only printed.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.network.NetworkRequest;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;

import org.json.JSONObject;

/**
 * Fetches the signed-in user's QR code: its image goes to ImageUtils.getImageFile(id) (again when
 * its url changed) and its id and url to Settings current_user_qr_id, current_user_qr_url_id.
 */
public class GetUserQRCodeTask extends AsyncTaskCompat<Void, Void, Void> {

    private final Context context;

    public GetUserQRCodeTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONObject reply = UserCalls.call("/GetUserQRCode", new JSONObject());
            int imageId = reply.getInt("image_id");
            String url = reply.getString("url");
            Settings settings = Settings.get(context);
            // The first argument is true when the url differs from the one stored by the previous
            // run.
            Network.downloadImage(!url.equals(settings.getString("current_user_qr_url_id")),
                    ImageUtils.getImageFile(imageId), new NetworkRequest(url, null, NetworkRequest.Method.GET));
            // Written after the download, so when the download throws, the old url stays and the
            // next run still sees the change.
            settings.putInt("current_user_qr_id", imageId);
            settings.putString("current_user_qr_url_id", url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
