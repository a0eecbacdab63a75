/*
 * Builds a JSON body from RegistrationData and sends it, either to register a new account or,
 * after setUpdate(true), to update the signed-in user's profile. The reply is written through
 * UserCalls.save, and on registration the new user id and token then go to Settings, which signs
 * the user in. A progress dialog, when asked for, spans the call. Any failure prints the error,
 * shows it through UserCalls.showError and yields false.
 */
package com.zalsano.emerceupdate2voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.zalsano.emerceupdate2voice.core.Settings;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.RegistrationData;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the registration form: registers a new account and signs it in (Settings current_user_id,
 * user_token, externallyLoggedIn), or with setUpdate(true) changes the signed-in user's profile,
 * logo and profile tags. The user's row comes back into MMUsers; a refusal shows the backend's text.
 */
public class RegisterUserTask extends BaseAsyncTask<Boolean> {

    private final Context context;
    private final RegistrationData data;
    private final boolean showProgress;
    /**
     * False by default, so the task registers unless setUpdate(true) is called before execute.
     */
    private boolean update;
    private CustomProgressDialog progress;

    public RegisterUserTask(Context context, RegistrationData data, boolean showProgress) {
        this.context = context;
        this.data = data;
        this.showProgress = showProgress;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progress = new CustomProgressDialog(context);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            JSONObject body = new JSONObject()
                    .put("type", data.getType())
                    .put("full_name", data.getFullName())
                    .put("first_name", data.getFirstName())
                    .put("name_insertion", data.getNameInsertion())
                    .put("last_name", data.getLastName())
                    .put("title", data.getTitle())
                    .put("company", data.getCompany())
                    .put("position", data.getPosition())
                    .put("address", data.getAddress())
                    .put("phone", data.getPhone())
                    .put("web_site", data.getWebSite())
                    .put("sector", data.getSector())
                    .put("expertise", data.getExpertise())
                    .put("about", data.getAbout())
                    .put("hidden", data.isHidden())
                    .put("tags", new JSONArray(data.getTagsIds()));
            // Only a changed image is sent: a new logo uri goes as base64, a changed image with no
            // uri asks for removal, and an unchanged one adds neither key.
            if (data.isImageChanged() && data.getLogoUri() != null) {
                body.put("image", encode(data.getLogoUri()));
            } else if (data.isImageChanged()) {
                body.put("remove_image", true);
            }
            JSONObject reply;
            if (update) {
                reply = UserCalls.call("/UpdateUser", body);
            } else {
                // Email and password are sent only with a registration, which goes through
                // Network.callBackend and is checked by UserCalls.check instead of going through
                // UserCalls.call.
                body.put("email", data.getEmail()).put("password", data.getPassword());
                reply = UserCalls.check(Network.callBackend("/RegisterUser", body));
            }
            UserCalls.save(helper, reply);
            // The sign-in keys are written only on registration, after the reply's rows are
            // stored.
            if (!update) {
                Settings settings = Settings.get(context);
                settings.putInt("current_user_id", reply.getInt("user_id"));
                settings.putString("user_token", reply.getString("token"));
                settings.putBoolean("externallyLoggedIn", true);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UserCalls.showError(context, e);
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * The picture behind the logo uri (a plain file path, a file or a content uri) in base64.
     */
    private String encode(Uri uri) throws IOException {
        // A uri without a scheme, such as "/storage/logo.jpg", is opened as a plain file path;
        // "file:" and "content:" uris go through the ContentResolver.
        InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the stream in 4096-byte chunks until read returns -1 at its end.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // NO_WRAP keeps the base64 text on one line, without the line breaks that the default
            // flags insert.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            // Closed in finally, so a failing read still releases the stream.
            in.close();
        }
    }
}
